/*
 * Renders one day of the range summary as one table row per session. The day name and date show
 * only on the first session row, and the day's total shows only on the last.
 */
package com.synerel.two_d_online

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.RangeSummaryTableItem(items: List<Any>, index: Int) {
    // The cast throws ClassCastException if the item at index is not a RangeDayRow.
    val row: RangeDayRow = items[index] as RangeDayRow
    val sessions = row.sessions.ifEmpty { emptyList() }
    // Three sessions give 2, so the day total lands on the third row. An empty list has lastIndex
    // -1, which is raised to 0, but no rows are drawn then.
    val lastSessionIndex = sessions.lastIndex.coerceAtLeast(0)
    sessions.forEachIndexed { i, s ->
        Row(modifier = Modifier.fillMaxWidth().background(Color(0xFFF7F7F7)).padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // SUN and SAT are drawn in red; other days keep the default text color.
            BodyCell(if (i == 0) row.day else "", 0.12f, FontWeight.Bold, if (row.day == "SUN" || row.day == "SAT") Color(0xFFD32F2F) else androidx.compose.ui.graphics.Color.Unspecified)
            BodyCell(if (i == 0) fmtDate(row.date) else "", 0.20f)
            // trim removes the stray space when the session name or winning number is blank.
            BodyCell("${s.sessionName} ${s.winningNumber}".trim(), 0.24f)
            BodyCell(formatSigned(s.profitLoss), 0.20f, color = colorFor(s.profitLoss))
            // Other rows get an empty cell with unspecified color, so the column stays aligned.
            BodyCell(if (i == lastSessionIndex) formatSigned(row.dayProfit) else "", 0.24f, color = if (i == lastSessionIndex) colorFor(row.dayProfit) else androidx.compose.ui.graphics.Color.Unspecified)
        }
    }
}
