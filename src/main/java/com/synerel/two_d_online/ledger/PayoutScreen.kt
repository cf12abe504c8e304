/*
 * Three Compose screens show the ledger totals for the date and sales time id held in SellerPrefs:
 * a searchable, sortable payout list per number, a per-customer breakdown of one number, and an
 * estimate of the result if each number wins. PayoutScreen copies
 * AppState.aggregatedNumbersForToday on the IO dispatcher whenever the refresh key, date or time
 * changes. It then derives sorted, filtered and winner-first lists through chained remember
 * blocks, each keyed on the one before it. Navigation is left to the caller through the onBack,
 * onNumberClick and onEstimate callbacks. NumberDetailScreen rebuilds its rows from
 * AppState.allLists, and ProfitEstimatorScreen takes its commission and multiplier from the
 * matching SalesTimeStore entry.
 */
package com.synerel.two_d_online.ledger

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import com.synerel.two_d_online.store.LedgerDataStore
import com.synerel.two_d_online.store.SalesTimeStore
import com.synerel.two_d_online.store.SellerPrefs
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the amount per number for the selected date and sales time and hides zero amounts. The
 * user can search by number prefix and switch between amount-descending and number-ascending
 * order, and the winning number, if one is found, is pinned to the top and highlighted. Tapping a
 * row passes its number string to onNumberClick, and the calculator icon calls onEstimate.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PayoutScreen(
    appState: AppState,
    onBack: () -> Unit,
    onNumberClick: (String) -> Unit,
    onEstimate: () -> Unit
) {
    // True sorts by amount, largest first. False sorts by the number string, which compares
    // lexically, so "10" comes before "9" when numbers differ in length.
    var sortByAmount by remember { mutableStateOf(true) }
    // Prefix typed in the search field; blank means no number filter.
    var numberFilter by remember { mutableStateOf("") }
    val context = LocalContext.current
    // Date and sales time id are read from SellerPrefs on every recomposition rather than
    // remembered; they key the date formatting and the winning-number lookup below.
    val selectedDate = SellerPrefs.getSelectedDate(context)
    val currentSalesTimeId = SellerPrefs.getCurrentSalesTimeId(context)
    // Remembered without a key, so the session name is read once when the screen enters
    // composition, and a later change to SELECTED_SESSION_NAME shows only after the screen is
    // recreated. A missing value becomes an empty string, which leaves empty parentheses in the
    // header.
    val sharedPrefs = remember { context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE) }
    val sessionName = remember { sharedPrefs.getString("SELECTED_SESSION_NAME", "") ?: "" }
    
    // Converts the stored yyyy-MM-dd date to dd-MM-yyyy for display and is recomputed only when
    // selectedDate changes; if parsing throws or yields null, the stored string is shown
    // unchanged.
    val formattedDate = remember(selectedDate) {
        try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val outputFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            inputFormat.parse(selectedDate)?.let { outputFormat.format(it) } ?: selectedDate
        } catch (e: Exception) {
            selectedDate
        }
    }

    // Copy of the (number, amount) pairs loaded by the effect below. It starts empty, so the
    // derived lists and the footer show zero until loading finishes.
    var aggregatedData by remember { mutableStateOf(emptyList<Pair<String, Int>>()) }
    // Starts true so the first frame shows the spinner rather than an empty list.
    var isLoading by remember { mutableStateOf(true) }

    // Reload the aggregated totals whenever the refresh key, date or time changes
    LaunchedEffect(appState.refreshKey, appState.currentDateString, appState.currentTime) {
        isLoading = true
        // A time string that is not an integer falls back to 0 for the cache call.
        val selectedTimeInt = appState.currentTime.toIntOrNull() ?: 0
        // Runs on the effect's own coroutine before the IO switch, so it has returned before the
        // totals are read.
        LedgerDataStore.clearCacheForDate(appState.currentDateString, selectedTimeInt)
        // If a key changes during the read, the effect is cancelled and restarted, and withContext
        // does not hand back the cancelled result, so a stale list never overwrites a newer one.
        aggregatedData = withContext(Dispatchers.IO) {
            appState.aggregatedNumbersForToday.toList()
        }
        isLoading = false
    }

    // Equal amounts keep their incoming order because sortedByDescending is stable.
    val sortedItems = remember(aggregatedData, sortByAmount) {
        if (sortByAmount) {
            aggregatedData.sortedByDescending { it.second }
        } else {
            aggregatedData.sortedBy { it.first }
        }
    }

    // Zero and negative amounts are always dropped. With a search prefix, the rows are re-sorted
    // by amount whatever the switch says, so typing "1" keeps "12" and "19" but not "21", with the
    // biggest amount first.
    val filteredItems = remember(sortedItems, numberFilter) {
        if (numberFilter.isBlank()) {
            sortedItems.filter { it.second > 0 }
        } else {
            sortedItems
                .filter { it.first.startsWith(numberFilter) && it.second > 0 }
                .sortedByDescending { it.second }
        }
    }
    
    // Blank until the lookup returns. A blank value turns off pinning and highlighting.
    var winningNumber by remember { mutableStateOf("") }
    // Also keyed on refreshKey, so a refresh re-reads the winning number even when the date and
    // time id are unchanged.
    LaunchedEffect(selectedDate, currentSalesTimeId, appState.refreshKey) {
        winningNumber = withContext(Dispatchers.IO) {
            LedgerDataStore.getWinningNumberForDateTime(context, selectedDate, currentSalesTimeId)
        }
    }

    // When the winning number survives the filter, it moves to index 0 and the other rows keep
    // their order. For example, [("05",300),("12",200)] with winner "12" becomes
    // [("12",200),("05",300)]. A winner hidden by the search or by a zero amount leaves the list
    // as it is.
    val displayItems = remember(filteredItems, winningNumber) {
        if (winningNumber.isNotBlank()) {
            val winnerPair = filteredItems.find { it.first == winningNumber }
            if (winnerPair != null) {
                listOf(winnerPair) + filteredItems.filter { it.first != winningNumber }
            } else {
                filteredItems
            }
        } else {
            // With no winner, amount mode sorts by amount again, and number mode keeps the
            // filtered order.
            if (sortByAmount) {
                 filteredItems.sortedByDescending { it.second }
            } else {
                 filteredItems
            }
        }
    }

    // The sum covers only the filtered rows, so the footer and the shared text follow the search
    // prefix. Moving the winner to the top does not change the sum.
    val totalAmount = remember(filteredItems) {
        filteredItems.sumOf { it.second }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("တက်တာလစာ", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                },
                actions = {
                    Text(
                        "တန်ဖိုး: ",
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                    Switch(
                        checked = sortByAmount,
                        onCheckedChange = { 
                            sortByAmount = !sortByAmount
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = Color(0xFF00FF00)
                        )
                    )

                    IconButton(onClick = onEstimate) {
                        Icon(Icons.Default.Calculate, contentDescription = "Profit estimate", tint = Color.White)
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Button(onClick = {
                        val shareText = buildString {
                            // Adds one "number : amount" line per row in filteredItems order, not
                            // the winner-first display order, then the same total as the footer.
                            // For example, rows ("12",200) and ("05",300) give "12 : 200" and "05
                            // : 300" between the dashed lines, followed by "Total: 500".
                            append("Payout List\n")
                            append("----------------\n")
                            filteredItems.forEach {
                                append("${it.first} : ${it.second}\n")
                            }
                            append("----------------\n")
                            append("Total: $totalAmount")
                        }
                        val shareIntent = Intent(Intent.ACTION_SEND).apply {
                            // Sends plain text through ACTION_SEND wrapped in a chooser, so the
                            // user picks the target app on each share.
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, shareText)
                        }
                        context.startActivity(Intent.createChooser(shareIntent, "စာရင်းမျှဝေရန်"))
                    }) {
                        Text("မျှဝေမည်")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        },
        containerColor = Color(0xFFF5F6FA)
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Session and Date Display
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFDCDDE1))
                    .padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The date label gets weight 1 and the search field weight 0.5, so the field takes
                // one third of the row width.
                Text(
                    text = "နေ့စွဲ : $formattedDate ($sessionName)",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold
                )
                // Each keystroke updates numberFilter, which recomputes filteredItems and
                // everything derived from it.
                OutlinedTextField(
                    value = numberFilter,
                    onValueChange = { numberFilter = it },
                    label = { Text("ရှာရန်") },
                    modifier = Modifier.weight(0.5f),
                    singleLine = true
                )
            }

            // Header Row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // These equal weights match the two equal-weight cells in each list row, so each
                // header sits over its column.
                Text("ဂဏန်းများ", modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("ပမာဏ", modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }

            // List
            if (isLoading) {
                // While loading, the spinner takes the list's weighted space, so the footer stays
                // at the bottom.
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // The index drives the alternating shading, and the destructured Pair supplies
                    // the number and the amount.
                    itemsIndexed(displayItems) { index, (number, amount) ->
                        val isWinner = number == winningNumber
                        // The winner's yellow takes precedence over the stripe, so the pinned row
                        // at index 0 never gets the grey stripe.
                        val background = when {
                            isWinner -> Color(0xFFFFEB3B) // Highlight winner
                            index % 2 == 0 -> Color(0xFFF5F5F5)
                            else -> Color.White
                        }
                        // clickable comes before padding, so the whole padded row is the touch
                        // target.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(background)
                                .clickable { onNumberClick(number) }
                                .padding(vertical = 12.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(number, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, fontWeight = if (isWinner) FontWeight.ExtraBold else FontWeight.Normal)
                            Text(amount.toString(), modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                        }
                    }
                }
            }
            
            // Summary footer
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The count and the sum both come from filteredItems, so they match the shared
                // text and leave out rows hidden by the search.
                Text("အကွက်ရေ: ${filteredItems.size}", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.padding(start = 16.dp))
                Text("စုစုပေါင်း: $totalAmount", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.padding(end = 16.dp))
            }
        }
    }
}

