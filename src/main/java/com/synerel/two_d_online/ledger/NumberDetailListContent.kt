/*
 * Adds one lazy-list row for each (number, amount) pair, with the number and the amount side by
 * side. As a Function1 on LazyListScope, an instance can be passed directly as a LazyColumn
 * content block.
 */
package com.synerel.two_d_online.ledger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class NumberDetailListContent(
    val entries: List<Pair<String, Int>>
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // Rows are created by position with no stable key, so they follow the list order. An empty
        // list adds no rows.
        lazyColumn.items(entries.size) { index ->
            val (num, amt) = entries[index]
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both texts take weight 1f, so the row splits evenly into two centred columns
                // whatever the text lengths.
                Text(
                    text = num,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    fontSize = 16.sp
                )
                Text(
                    text = amt.toString(),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    fontSize = 16.sp
                )
            }
        }
    }
}
