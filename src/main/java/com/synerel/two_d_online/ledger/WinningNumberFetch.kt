/*
 * Returns the stored winning number for a date and sales time, or an empty string if the lookup
 * throws any Exception.
 */
package com.synerel.two_d_online.ledger

import android.content.Context
import com.synerel.two_d_online.store.WinningNumberStore

fun fetchWinningNumber(context: Context, selectedDate: String, salesTimeId: String): String {
    return try {
        WinningNumberStore.getWinningNumber(context, selectedDate, salesTimeId)
    } catch (e: Exception) {
        ""
    }
}