/* === Detail Screen for a single number === */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NumberDetailScreen(appState: AppState, number: String, onBack: () -> Unit) {
    // Breaks one number down by customer list for the SellerPrefs date and sales time id. The rows
    // are recomputed from appState.allLists during composition, with no loading state and no IO
    // dispatch.
    val context = LocalContext.current
    val selectedDate = SellerPrefs.getSelectedDate(context) // "yyyy-MM-dd"
    val currentSalesTimeId = SellerPrefs.getCurrentSalesTimeId(context)
    val sharedPrefs = remember { context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE) }
    // As in PayoutScreen, the session name is read once per composition lifetime.
    val sessionName = remember { sharedPrefs.getString("SELECTED_SESSION_NAME", "") ?: "" }
    
    // Same yyyy-MM-dd to dd-MM-yyyy conversion as PayoutScreen, with the stored string as the
    // fallback.
    val formattedDate = remember(selectedDate) {
        try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val outputFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            inputFormat.parse(selectedDate)?.let { outputFormat.format(it) } ?: selectedDate
        } catch (e: Exception) {
            selectedDate
        }
    }

    // Build list of [Customer name, Amount] for this number on selected date AND session
    val entries = remember(appState.allLists, selectedDate, currentSalesTimeId, number) {
        // A list is used only if its date and time both equal the selected values exactly. Each
        // matching item with a positive amount adds its own row, so repeats are listed separately
        // rather than summed. For example, list A with ("12",100) and list B with ("12",50) and
        // ("12",20) give the rows A 100, B 50 and B 20.
        val res = mutableListOf<Pair<String, Int>>() // (name, amount)
        appState.allLists
            .filter { it.date == selectedDate && it.time == currentSalesTimeId }
            .forEach { list ->
                list.items
                    .filter { it.first == number && it.second > 0 }
                    .forEach { (_, amount) ->
                        res.add(list.customerName to amount)
                    }
            }
        res
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("ရှင်းလင်းချက်", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header with Session and Date
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFDCDDE1))
                    .padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("နေ့စွဲ : $formattedDate ($sessionName)", fontWeight = FontWeight.Bold)
                // The number being broken down sits at the right end of the header row.
                Text(number, fontSize = 20.sp, fontWeight = FontWeight.Bold) // Highlight the number
            }

            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text("အမည်", modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("ပမာဏ", modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }

            // List
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Rows follow list order, then item order within each list. When nothing matches,
                // only the headers show.
                itemsIndexed(entries) { index, (customerName, amount) ->
                    val background = if (index % 2 == 0) Color(0xFFF5F5F5) else Color.White
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(background)
                            .padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(customerName, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                        Text(amount.toString(), modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}

/**
 * For each number with a positive total, estimates the result if that number wins. The result is
 * the total of all amounts minus commission, less that number's amount times the sales time's
 * multiplier. The summary then adds up the positive and the negative results separately.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfitEstimatorScreen(appState: AppState, onBack: () -> Unit) {
    val context = LocalContext.current
    val selectedDate = SellerPrefs.getSelectedDate(context)
    val currentSalesTimeId = SellerPrefs.getCurrentSalesTimeId(context)
    
    // Sales times are loaded once per composition lifetime. The current one is looked up by id on
    // each recomposition.
    val salesTimes = remember { SalesTimeStore.getSalesTimes(context) }
    val currentSalesTime = salesTimes.find { it.id == currentSalesTimeId }
    // When no sales time has this id, 10.0 and 80 are used instead.
    val commissionPercentage = currentSalesTime?.commission ?: 10.0
    val multiplier = currentSalesTime?.multiplier ?: 80
    
    // Unlike in PayoutScreen, the totals are read during composition on the calling thread, and
    // only when the refresh key, date or time changes. Sorting by number first means that ties in
    // the later amount sort come out in number order.
    val totals = remember(appState.refreshKey, appState.currentDateString, appState.currentTime) {
        appState.aggregatedNumbersForToday.toList().sortedBy { it.first }
    }

    val totalNumbers = remember(totals) { totals.sumOf { it.second } }
    // The percentage is applied and then truncated by toInt. For example, a total of 1005 at 10.0
    // gives 100.5, stored as 100, which leaves an actualTotal of 905.
    val commission = remember(totalNumbers, commissionPercentage) { (totalNumbers * commissionPercentage / 100).toInt() }
    val actualTotal = remember(totalNumbers, commission) { totalNumbers - commission }

    // (number, amount, profit) rows, largest amount first
    val profitList = remember(totals, commissionPercentage, multiplier, actualTotal) {
        // For example, with an actualTotal of 900 and a multiplier of 80, a number with amount 20
        // gives 900 - 1600 = -700, and one with amount 5 gives 900 - 400 = 500. Rows with
        // non-positive amounts are dropped, so they appear neither in the list nor in the summary
        // sums.
        totals
            .filter { (_, amount) -> amount > 0 }
            .map { (number, amount) ->
                val profit = actualTotal - (amount * multiplier)
                Triple(number, amount, profit)
            }
            .sortedByDescending { it.second }
    }

    // Computed on every recomposition without remember. A result of exactly zero counts toward
    // neither sum, and totalLoss is always zero or negative.
    val totalProfit = profitList.filter { it.third > 0 }.sumOf { it.third }
    val totalLoss = profitList.filter { it.third < 0 }.sumOf { it.third } // This will be negative

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("အရှုံးအမြတ်ခန့်မှန်းရန်", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text("ဂဏန်းများ", modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("ပမာဏ", modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("\u1021\u101b\u103e\u102f\u1036\u1038/\u1021\u1019\u103c\u1010\u103a", modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }

            // List
            LazyColumn(modifier = Modifier.weight(1f)) {
                itemsIndexed(profitList) { index, item ->
                    val background = if (index % 2 == 0) Color(0xFFF5F5F5) else Color.White
                    // A result of exactly zero stays black.
                    val profitColor = when {
                        item.third > 0 -> Color(0xFF00C853) // Green
                        item.third < 0 -> Color(0xFFD32F2F) // Red
                        else -> Color.Black
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(background)
                            .padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(item.first, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                        Text(item.second.toString(), modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                        // The result is shown with its sign, so a loss carries a minus sign as
                        // well as the red colour.
                        Text(item.third.toString(), modifier = Modifier.weight(1f), textAlign = TextAlign.Center, color = profitColor, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // Summary
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The two sums sit in separately tinted rows under the list, outside the scrolling
                // area.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFFF176))
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("\u1021\u1019\u103c\u1010\u103a = $totalProfit", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFFCDD2))
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("\u1021\u101b\u103e\u102f\u1036\u1038 = $totalLoss", modifier = Modifier.weight(1f), color = Color(0xFFD32F2F), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
