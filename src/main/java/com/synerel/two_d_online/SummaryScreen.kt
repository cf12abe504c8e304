/*
 * Shows a sales summary for one chosen day and sales session, with a small network routine that
 * fetches such a summary. When the screen first appears it loads the session list on the IO
 * dispatcher and picks the session id saved in preferences, or else the first one. Setting that
 * session, or picking a new date, restarts a second effect that loads the summary. The body then
 * shows one of a spinner, an error card or the summary card. A platform date dialog writes the
 * chosen date back into screen state, and small helpers format dates and amounts for display.
 */
package com.synerel.two_d_online

import android.app.DatePickerDialog
import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.abs

/**
 * Holds all filter and result state as remembered Compose state, so changing the date or session
 * recomposes the screen and drives the loading effects.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SummaryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Kept as a yyyy-MM-dd string formatted with Locale.US, starting at today's date; this same
    // string goes to loadSummary and seeds the date dialog.
    var selectedDate by remember { 
        mutableStateOf(
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        )
    }
    var showDatePicker by remember { mutableStateOf(false) }

    
    // Time sessions and selected time
    var salesTimes by remember { mutableStateOf<List<SalesTime>>(emptyList()) }
    var timeFilter by remember { mutableStateOf("") }  // timeId (empty = not set yet)
    var timeDropdownExpanded by remember { mutableStateOf(false) }
    
    // Summary data
    var summaryData by remember { mutableStateOf<SummaryData?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }
    
    // Load time sessions on first composition
    LaunchedEffect(Unit) {
        // The Unit key runs this once each time the screen enters composition, and loadSalesTimes
        // runs on the IO dispatcher rather than the main thread.
        salesTimes = withContext(Dispatchers.IO) {
            loadSalesTimes(context)
        }

        
        // Set default time from shared prefs or first available
        if (salesTimes.isNotEmpty()) {
            val sharedPrefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            // The session id is stored as an Int but compared as a String against SalesTime.id; a
            // missing key gives "0", which is kept only if some session has id "0", otherwise the
            // first session wins.
            val savedTimeId = sharedPrefs.getInt("SELECTED_SESSION_ID", 0).toString()
            
            // Assigning timeFilter here is what starts the first summary load, because the second
            // effect is keyed on it.
            timeFilter = if (salesTimes.any { it.id == savedTimeId }) {
                savedTimeId
            } else {
                salesTimes.first().id
            }
        } else errorMessage = "ဒေတာ မရနိုင်ပါ"
    }
    
    // Load summary data when filters change
    LaunchedEffect(selectedDate, timeFilter) {
        // The effect restarts, cancelling any running load, whenever date or session changes;
        // while timeFilter is still empty nothing is fetched, so an empty session list leaves its
        // error shown.
        if (timeFilter.isNotBlank()) {
            isLoading = true
            // The error must be cleared before loading, because the body checks loading first,
            // then error, then data, so a stale error would hide fresh results.
            errorMessage = ""
            
            summaryData = withContext(Dispatchers.IO) {
                loadSummary(context, selectedDate, timeFilter, errorMessage)
            }
            // A null result reuses the same error text shown when no sessions could be loaded.
            if (summaryData == null) errorMessage = "ဒေတာ မရနိုင်ပါ"
            
            isLoading = false
        }
    }


    
    Scaffold(
        topBar = {
            TopAppBar(
                title = { SummaryTitle() },
                navigationIcon = { BackIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Filter Card
            Card(
                modifier = Modifier.fillMaxWidth(),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                SummaryFilters(
                    showDatePicker = showDatePicker,
                    onShowDatePickerChange = { showDatePicker = it },
                    timeDropdownExpanded = timeDropdownExpanded,
                    onTimeDropdownExpandedChange = { timeDropdownExpanded = it },
                    selectedDate = selectedDate,
                    salesTimes = salesTimes,
                    timeFilter = timeFilter,
                    onTimeFilterChange = { timeFilter = it }
                )
            }


            
            // Loading indicator
            if (isLoading) {
                // Loading takes priority, so the spinner replaces both any error card and any
                // earlier summary while a request runs.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
            // Error message
            else if (errorMessage.isNotEmpty()) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFFFFEBEE)
                    )
                ) {
                    ErrorMessageContent(errorMessage)
                }
            }
            // Summary Display - Show when data exists
            else if (summaryData != null) {

                    // summaryData is a delegated state property, so Kotlin cannot smart-cast it
                    // after the null check and needs the explicit non-null assertion.
                    SummaryDataCard(
                        data = summaryData!!,
                        selectedDate = selectedDate,
                        timeFilter = timeFilter,
                        salesTimes = salesTimes
                    )

            }

        }
    }
    
    // Show DatePicker Dialog - Only when needed
    if (showDatePicker) {
        // The confirm and cancel paths both call onDateSelected, so showDatePicker is reset either
        // way; a cancel hands back the old date, leaving selectedDate and the loading effect
        // unchanged.
        ShowDatePicker(
            initialDate = selectedDate,
            onDateSelected = { date ->
                selectedDate = date
                showDatePicker = false
            }
        )
    }
}

/**
 * Renders one summary as a centred header with date, session name and winning number, followed by
 * labelled amount rows and a final profit or loss row. The payout is computed here as
 * winningAmount times winningRatio rather than read from winningPayout, and it is compared against
 * the net after commission. If the two are equal, isProfit is false and a zero amount appears
 * under the loss label.
 */
