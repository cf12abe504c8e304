package com.synerel.two_d_online.keypad

/** All rows share one content type. */
internal class ContentTypeLookup(private val items: List<UiEntry>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index; the null result gives every row the
        // same type.
        items[index]
        return null
    }
}
