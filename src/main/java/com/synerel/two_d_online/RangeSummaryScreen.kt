/*
 * Shows a Sunday-to-Saturday profit and loss summary for one account, and can copy it as formatted
 * text. RangeSummaryScreen takes a date from its argument or from shared preferences and turns it
 * into a week range with computeWeek. It then fetches that range off the main thread through
 * fetchRangeSummary, which calls an HTTP endpoint and parses the JSON into a RangeSummaryResponse.
 * Three pieces of Compose state (data, loading flag and error) are written by the fetch and read
 * by both the layout and copyToClipboard. RangeSummaryTable draws one line per session, and its
 * cells and total share formatSigned and colorFor.
 */
package com.synerel.two_d_online

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RangeSummaryScreen(
    onBack: () -> Unit,
    userId: Int,
    subUserId: Int,
    subUserName: String,
    baseDate: String?
) {
    val context = LocalContext.current
    // Remembered without keys, so the date is fixed when the screen first composes and does not
    // roll over while the screen stays open.
    val today = remember { java.time.LocalDate.now().toString() }

    // A non-null baseDate wins; otherwise the value saved under SELECTED_DATE is used, falling
    // back to today when it is absent. It is recomputed only when baseDate changes.
    val selectedDate = remember(baseDate) {
        if (baseDate != null) {
            baseDate
        } else {
            val prefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            prefs.getString("SELECTED_DATE", today) ?: today
        }
    }

    // The pair holds the week's first and last dates as ISO strings; both are keys of the fetch
    // and both appear in the clipboard header.
    val (startDate, endDate) = remember(selectedDate) { computeWeek(today, selectedDate) }

    // Shared with copyToClipboard, which reads the value at click time.
    val dataState = remember { mutableStateOf<RangeSummaryResponse?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Keyed on the range and both ids, so a change cancels any running fetch and starts a new one.
    // subUserName is not a key, so a new name alone does not refetch.
    LaunchedEffect(startDate, endDate, userId, subUserId) {
        // A zero user id sets the error and makes no request, so isLoading never turns true.
        if (userId == 0) {
            error.value = "USER_ID မရှိသေးပါ"
            return@LaunchedEffect
        }
        isLoading.value = true
        // Clearing the previous error first lets a fetch with new keys show the spinner instead of
        // an old message.
        error.value = null
        // isAdmin is always passed as true here. A null result covers every failure inside
        // fetchRangeSummary, whether it comes from HTTP, JSON or the network.
        val result = withContext(Dispatchers.IO) { fetchRangeSummary(context, startDate, endDate, true, userId, subUserId) }
        dataState.value = result
        if (result == null) error.value = "ဒေတာ မရနိုင်ပါ"
        isLoading.value = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Weekly Summary", fontWeight = FontWeight.Bold, fontSize = 18.sp) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = {
                        copyToClipboard(context, dataState, subUserName,
                            startDate, endDate)
                    }) {
                        Icon(Icons.Default.ContentCopy, contentDescription = "Copy to Clipboard")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Branch order matters: the spinner hides any earlier data or error while loading, and
            // an error hides the table. Nothing is drawn before the first fetch starts.
            when {
                isLoading.value -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator()
                }
                error.value != null -> Text(error.value ?: "", color = Color.Red)
                dataState.value != null -> RangeSummaryTable(dataState.value!!)
                else -> {}
            }
        }
    }
}

// ── Helper: Sunday → Saturday ──────────────────────────────────────────────
private fun computeWeek(today: String, selectedDate: String): Pair<String, String> {
    // java.time's with(DayOfWeek) moves within the Monday-to-Sunday ISO week, so with(SUNDAY)
    // lands on the Sunday after any weekday, and minusWeeks(1) brings it back to the Sunday
    // before. For a Wednesday, the date goes forward four days to Sunday and back seven, to the
    // Sunday three days earlier; plusDays(6) then reaches the following Saturday. For a Saturday,
    // it goes forward one and back seven, so the start is six days earlier and the end is that
    // Saturday. A Sunday stays as its own start.
    return try {
        val sel = java.time.LocalDate.parse(selectedDate)
        val dow = sel.dayOfWeek
        val startSun = if (dow == java.time.DayOfWeek.SUNDAY)
            sel.with(java.time.DayOfWeek.SUNDAY)
        else
            sel.with(java.time.DayOfWeek.SUNDAY).minusWeeks(1)
        val endSat = startSun.plusDays(6)
        Pair(startSun.toString(), endSat.toString())
    } catch (_: Exception) {
        // Any date that fails to parse, such as a malformed preference value, collapses the range
        // to today alone.
        Pair(today, today)
    }
}

