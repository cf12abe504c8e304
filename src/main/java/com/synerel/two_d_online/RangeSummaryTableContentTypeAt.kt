/*
 * Maps a list index to the content type of the item at that index.
 */
package com.synerel.two_d_online

class RangeSummaryTableContentTypeAt(private val contentType: Function1<Any, Any?>, private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
