/*
 * Two small Compose pieces: a bold 18sp title and the filled date-range icon that SummaryFilters
 * places beside its date text.
 */
package com.synerel.two_d_online

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun MyAccountTitle() {
    Text("ကိုယ်ပိုင်စာရင်း", fontWeight = FontWeight.Bold, fontSize = 18.sp)
}

/**
 * Its content description "Date" is what accessibility services read.
 */
@Composable
internal fun DateIcon() {
    Icon(Icons.Filled.DateRange, contentDescription = "Date")
}
