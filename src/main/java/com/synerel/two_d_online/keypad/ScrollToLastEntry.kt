/*
 * Animates listState to the last row of displayEntries and does nothing when the list is empty.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/**
 * Scrolls the entry list to the most recently added row.
 */
internal class ScrollToLastEntry(
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val listState: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (displayEntries.isNotEmpty()) {
            // With 5 entries this scrolls to index 4.
            listState.animateScrollToItem(displayEntries.size - 1)
        }
    }
}
