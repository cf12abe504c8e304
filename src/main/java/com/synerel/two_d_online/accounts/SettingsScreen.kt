/*
 * Lets the user edit the commission percent and multiplier of each sales time and save them. On
 * first composition it merges the backend's sales times with those in SalesTimeStore into a state
 * list of rows that hold the typed text. Editing replaces a row. Saving checks every row before
 * anything is written, then calls appState.notifyDataChanged.
 */
package com.synerel.two_d_online.accounts

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.synerel.two_d_online.SalesTime
import com.synerel.two_d_online.ledger.AppState
import com.synerel.two_d_online.loadSalesTimes
import com.synerel.two_d_online.store.SalesTimeStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Commission % and multiplier of each sales time (the backend's sessions), saved to SalesTimeStore;
 * a sales time not saved yet shows the defaults AppState falls back to (10 and 80).
 */
@Composable
fun SettingsScreen(appState: AppState, onClose: () -> Unit) {
    val context = LocalContext.current
    // Each row: the sales time, then its commission and multiplier as typed.
    val rows = remember { mutableStateListOf<Triple<SalesTime, String, String>>() }

    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) {
        val stored = SalesTimeStore.getSalesTimes(context)
        // The blocking network load runs on the IO dispatcher and returns an empty list on any
        // failure.
        val fetched = withContext(Dispatchers.IO) { loadSalesTimes(context) }
        // Backend times supply the ids and names, and stored times supply the figures. For
        // example, fetched ids "1" and "2" with a stored "1" at 15.0/90 give "1" at 15.0/90 under
        // the backend's name and "2" at 10.0/80. Stored ids the backend no longer returns are
        // dropped, and an empty fetch falls back to the stored list unchanged.
        val times = fetched.map { t -> stored.find { it.id == t.id }?.copy(name = t.name) ?: t.copy(commission = 10.0, multiplier = 80) }
            .ifEmpty { stored }
        // Cleared first so the list holds exactly the merged times.
        rows.clear()
        // The fields start from toString, so a commission of 10.0 shows as "10.0".
        times.forEach { rows.add(Triple(it, it.commission.toString(), it.multiplier.toString())) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("ရောင်းချိန် ဆက်တင်", fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Close") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Rows are walked by index so each field's callback can replace its own entry.
            rows.forEachIndexed { index, (time, commission, multiplier) ->
                Text(time.name, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = commission,
                        onValueChange = { rows[index] = Triple(time, it, multiplier) },
                        label = { Text("ကော်မရှင် %") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        modifier = Modifier.weight(1f)
                    )
                    OutlinedTextField(
                        value = multiplier,
                        onValueChange = { rows[index] = Triple(time, commission, it) },
                        label = { Text("အဆ") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            // Enabled only when rows exist, so an empty list is never saved.
            Button(
                onClick = {
                    val saved = rows.map { (time, commission, multiplier) ->
                        val rate = commission.trim().toDoubleOrNull()?.takeIf { it in 0.0..100.0 }
                        // Multiplier must be a whole number above zero: " 85 " passes after
                        // trimming, while "0" or "8.5" fail.
                        val times = multiplier.trim().toIntOrNull()?.takeIf { it > 0 }
                        if (rate == null || times == null) {
                            Toast.makeText(context, "အချက်အလက် မှန်ကန်စွာ ထည့်ပါ", Toast.LENGTH_SHORT).show()
                            // Leaves the click handler at the first bad row, so no row is saved
                            // and AppState is not notified.
                            return@Button
                        }
                        // copy keeps the id and name and changes only the two checked fields.
                        time.copy(commission = rate, multiplier = times)
                    }
                    SalesTimeStore.saveSalesTimes(context, saved)
                    appState.notifyDataChanged()
                    Toast.makeText(context, "သိမ်းဆည်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                },
                enabled = rows.isNotEmpty(),
                modifier = Modifier.fillMaxWidth()
            ) { Text("သိမ်းမည်") }
        }
    }
}
