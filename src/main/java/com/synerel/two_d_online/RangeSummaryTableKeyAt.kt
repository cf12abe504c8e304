/*
 * Maps a list index to the key that key returns for the item there.
 */
package com.synerel.two_d_online

class RangeSummaryTableKeyAt(private val key: Function1<Any, Any>, private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
