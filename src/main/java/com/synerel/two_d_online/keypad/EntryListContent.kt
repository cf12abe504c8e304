/*
 * Builds the lazy list's rows from displayEntries and keys each row by its entry id. Every row
 * gets the shared total and list, so that EntryRowContent can remove its own entry.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * The entry list's `LazyListScope.() -> Unit` builder: one row per entry in
 * [displayEntries], keyed by entry id.
 */
internal class EntryListContent(
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmount: MutableState<Int>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The row count is read once per builder call, and the key and content lambdas index this
        // same items reference.
        val items: List<UiEntry> = displayEntries
        scope.items(
            count = items.size,
            key = EntryKeyLookup(EntryIdKey, items),
            contentType = ContentTypeLookup(items),
            itemContent = { index ->
                EntryRowContent(
                    items = items,
                    index = index,
                    totalAmount = totalAmount,
                    displayEntries = displayEntries,
                )
            },
        )
    }
}
