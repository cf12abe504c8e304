/*
 * Renders one day of the account table as one row per session, with five weighted cells for day,
 * date, session, sales and commission.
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
private fun LazyItemScope.MyAccountDayItem(
    items: List<MyAccountDay>,
    i: Int,
) {
    // Throws if i is outside items, and a day with no sessions produces no rows at all.
    val day = items[i]
    day.sessions.forEachIndexed { sIdx, session ->
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFFF7F7F7))
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Only the exact uppercase codes SUN and SAT turn the day label red, so any other
            // text, lowercase included, keeps the default color.
            val isWeekend = day.day == "SUN" || day.day == "SAT"
            // First session of each day shows the day/date; every session
            // gets its own row with Session / Sales / Commission columns.
            BodyCell(
                if (sIdx == 0) day.day else "",
                0.12f,
                FontWeight.Bold,
                if (isWeekend) Color(0xFFD32F2F) else Color.Unspecified,
            )
            // The cell weights add up to 1.0 (0.12 + 0.20 + 0.14 + 0.27 + 0.27), so the five
            // columns split the full row width.
            BodyCell(if (sIdx == 0) fmtDate(day.date) else "", 0.20f)
            BodyCell(session.sessionName, 0.14f)
            BodyCell(formatNumber(session.sales), 0.27f, FontWeight.Medium)
            BodyCell(
                formatNumber(session.commission),
                0.27f,
                FontWeight.Medium,
                Color(0xFFF57C00),
            )
        }
    }
}
