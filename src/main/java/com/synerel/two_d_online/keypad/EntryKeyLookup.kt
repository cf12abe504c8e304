/*
 * Turns an index into a row key by passing that index's entry to key.
 */
package com.synerel.two_d_online.keypad

internal class EntryKeyLookup(private val key: (Int, UiEntry) -> Any, private val items: List<UiEntry>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