@Composable
fun SummaryDataCard(
    data: SummaryData,
    selectedDate: String,
    timeFilter: String,
    salesTimes: List<SalesTime>
) {
    // Format date for display (DD-MM-YYYY)
    val formattedDate = formatDate(selectedDate)
    
    // Get time name
    val timeName = salesTimes.find { it.id == timeFilter }?.name ?: ""
    
    // Calculate actual payout and profit/loss
    val totalPayout = data.winningAmount * data.winningRatio
    val netAfterCommission = data.netAfterCommission
    // Example: winningAmount 500 at ratio 80 gives a payout of 40,000; against a net of 100,000
    // that is a profit of 60,000.
    val isProfit = totalPayout < netAfterCommission
    val profitLoss = abs(totalPayout - netAfterCommission) // Always non-negative


    
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Header - Date, time, winning number
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = formattedDate,
                    fontSize = 15.sp,
                    color = Color(0xFF2F3542),
                    fontWeight = FontWeight.Bold
                )

                // The name only appears when timeFilter matches a loaded session, because the
                // lookup above falls back to an empty string.
                if (timeName.isNotBlank()) {
                    Text(
                        text = "($timeName)",
                        fontSize = 13.sp,
                        color = Color(0xFF636E72)
                    )
                }
                
                // Winning numbers if available
                if (data.winningNumber.isNotBlank()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "ထွက်ဂဏန်း ( ${data.winningNumber} )",
                        fontSize = 16.sp,
                        color = Color(0xFFD32F2F),
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            
            Divider(thickness = 1.dp, color = Color(0xFFB2BEC3))
            
            // List items
            SummaryRow(
                label = "စုစုပေါင်းရောင်းကြေး",
                value = "${formatCurrency(data.totalSales)} ကျပ်"
            )
            
            SummaryRow(
                label = "ကော်မရှင်ခ",
                value = "${formatCurrency(data.commission)} ကျပ်"
            )
            
            SummaryRow(
                label = "ကော်နူတ်ပီးကျန်ငွေ",
                value = "${formatCurrency(data.netAfterCommission)} ကျပ်"
            )
            
            // The label carries the raw winning amount, while the value carries it multiplied by
            // the ratio.
            SummaryRow(
                label = "ပေါက်သီး ( ${formatCurrency(data.winningAmount)} ဘိုး )",
                value = "${formatCurrency(totalPayout)} ကျပ်",
                color = Color(0xFFD32F2F)
            )
            Divider(thickness = 2.dp, color = Color(0xFF95A5A6))
            // Profit/loss
            val profitLossColor = if (isProfit) Color(0xFF2E7D32) else Color(0xFFD32F2F)
            // Only the label wording and the colour change with the sign, green for profit and red
            // for loss; the amount shown is always the absolute difference.
            SummaryRow(
                label = if (isProfit) "အမြတ်" else "အရှုံး",
                value = "${formatCurrency(profitLoss)} ကျပ်",
                color = profitLossColor,
                isBold = true
            )
        }
    }
}

/**
 * Places the label at the left and the value at the right edge through SpaceBetween. Only the
 * value takes the colour, and Unspecified lets it fall back to the normal text colour. isBold
 * applies to both texts.
 */
@Composable
fun SummaryRow(
    label: String,
    value: String,
    color: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.Unspecified,
    isBold: Boolean = false
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal
        )
        Text(
            text = value,
            color = color,
            fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal
        )
    }
}


/**
 * Opens a platform DatePickerDialog instead of a Compose dialog, creating it once per entry into
 * composition because the effect key is Unit. The calendar is seeded from initialDate, or left at
 * the current time when parsing fails. The chosen or cancelled result is reported through
 * onDateSelected, and the dialog is dismissed when the composable leaves.
 */
