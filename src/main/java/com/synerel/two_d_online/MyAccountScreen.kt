/*
 * Shows a user's sales and commission for one Sunday-to-Saturday week and lets them pick another
 * week. MyAccountScreen keeps a base date in state and derives the week's start and end as ISO
 * date strings with calcWeekRange. A LaunchedEffect keyed on the user and those strings calls
 * fetchMyAccount off the main thread. fetchMyAccount sends a GET, parses the JSON into
 * MyAccountResponse and returns null on any failure, which the screen shows as an error message.
 * MyAccountTable then lays out one line per session in weighted HeaderCell and BodyCell columns,
 * with totals from the server underneath.
 */
package com.synerel.two_d_online

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/* =======================
   Main Composable
======================= */
@Composable
fun MyAccountScreen(
    userId: Int,
    onBack: () -> Unit
) {
    val ctx = LocalContext.current

    // base date for week
    var baseDate by remember { mutableStateOf(LocalDate.now()) }
    // The range is recomputed only when baseDate changes, and it is kept as plain strings. Picking
    // another day in the same week gives equal strings, so the effect keys do not change and no
    // refetch happens.
    val (startDate, endDate) = remember(baseDate) { calcWeekRange(baseDate) }

    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<MyAccountResponse?>(null) }

    // Compose cancels a running fetch and starts a new one whenever the user or either week bound
    // changes.
    LaunchedEffect(userId, startDate, endDate) {
        isLoading = true
        error = null

        val result = withContext(Dispatchers.IO) {
            fetchMyAccount(userId, startDate, endDate)
        }

        // A null result replaces any earlier data, so a failed week never shows the previous
        // week's rows. Clearing error first means a later success hides an old message.
        data = result
        if (result == null) {
            error = "ဒေတာ မရနိုင်ပါ"
        }

        isLoading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { MyAccountTitle() },
                navigationIcon = { BackButton(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { padding ->

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {

            // ===== header row =====
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both bounds pass through fmtDate, so the range reads in day.month.year form
                // rather than as ISO strings.
                Text(
                    text = "${fmtDate(startDate)} မှ ${fmtDate(endDate)}",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )


                // The callback only assigns baseDate. The new week range then follows through
                // remember and the effect keys.
                IconButton(
                    onClick = { showDatePicker(ctx, baseDate) { baseDate = it } }
                ) {
                    DateIcon()
                }
            }

            // The loading branch is checked first, so old data stays hidden while a fetch runs.
            if (isLoading) {
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else if (error != null) {
                // Delegated state properties cannot be smart-cast, so the null check above does
                // not narrow error here. The same applies to data and the !! below.
                Text(error ?: "", color = Color.Red)
            } else if (data != null) {
                MyAccountTable(data!!)
            }
        }
    }
}

/* =======================
   Table
======================= */
@Composable
private fun MyAccountTable(data: MyAccountResponse) {

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {

        // ===== table header =====
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFE0E0E0))
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The weights add up to 1.0 (0.12 + 0.20 + 0.14 + 0.27 + 0.27). Each must equal the
            // matching BodyCell weight or the columns will not line up.
            HeaderCell("DAY", 0.12f)
            HeaderCell("DATE", 0.20f)
            HeaderCell("ရောင်းချိန်", 0.14f)
            HeaderCell("ရောင်းကြေး", 0.27f)
            HeaderCell("ကော်မရှင်", 0.27f)
        }

        // The weight gives the list the height left over after the header and totals rows, so the
        // totals stay on screen below a long list.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Each day is one lazy item that emits a Row per session, repeating the day and date
            // on every line. A day with no sessions draws nothing.
            items(data.rows) { row ->
                row.sessions.forEach { session ->
                    Row(modifier = Modifier.fillMaxWidth()) {
                        BodyCell(row.day, 0.12f)
                        BodyCell(fmtDate(row.date), 0.20f)
                        BodyCell(session.sessionName, 0.14f)
                        BodyCell(formatNumber(session.sales), 0.27f, color = Color(0xFF1E88E5))
                        BodyCell(formatNumber(session.commission), 0.27f, color = Color(0xFFF57C00))
                    }
                }
            }
        }


        Divider()

        // ===== totals =====
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The totals come straight from the response's total fields. They are not summed from
            // the rows, so they can differ from the lines shown.
            Text("စုစုပေါင်း", fontWeight = FontWeight.Bold, fontSize = 16.sp)

            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    "( ရောင်းကြေး ) ${formatNumber(data.totalSales)} ကျပ်",
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    color = Color(0xFF1E88E5) // blue
                )

                Text(
                    "( ကော်မရှင်ခ ) ${formatNumber(data.totalCommission)} ကျပ်",
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    color = Color(0xFFF57C00) // orange
                )
            }
        }

    }
}

