/*
 * Collects typed number and amount pairs from a keypad into a list with a running total, shows the
 * list in a scrolling card, and hands it to onCommitSubmission on submit. Every piece of screen
 * state lives in a remembered MutableState, and the holders themselves are passed to
 * KeypadActionHandler, KeypadKeywordSelected and the other keypad helpers, so those helpers and
 * this composable read and write the same values. Digit presses go into one of three text buffers,
 * chosen by activeField. The closed-number dialog gets its items and flags from state that
 * KeypadActionHandler also receives, along with checkClosedNumbers. The submit button and the
 * close button both empty the list and set the total to zero.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Entry screen with the list of typed entries, a total and a keypad.
 * Closed numbers reported by [checkClosedNumbers] are shown in a dialog.
 */
@Composable
fun KeypadScreen(
    subUserName: String = "",
    onClose: () -> Unit,
    onCommitSubmission: (entries: List<Pair<String, Int>>, total: Int) -> Unit = { _, _ -> },
    checkClosedNumbers: ((List<Pair<String, Int>>, Boolean, (List<Pair<String, Int>>, List<Pair<String, Int>>, Boolean) -> Unit) -> Unit)? = null,
    copyToClipboard: ((String) -> Unit)? = null
) {
    // Date display
    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    // A new formatter and date string are made on every recomposition from the device clock.
    // Locale.US keeps the digits ASCII, so a day prints as, for example, 2024-03-07 in the top
    // bar.
    val date = sdf.format(Date())

    // State
    val numberInputState = remember { mutableStateOf("") }
    // Each state is kept as a holder plus a delegated var. The holder is what gets passed to the
    // keypad helpers, and the var is only for reads and writes inside this function.
    var numberInput by numberInputState
    // Holds the forward amount.
    val amountDigitsState = remember { mutableStateOf("") } // forward amount
    // The amount field is built from amountDigits followed, when present, by the reverse part. See
    // amountText below.
    var amountDigits by amountDigitsState
    // This buffer receives digits only while editingReverse is true. Otherwise digits go to
    // amountDigits.
    val reverseAmountDigitsState = remember { mutableStateOf("") } // reverse amount when editing reverse token
    var reverseAmountDigits by reverseAmountDigitsState

    // Display entries: keep as composable state so UI recomposes when entries added
    val displayEntries = remember { mutableStateListOf<UiEntry>() }

    // The total is shared through its holder with EntryListContent, SubmitEntriesAction and
    // KeypadActionHandler. Every add or clear in this function updates it together with
    // displayEntries, so the two stay in step.
    val totalAmountState = remember { mutableStateOf(0) }
    var totalAmount by totalAmountState
    val showKeywordsState = remember { mutableStateOf(false) }
    var showKeywords by showKeywordsState
    // A null value means no keyword has been chosen. Digits typed in Keyword mode start from an
    // empty string in that case.
    val selectedKeywordState = remember { mutableStateOf<String?>(null) }
    var selectedKeyword by selectedKeywordState
    // active field: which part of input the keypad will edit
    val activeFieldState = remember { mutableStateOf(ActiveField.Number) }
    // Starts on Number, so the first digits pressed on a fresh screen build the number.
    var activeField by activeFieldState
    // whether the current entry is a reverse (R) entry
    val isReverseState = remember { mutableStateOf(false) }
    var isReverse by isReverseState
    val editingReverseState = remember { mutableStateOf(false) }
    var editingReverse by editingReverseState
    // track whether the current reverse amount token used '/'
    val amountUseSlashState = remember { mutableStateOf(false) }
    // Chooses the separator shown between the forward and reverse amounts, a slash when true and R
    // when false.
    var amountUseSlash by amountUseSlashState
    // flag to indicate the next keypad digit starts a fresh amount (should clear existing amountDigits)
    val newAmountExpectedState = remember { mutableStateOf(true) }
    // Starts true, so the first amount digit typed wipes any leftover forward amount. The flag
    // then goes false and later digits append.
    var newAmountExpected by newAmountExpectedState

    // Closed-dialog state (shared for both closed checks)
    val showClosedDialogState = remember { mutableStateOf(false) }
    // The dialog shows when this is set. Every button and the dismiss request only set it back to
    // false, and the item lists keep their values until they are replaced.
    var showClosedDialog by showClosedDialogState
    val closedDialogItemsState = remember { mutableStateOf(listOf<Pair<String,Int>>()) }
    // Each pair is shown as "number = amount", one row per pair.
    var closedDialogItems by closedDialogItemsState
    // For R mode: keep the non-closed reverse-expanded entries so they can be added separately
    val nonClosedDialogItemsState = remember { mutableStateOf(listOf<Pair<String,Int>>()) }
    // These are added to the list only through the confirm button below, and only when
    // isReverseForDialog is set.
    var nonClosedDialogItems by nonClosedDialogItemsState
    val isReverseForDialogState = remember { mutableStateOf(false) }
    // Selects the dialog's button layout. True, together with a non-empty nonClosedDialogItems,
    // gives the cancel-and-add pair; any other combination gives copy plus close.
    var isReverseForDialog by isReverseForDialogState

    // Show closed numbers dialog when needed (shared)
    if (showClosedDialog) {
        AlertDialog(
            onDismissRequest = { showClosedDialog = false },
            title = { Text("ပိတ်ထားသော နံပါတ်(များ)") },
            text = {
                Column {
                    closedDialogItems.forEach { (num, amt) ->
                        val displayText = "$num = $amt"
                        Text(displayText, modifier = Modifier.padding(vertical = 4.dp), fontSize = 16.sp)
                    }
                }
            },
            confirmButton = {
                    // If reverse flow has non-closed entries, show Cancel + Confirm (confirm adds the non-closed items)
                    if (isReverseForDialog && nonClosedDialogItems.isNotEmpty()) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { showClosedDialog = false }, colors = ButtonDefaults.buttonColors(containerColor = Color.Gray)) { Text("ပယ်ဖျက်") }
                            Button(onClick = {
                                showClosedDialog = false
                                nonClosedDialogItems.forEach { (num, amt) ->
                                    displayEntries.add(UiEntry(num, amt, System.nanoTime() xor num.hashCode().toLong() xor amt.toLong()))
                                    totalAmount += amt
                                }
                            }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))) { Text("ထည့်မှာ") }
                        }
                    } else {
                        // Copying joins the closed pairs one per line, so (12, 100) and (34, 200)
                        // become "12 = 100\n34 = 200". Nothing happens when copyToClipboard is
                        // null, but the dialog still closes.
                        Button(onClick = {
                            showClosedDialog = false
                            copyToClipboard?.invoke(closedDialogItems.joinToString("\n") { "${it.first} = ${it.second}" })
                        }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1976D2))) { Text("ကူးမယ်") }
                    }
            },
                dismissButton = { if (!isReverseForDialog || nonClosedDialogItems.isEmpty()) TextButton(onClick = { showClosedDialog = false }) { Text("ပိတ်") } }
        )
    }

    // The content column stacks three parts: the entry card, which takes all leftover height
    // through weight(1f), then the total and submit row, then the keypad.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column(verticalArrangement = Arrangement.Center) {
                        Text(subUserName, style = MaterialTheme.typography.titleMedium)
                        Text(date, style = MaterialTheme.typography.bodySmall)
                    }
                },
                actions = {
                    IconButton(onClick = { onClose() }) { Icon(Icons.Filled.Settings, contentDescription = "complete") }
                    IconButton(onClick = {
                        if (displayEntries.isEmpty()) {
                            onClose()
                        } else {
                            // unsaved entries are discarded when leaving
                            displayEntries.clear()
                            totalAmount = 0
                            onClose()
                        }
                    }) { Icon(Icons.Filled.Close, contentDescription = "close") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFFF0F0F0))
            )
        },
        content = { padding ->
            Column(modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color(0xFFF0F0F0))
            ) {
                    // Header card
                    Column(modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(8.dp)
                        .background(Color.White, shape = RoundedCornerShape(8.dp))
                        .border(1.dp, Color.LightGray, shape = RoundedCornerShape(8.dp))
                    ) {
                        // Header weights 0.6, 1.4 and 1.0 out of 3.0 split the width into about
                        // 20%, 47% and 33% for the three column titles.
                        Row(modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFF1A237E))
                            .padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("\u1005\u1025\u103a", modifier = Modifier.weight(0.6f), color = Color.White)
                            Text("ဂဏန်း", modifier = Modifier.weight(1.4f), color = Color.White, textAlign = TextAlign.Center)
                            Text("ပမာဏ", modifier = Modifier.weight(1.0f), color = Color.White, textAlign = TextAlign.End)
                        }

                        // The list state is remembered here, so the scroll position survives
                        // recompositions while entries are shown.
                        val listState = rememberLazyListState()
                        // When empty, show placeholder and avoid auto-scrolling
                        if (displayEntries.isEmpty()) {
                            Box(modifier = Modifier.fillMaxSize()) {
                                Text("\u1005\u102c\u101b\u1004\u103a\u1038\u1011\u100a\u1037\u103a\u101b\u1014\u103a...", modifier = Modifier.align(Alignment.TopStart).padding(8.dp), color = Color.Gray)
                            }
                        } else {
                            // Ensure the latest item is visible whenever new entries are added
                            LaunchedEffect(displayEntries.size) {
                                // The effect restarts whenever the entry count changes, including
                                // after removals, and scrolls to the last index. With 3 entries it
                                // animates to index 2.
                                if (displayEntries.isNotEmpty()) listState.animateScrollToItem(displayEntries.size - 1)
                            }

                            // The rows come from EntryListContent, which gets the live entry list
                            // and the total holder.
                            LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 4.dp), state = listState, content = EntryListContent(displayEntries, totalAmountState))
                        }
                    }

                    // Bottom action row: show keywords button, total + submit
                    Row(modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF1A237E))
                        .padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // One button switches the keyword panel on and off. The icon shows the
                            // keyboard while keywords are open and the menu icon while they are
                            // closed.
                            IconButton(onClick = { showKeywords = !showKeywords }) { Icon(if (showKeywords) Icons.Filled.Keyboard else Icons.Filled.Menu, contentDescription = "Keywords") }
                            // The total text reads totalAmount directly, so every += or reset
                            // above redraws it.
                            Text("စုစုပေါင်း = $totalAmount", modifier = Modifier.padding(start = 4.dp), color = Color.White)
                        }
                        // The button is also disabled when the list is empty, and the early return
                        // covers the same case inside the handler.
                        Button(onClick = {
                            if (displayEntries.isEmpty()) return@Button
                            // Commit all entries with the total through the commit callback
                            try {
                                // The entries are mapped to number/amount pairs and committed with
                                // the current total. The list and total are cleared only when this
                                // call did not throw, so a failed commit keeps the typed entries.
                                SubmitEntriesAction(displayEntries, onCommitSubmission, totalAmountState)()
                                // After committing, clear displayed entries and reset total
                                displayEntries.clear()
                                // The reset happens after the list is cleared, so the shown total
                                // and the now-empty list agree once the commit returns.
                                totalAmount = 0
                            } catch (e: Exception) {}
                        }, enabled = displayEntries.isNotEmpty(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF7C4DFF))) { Text("စာရင်းသွင်းရန်") }
                    }

                    // Keypad (the Keypad composable handles displays and passes entered values)
                    Keypad(
                        onDigit = { d ->
                            when (activeField) {
                                // In Keyword mode digits append to the keyword text, so a null
                                // keyword followed by 5 becomes "5".
                                ActiveField.Keyword -> selectedKeyword = (selectedKeyword ?: "") + d.toString()
                                // Number digits always append and are never cleared here. The
                                // helpers that receive numberInputState decide when the number
                                // resets.
                                ActiveField.Number -> numberInput += d.toString()
                                ActiveField.Amount -> {
                                    if (newAmountExpected) {
                                        // clear existing digits before starting new amount for this R token
                                        amountDigits = ""
                                        newAmountExpected = false
                                    }
                                    // Reverse editing sends the digit to the reverse buffer and
                                    // leaves the forward amount unchanged.
                                    if (editingReverse) {
                                        reverseAmountDigits += d.toString()
                                    } else {
                                        amountDigits += d.toString()
                                    }
                                }
                            }
                        },
                        onAction = KeypadActionHandler(
                            checkClosedNumbers, activeFieldState, numberInputState, editingReverseState,
                            reverseAmountDigitsState, amountDigitsState, isReverseState, selectedKeywordState,
                            amountUseSlashState, newAmountExpectedState, closedDialogItemsState,
                            nonClosedDialogItemsState, isReverseForDialogState, showClosedDialogState,
                            displayEntries, totalAmountState
                        ),
                        showKeywords = showKeywords,
                        onToggleKeywords = KeypadToggleKeywords(showKeywordsState),
                        onKeywordSelected = KeypadKeywordSelected(
                            selectedKeywordState, isReverseState, numberInputState, activeFieldState, amountDigitsState,
                            reverseAmountDigitsState, editingReverseState, amountUseSlashState, newAmountExpectedState
                        ),
                        onCollapseKeywords = KeypadHideKeywords(showKeywordsState),
                        numberText = numberInput,
                        amountText = buildString {
                            // The forward amount always comes first. The reverse part follows only
                            // when it already has digits, or when reverse editing is under way in
                            // slash mode. Because && binds tighter than ||, forward "100" with
                            // reverse "50" shows "100R50", or "100/50" in slash mode, and
                            // slash-mode reverse editing with no reverse digits yet shows "100/".
                            append(amountDigits)
                            // the reverse part follows an R or slash marker
                            if (reverseAmountDigits.isNotEmpty() || editingReverse && amountUseSlash) {
                                append(if (amountUseSlash) "/" else "R")
                                append(reverseAmountDigits)
                            }
                        },
                        selectedKeyword = selectedKeyword,
                        activeField = activeField,
                        onSelectField = KeypadActiveFieldSelected(activeFieldState),
                        isReverse = isReverse)
            }
        }
    )
}