// ── Copy to clipboard ──────────────────────────────────────────────────────
internal fun copyToClipboard(
    context: Context,
    dataState: MutableState<RangeSummaryResponse?>,
    subUserName: String,
    startDate: String,
    endDate: String
) {
    // Nothing is copied, and no toast is shown, until a response has been loaded.
    val data = dataState.value ?: return

    // Groups thousands with commas and keeps the minus sign, so 1234567 gives 1,234,567 and -1500
    // gives -1,500. The plus for non-negative values is added by the callers below.
    fun fmt(num: Int): String {
        val df = DecimalFormat("#,###")
        return df.format(num)
    }

    val sb = StringBuilder()
    sb.appendLine("📊 \u1005\u102c\u101b\u1004\u103a\u1038\u1015\u1031\u102b\u1004\u103a\u1038")
    if (subUserName.isNotBlank())
        sb.appendLine("👤 \u1021\u1000\u1031\u102c\u1004\u1037\u103a \u2013 $subUserName")
    sb.appendLine("📅 ${fmtDate(startDate)} မှ ${fmtDate(endDate)}")
    sb.appendLine()
    sb.appendLine("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")

    // Rows keep the server's order, and rows whose day is SUN or SAT get a different icon from the
    // other days.
    data.rows.forEach { row ->
        val icon = when (row.day) {
            "SUN", "SAT" -> "🔴"
            else -> "📆"
        }
        sb.appendLine()
        sb.appendLine("$icon ${row.day} (${fmtDate(row.date)})")
        row.sessions.forEach { s ->
            val pl = if (s.profitLoss >= 0) "+${fmt(s.profitLoss)}" else fmt(s.profitLoss)
            // The winning number is bracketed only when the server sent a non-blank one.
            val wn = if (s.winningNumber.isNotBlank()) " [${s.winningNumber}]" else ""
            sb.appendLine("   ${s.sessionName}$wn: $pl Ks")
        }
        // Zero counts as non-negative and gets a plus sign, unlike formatSigned. The day figure is
        // the server's day_profit, not a sum of the session lines above it.
        val dayPl = if (row.dayProfit >= 0) "+${fmt(row.dayProfit)}" else fmt(row.dayProfit)
        sb.appendLine("   \u27a1\ufe0f \u1014\u1031\u1037\u1005\u102f\u1005\u102f\u1015\u1031\u102b\u1004\u103a\u1038: $dayPl Ks")
    }

    sb.appendLine()
    sb.appendLine("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")

    // The total comes from total_profit, and its icon is chosen by the same sign test.
    val totalPl = if (data.totalProfit >= 0) "+${fmt(data.totalProfit)}" else fmt(data.totalProfit)
    val totalIcon = if (data.totalProfit >= 0) "📈" else "📉"
    sb.appendLine("$totalIcon \u1005\u102f\u1005\u102f\u1015\u1031\u102b\u1004\u103a\u1038: $totalPl Ks")

    // The label given to newPlainText only describes the clip; the clip's text is the whole built
    // summary, and a short toast confirms the copy.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("range_summary", sb.toString()))
    Toast.makeText(context, "\u1000\u1031\u102c\u103a\u1015\u102e \u101a\u1030\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e", Toast.LENGTH_SHORT).show()
}

/**
 * Lays out a grey header, a scrolling list of session lines and a fixed total row. The list takes
 * weight(1f) of the column, so the total stays visible below it. Each day expands to one line per
 * session that repeats its day and date, so a day with no sessions shows nothing, and day_profit
 * does not appear in this table.
 */