@Composable
fun ShowDatePicker(
    initialDate: String,
    onDateSelected: (String) -> Unit
) {
    val context = LocalContext.current
    val calendar = Calendar.getInstance()
    
    // Parse initial date
    try {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // A malformed string makes parse throw and a null result falls back to now, so in both
        // cases the dialog opens on today.
        val date = sdf.parse(initialDate)
        calendar.time = date ?: Date()
    } catch (e: Exception) {
        // Use current date if parse fails
    }
    
    DisposableEffect(Unit) {
        val datePickerDialog = DatePickerDialog(
            context,
            { _, year, month, dayOfMonth ->
                val formattedDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth)
                onDateSelected(formattedDate)
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        
        // Cancelling with back or an outside tap still reports a date, the original one, so the
        // caller can close its dialog state.
        datePickerDialog.setOnCancelListener { onDateSelected(initialDate) }
        datePickerDialog.show()
        
        onDispose {
            // Dismissing when this leaves composition, such as when showDatePicker turns false,
            // stops the window from lingering after the caller has moved on.
            datePickerDialog.dismiss()
        }
    }
}

// Converts yyyy-MM-dd to dd-MM-yyyy; returns the input unchanged if it cannot be parsed
fun formatDate(dateStr: String): String {
    // Both formats use the default locale and are lenient by default, so out-of-range day or month
    // fields roll over instead of failing.
    return try {
        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val outputFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        inputFormat.parse(dateStr)?.let { outputFormat.format(it) } ?: dateStr
    } catch (e: Exception) {
        dateStr
    }
}

// Format number with commas (E.g., 10000 -> 10,000)
fun formatCurrency(amount: Int): String {
    // Grouping separators follow the device's default locale, so the separator in the output can
    // differ from a comma.
    return String.format("%,d", amount)
}


// API call function - fetches summary for a date range and session
suspend fun fetchSummaryData(
    context: Context,
    startDate: String,
    endDate: String,
    sessionId: String,
    isAdmin: Boolean
): SummaryData? {
    // Returns a SummaryData only for an HTTP 200 reply whose JSON has success true; any other
    // status, a false flag or any exception ends in null.
    return withContext(Dispatchers.IO) {
        try {
            val sharedPrefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            // A missing USER_ID sends user_id=0.
            val userId = sharedPrefs.getInt("USER_ID", 0)
            val adminFlag = if (isAdmin) 1 else 0

            // Dates and the session id are URL-encoded as UTF-8, while the user id and admin flag
            // are plain integers that need no encoding.
            val urlString =
                Backend.url("https://reports.example/backend/get_summary_data.php") + "?" +
                "user_id=${userId}&start_date=${URLEncoder.encode(startDate, "UTF-8")}" +
                "&end_date=${URLEncoder.encode(endDate, "UTF-8")}" +
                "&session_id=${URLEncoder.encode(sessionId, "UTF-8")}&is_admin=${adminFlag}"

            val connection = URL(urlString).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Ten-second limits each for connecting and for reading, so a stalled server ends in
            // an exception and a null result.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                connection.disconnect()

                val json = JSONObject(responseText)
                if (json.getBoolean("success")) {
                    val data = json.getJSONObject("data")
                    // Fields read with getInt are required, and a missing one throws
                    // JSONException, caught below as a null result; winning_amount, winning_ratio
                    // and winning_number are optional, defaulting to 0 or empty.
                    return@withContext SummaryData(
                        totalSales = data.getInt("total_sales"),
                        commission = data.getInt("commission"),
                        netAfterCommission = data.getInt("net_after_commission"),
                        winningPayout = data.getInt("winning_payout"),
                        winningAmount = data.optInt("winning_amount", 0),
                        winningRatio = data.optInt("winning_ratio", 0),
                        netProfitLoss = data.getInt("net_profit_loss"),
                        breakTotal = data.getInt("break_total"),
                        breakCommission = data.getInt("break_commission"),
                        breakNet = data.getInt("break_net"),
                        breakPayout = data.getInt("break_payout"),
                        breakProfitLoss = data.getInt("break_profit_loss"),
                        finalNet = data.getInt("final_net"),
                        winningNumber = data.optString("winning_number", ""),
                        voucherCount = data.getInt("voucher_count")
                    )
                }
            }
            // Reached after a non-200 status or a false success flag, so the connection is closed
            // on those paths as well.
            connection.disconnect()
        } catch (e: Exception) {
            Log.e("SummaryActivity", "Error fetching summary: ${e.message}", e)
        }
        null
    }
}
