package com.synerel.two_d_online.keypad

/**
 * Key for the entry list's items: each row is keyed by its entry's id.
 */
internal object EntryIdKey : (Int, UiEntry) -> Any {
    /**
     * Keys must be unique across rows, so two entries sharing an id would clash.
     */
    override fun invoke(index: Int, item: UiEntry): Any = item.id
}
