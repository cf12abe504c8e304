package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Long-press handler for an entry row: subtracts the row's amount from
 * [totalAmount] and removes [row] from [displayEntries].
 */
internal class RemoveEntryAction(
    private val row: UiEntry,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmount: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Subtracting before removal keeps the total equal to the sum of the remaining rows'
        // amounts.
        totalAmount.value = totalAmount.value - row.amount
        // remove drops only the first element equal to row, so one long-press removes one entry.
        displayEntries.remove(row)
    }
}
