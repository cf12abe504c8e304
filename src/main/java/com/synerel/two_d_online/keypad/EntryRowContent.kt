/*
 * Draws one entry row showing its 1-based position, number label and amount. A long-press calls
 * RemoveEntryAction on that entry, while a tap goes to NoOpAction and does nothing. The removal
 * action is remembered against the total, the entry and the list, so it is rebuilt only when one
 * of these changes.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * One row of the entry list: position, number label and amount.
 * Long-press removes the entry.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyItemScope.EntryRowContent(
    items: List<UiEntry>,
    index: Int,
    totalAmount: MutableState<Int>,
    displayEntries: SnapshotStateList<UiEntry>,
) {
    val entry = items[index]
    // Because entry is one of the keys, a different entry landing at this index gets a fresh
    // action that removes the right row.
    val onLongClick = remember(totalAmount, entry, displayEntries) {
        RemoveEntryAction(
            row = entry,
            displayEntries = displayEntries,
            totalAmount = totalAmount,
        )
    }
    val rowModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 0.dp, vertical = 6.dp)
        .combinedClickable(
            onLongClick = onLongClick,
            onClick = NoOpAction,
        )
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The shown position is index + 1, so the first row reads 1. Weights of 0.6, 1.4 and 1.0
        // split the row width into about 20%, 47% and 33%.
        Text(
            text = "${index + 1}",
            modifier = Modifier.weight(0.6f),
        )
        Text(
            text = entry.numLabel,
            modifier = Modifier.weight(1.4f),
            textAlign = TextAlign.Center,
        )
        // The amount is end-aligned, which lines the amounts up down the list.
        Text(
            text = "${entry.amount}",
            modifier = Modifier.weight(1.0f),
            textAlign = TextAlign.End,
        )
    }
}
