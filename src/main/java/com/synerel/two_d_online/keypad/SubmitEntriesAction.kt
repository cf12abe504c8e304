package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Hands the current entries, as (number label, amount) pairs, and the total
 * to [onCommitSubmission]; does nothing while the list is empty.
 */
internal class SubmitEntriesAction(
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val onCommitSubmission: (entries: List<Pair<String, Int>>, totalAmount: Int) -> Unit,
    private val totalAmount: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // An empty list never reaches the callback, so it never sees an empty submission with a
        // zero total.
        if (displayEntries.isNotEmpty()) {
            // The total is passed as stored, not recomputed from the pairs, so it depends on every
            // add and remove having updated it.
            onCommitSubmission(
                displayEntries.map { it.numLabel to it.amount },
                totalAmount.value,
            )
        }
    }
}