/* =======================
   Row & Cells
======================= */
@Composable
internal fun RowScope.HeaderCell(text: String, weight: Float) {
    // Written as a RowScope extension so that Modifier.weight is available; the weight sets this
    // cell's share of the row width.
    Text(
        text = text,
        modifier = Modifier.weight(weight),
        fontWeight = FontWeight.Bold,
        fontSize = 11.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * Uses the same weighting as HeaderCell. The default Color.Unspecified leaves the text colour to
 * the theme, and the callers set colours only for money columns.
 */
@Composable
internal fun RowScope.BodyCell(
    text: String,
    weight: Float,
    fontWeight: FontWeight = FontWeight.Normal,
    color: Color = Color.Unspecified
) {
    Text(
        text = text,
        modifier = Modifier.weight(weight),
        color = color,
        fontWeight = fontWeight,
        fontSize = 12.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * Null is shown as "0". Otherwise groups of three digits are split with the default locale's
 * grouping separator, so 1234567 becomes "1,234,567" in an English locale.
 */
fun formatNumber(value: Int?): String {
    if (value == null) return "0"
    return DecimalFormat("#,###").format(value)
}

/**
 * The checks run in order and the first match wins. A name containing neither word is returned
 * unchanged.
 */
private fun getTimeAbbrev(sessionName: String): String {
    return when {
        sessionName.contains("မနက်") -> "AM"
        sessionName.contains("ည") -> "PM"
        else -> sessionName
    }
}

/**
 * Expects an ISO yyyy-MM-dd string, so "2024-03-05" becomes "05.03.2024". Any string that does not
 * parse, including the empty default from the JSON parser, is returned as given.
 */
fun fmtDate(d: String): String {
    return try {
        val ld = LocalDate.parse(d)
        String.format(
            "%02d.%02d.%04d",
            ld.dayOfMonth,
            ld.monthValue,
            ld.year
        )
    } catch (e: Exception) {
        d
    }
}

/**
 * In ISO weeks Sunday is the last day, so with(SUNDAY) moves forward to the Sunday on or after
 * base. For any other weekday, stepping back one week gives the Sunday before base. For example, a
 * Wednesday goes to the following Sunday and then back to the previous one, while a Sunday stays
 * put.
 */
private fun calcWeekRange(base: LocalDate): Pair<String, String> {
    // Force Sunday start
    val start = base.with(DayOfWeek.SUNDAY)
        .minusWeeks(if (base.dayOfWeek == DayOfWeek.SUNDAY) 0 else 1)

    // The end is the Saturday six days after the start. toString yields the ISO strings that
    // fmtDate and the query expect.
    val end = start.plusDays(6)
    return Pair(start.toString(), end.toString())
}

/* =======================
   API CALL
======================= */
suspend fun fetchMyAccount(
    userId: Int,
    startDate: String,
    endDate: String
): MyAccountResponse? {
    // A non-positive id returns null without a network call, which the screen shows as the error
    // message.
    if (userId <= 0) return null

    val BASE_URL_WEEKLY = Backend.url("https://weekly-sales.example/backend/get_user_weekly_sales.php")

    // The dates come from calcWeekRange in yyyy-MM-dd form and are put into the query as they are.
    val urlStr = "$BASE_URL_WEEKLY?user_id=$userId&start_date=$startDate&end_date=$endDate"

    return withContext(Dispatchers.IO) {
        try {
            val url = URL(urlStr)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Both timeouts are in milliseconds, so each phase may take up to 10 seconds
                // before an exception ends in the catch below.
                connectTimeout = 10_000
                readTimeout = 10_000
            }

            // Any status other than 200 ends with null, and the body is not read.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) { conn.disconnect(); return@withContext null }

            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(body)
            // A missing or false success flag counts as failure, just like a bad status.
            if (!root.optBoolean("success")) return@withContext null

            // data, rows and each day's sessions are required: getJSONObject and getJSONArray
            // throw when they are missing, and the catch turns that into null.
            val d = root.getJSONObject("data")
            val rowsArr = d.getJSONArray("rows")

            val rows = ArrayList<MyAccountDay>()
            for (i in 0 until rowsArr.length()) {
                val o = rowsArr.getJSONObject(i)

                val sessionsArr = o.getJSONArray("sessions")
                val sessions = ArrayList<MyAccountSession>()
                for (j in 0 until sessionsArr.length()) {
                    val s = sessionsArr.getJSONObject(j)
                    // Missing session fields fall back to empty strings and zero instead of
                    // failing the whole response.
                    sessions.add(
                        MyAccountSession(
                            sessionId = s.optString("session_id", ""),
                            sessionName = s.optString("session_name", ""),
                            sales = s.optInt("sales", 0),
                            commission = s.optInt("commission", 0)
                        )
                    )
                }

                rows.add(
                    MyAccountDay(
                        day = o.optString("day", ""),
                        date = o.optString("date", ""),
                        sessions = sessions
                    )
                )
            }

            // Missing totals default to 0 and are not computed from the parsed rows.
            MyAccountResponse(
                rows = rows,
                totalSales = d.optInt("total_sales", 0),
                totalCommission = d.optInt("total_commission", 0)
            )
        } catch (e: Exception) {
            // Network, parse and JSON errors all end here. They are logged and returned as null,
            // so the caller cannot tell one kind of failure from another.
            Log.e("MyAccountUser", "error: ${e.message}", e)
            null
        }
    }
}
