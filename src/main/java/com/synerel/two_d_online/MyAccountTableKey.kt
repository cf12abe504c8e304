/*
 * Maps a list index to the key computed from that item.
 */
package com.synerel.two_d_online

class MyAccountTableKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
