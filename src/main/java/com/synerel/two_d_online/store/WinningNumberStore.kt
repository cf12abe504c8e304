package com.synerel.two_d_online.store

import android.content.Context

/** The backend's winning number of a date and sales time; "" when there is none yet. */
object WinningNumberStore {
    /**
     * Passes the date and sales time id straight to LedgerDataStore.
     */
    fun getWinningNumber(context: Context, date: String, salesTimeId: String): String =
        LedgerDataStore.getWinningNumberForDateTime(context, date, salesTimeId)
}