@Composable
private fun RangeSummaryTable(data: RangeSummaryResponse) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Spacer(modifier = Modifier.height(4.dp))

        // Header row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFE0E0E0))
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The five fractions add up to 1.0, and the body rows pass the same values in the same
            // order, so changing a column means editing both lists together.
            HeaderCell("DAY", 0.12f)
            HeaderCell("DATE", 0.20f)
            HeaderCell("\u1019\u1014\u1000\u103a/\u100a\u1014\u1031", 0.24f)
            HeaderCell("\u1004\u103d\u1031", 0.20f)
            HeaderCell("\u1021\u101b\u1030\u1036\u1038/\u1021\u1019\u103c\u1010\u103a", 0.24f)
        }

        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(data.rows) { day ->
                // One line per session of the day
                day.sessions.forEach { s ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        BodyCell(day.day, 0.12f)
                        BodyCell(fmtDate(day.date), 0.20f)
                        BodyCell(s.sessionName, 0.24f)
                        BodyCell(s.winningNumber, 0.20f)
                        // Only the amount column gets bold text and a color that depends on its
                        // sign.
                        BodyCell(formatSigned(s.profitLoss), 0.24f, FontWeight.Bold, colorFor(s.profitLoss))
                    }
                }
            }
        }

        Divider()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("\u1005\u102f\u1005\u102f\u1015\u1031\u102b\u1004\u103a\u1038", fontWeight = FontWeight.Bold)
            // The total uses the same signed format and color as the session amounts.
            Text(formatSigned(data.totalProfit), color = colorFor(data.totalProfit), fontWeight = FontWeight.Bold)
        }
    }
}



/**
 * Builds the minus sign by hand from the absolute value and gives non-negative values no sign, so
 * -2500 gives -2,500 and 2500 gives 2,500. Null yields an empty string.
 */
internal fun formatSigned(value: Int?): String {
    if (value == null) return ""
    return if (value < 0) "-${DecimalFormat("#,###").format(abs(value))}" else DecimalFormat("#,###").format(value)
}

/**
 * Zero takes the non-negative color; null leaves the color unspecified, so the text's default
 * applies.
 */
internal fun colorFor(value: Int?): Color = when {
    value == null -> Color.Unspecified
    value >= 0    -> Color(0xFF2E7D32)
    else          -> Color(0xFFD32F2F)
}

/**
 * Switches to the IO dispatcher itself, so callers need not change threads. It returns null for a
 * non-200 status, a false or missing success flag, or any exception, which is logged.
 */
internal suspend fun fetchRangeSummary(context: Context, startDate: String, endDate: String, isAdmin: Boolean, userId: Int, subUserId: Int = 0): RangeSummaryResponse? = withContext(Dispatchers.IO) {
    val urlStr = buildString {
        // Query values are appended as they are, and sub_user_id is sent only when it is positive.
        append(Backend.url("https://backend.example/backend/get_account_summary_range.php"))
        append("?user_id=$userId&is_admin=${if (isAdmin) 1 else 0}")
        append("&start_date=$startDate&end_date=$endDate")
        if (subUserId > 0) append("&sub_user_id=$subUserId")
    }
    return@withContext try {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Both timeouts are 10 seconds, in milliseconds; a timeout throws and ends in the
            // catch below.
            connectTimeout = 10000
            readTimeout = 10000
        }
        // A non-200 status disconnects and returns null before any body is read.
        if (conn.responseCode != HttpURLConnection.HTTP_OK) { conn.disconnect(); return@withContext null }
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        val root = JSONObject(text)
        // optBoolean treats a missing success field as false.
        if (!root.optBoolean("success")) return@withContext null

        // The data object, the rows array and each row's sessions array are required, because
        // getJSONObject and getJSONArray throw when they are absent and the catch turns that into
        // null. Single fields use opt with 0 or empty defaults instead.
        val data = root.getJSONObject("data")
        val rowsJson = data.getJSONArray("rows")
        val rows = mutableListOf<RangeDayRow>()
        for (i in 0 until rowsJson.length()) {
            val r = rowsJson.getJSONObject(i)
            val sessionsJson = r.getJSONArray("sessions")
            val sessions = mutableListOf<RangeSession>()
            for (j in 0 until sessionsJson.length()) {
                val s = sessionsJson.getJSONObject(j)
                sessions.add(
                    RangeSession(
                        sessionId     = s.optInt("session_id", 0),
                        sessionName   = s.optString("session_name", ""),
                        profitLoss    = s.optInt("profit_loss", 0),
                        winningNumber = s.optString("winning_number", "")
                    )
                )
            }
            rows.add(
                RangeDayRow(
                    day       = r.optString("day", ""),
                    date      = r.optString("date", ""),
                    sessions  = sessions,
                    dayProfit = r.optInt("day_profit", 0)
                )
            )
        }
        // rangeStart and rangeEnd repeat the requested dates rather than anything read from the
        // response.
        RangeSummaryResponse(
            rows        = rows,
            totalProfit = data.optInt("total_profit", 0),
            rangeStart  = startDate,
            rangeEnd    = endDate
        )
    } catch (e: Exception) {
        Log.e("RangeSummary", "error: ${e.message}", e)
        null
    }
}

