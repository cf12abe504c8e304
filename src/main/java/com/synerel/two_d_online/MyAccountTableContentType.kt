/*
 * Maps a list index to the content type of that item through the given lambda.
 */
package com.synerel.two_d_online

class MyAccountTableContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
