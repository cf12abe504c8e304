/*
 * Adds one icon button to a row that passes the context, the loaded summary state, the sub-user
 * name and the date range to copyToClipboard.
 */
package com.synerel.two_d_online

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.RangeSummaryActions(context: android.content.Context, dataState: MutableState<RangeSummaryResponse?>, subUserName: String, startDate: String, endDate: String) {
    // The button is disabled while dataState holds null, so the click never runs before a summary
    // is loaded.
    IconButton(onClick = {
        copyToClipboard(context, dataState, subUserName, startDate, endDate)
    }, enabled = dataState.value != null) {
        Icon(Icons.Filled.Refresh, contentDescription = null)
    }
}
