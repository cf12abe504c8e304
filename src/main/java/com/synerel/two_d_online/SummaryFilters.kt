/*
 * Composables and loaders for a summary screen: a title, an error text, and a filter block. In the
 * filter block, the date row and session dropdown report taps and choices through callbacks and
 * hold no state of their own. loadSalesTimes makes a blocking network call on the calling thread,
 * so it has to run off the main thread, as SettingsScreen does with Dispatchers.IO. loadSummary
 * passes one date as both ends of the range to fetchSummaryData.
 */
package com.synerel.two_d_online

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

@Composable
internal fun SummaryTitle() {
    Text("စာရင်းချုပ်", fontWeight = FontWeight.Bold, fontSize = 18.sp)
}

@Composable
internal fun ErrorMessageContent(message: String) {
    // A fixed red, not a theme colour.
    Text(message, modifier = Modifier.padding(16.dp), color = Color(0xFFD32F2F))
}

/** The date field opens the date picker; the session field drops down the sales times. */
@Composable
internal fun SummaryFilters(
    showDatePicker: Boolean,
    onShowDatePickerChange: (Boolean) -> Unit,
    timeDropdownExpanded: Boolean,
    onTimeDropdownExpandedChange: (Boolean) -> Unit,
    selectedDate: String,
    salesTimes: List<SalesTime>,
    timeFilter: String,
    onTimeFilterChange: (String) -> Unit
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // Disabled while the picker is open, so a tap cannot request it again.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !showDatePicker) { onShowDatePickerChange(true) }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("ရက်စွဲ: ${formatDate(selectedDate)}", modifier = Modifier.weight(1f))
            DateIcon()
        }
        Box {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onTimeDropdownExpandedChange(true) }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows an empty name when timeFilter matches no id, for example before the times
                // have loaded.
                val timeName = salesTimes.find { it.id == timeFilter }?.name ?: ""
                Text("အချိန်: $timeName", modifier = Modifier.weight(1f))
                Icon(Icons.Filled.ArrowDropDown, contentDescription = "Session")
            }
            // The expanded state lives in the caller; dismissing only asks the caller to collapse
            // it.
            DropdownMenu(
                expanded = timeDropdownExpanded,
                onDismissRequest = { onTimeDropdownExpandedChange(false) }
            ) {
                // A choice first reports its id, then collapses the menu.
                salesTimes.forEach { time ->
                    DropdownMenuItem(
                        text = { Text(time.name) },
                        onClick = {
                            onTimeFilterChange(time.id)
                            onTimeDropdownExpandedChange(false)
                        }
                    )
                }
            }
        }
    }
}

/** The backend's sales times (get_times.php) as SalesTime; commission and multiplier are not part of them. */
internal fun loadSalesTimes(context: Context): List<SalesTime> {
    return try {
        // Connecting and reading each time out after 10 seconds; a slow answer ends in the catch
        // and an empty list.
        val con = URL(Backend.url("https://reports.example/backend/get_times.php")).openConnection() as HttpURLConnection
        con.connectTimeout = 10000
        con.readTimeout = 10000
        val json = JSONObject(con.inputStream.bufferedReader().use { it.readText() })
        // A non-success status gives the same empty list as a failure, so callers cannot tell the
        // two apart.
        if (json.optString("status") != "success") return emptyList()
        val data = json.getJSONArray("data")
        (0 until data.length()).map { i ->
            val item = data.getJSONObject(i)
            // Commission 0.0 and multiplier 0 fill fields the answer lacks; SettingsScreen
            // replaces them with stored values or its defaults.
            SalesTime(item.getString("id"), item.getString("time"), 0.0, 0)
        }
    } catch (e: Exception) {
        // Any failure, including a missing id or time field in one item, is logged and the whole
        // list comes back empty.
        android.util.Log.e("SummaryActivity", "Error loading sales times: ${e.message}", e)
        emptyList()
    }
}

/** The summary of one date and session; null when it can't be loaded (the screen's error text is cleared before). */
@Suppress("UNUSED_PARAMETER")
internal suspend fun loadSummary(context: Context, date: String, timeId: String, errorMessage: String): SummaryData? =
    fetchSummaryData(context, date, date, timeId, false)
