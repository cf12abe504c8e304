package com.synerel.two_d_online.store

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Reads the date and sales time that MainActivity keeps in "UserPrefs". */
object SellerPrefs {

    private fun prefs(context: Context) = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)

    /**
     * When no date is saved, falls back to today's device date as yyyy-MM-dd.
     */
    fun getSelectedDate(context: Context): String =
        prefs(context).getString("SELECTED_DATE", null)
            ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * An unset session id reads as "0".
     */
    fun getCurrentSalesTimeId(context: Context): String =
        prefs(context).getInt("SELECTED_SESSION_ID", 0).toString()

    /** Winning number of the selected date for the first sales time (morning). */
    fun getMorningResult(context: Context): String = resultOf(context, 0)

    /** Winning number of the selected date for the second sales time (evening). */
    fun getEveningResult(context: Context): String = resultOf(context, 1)

    private fun resultOf(context: Context, index: Int): String {
        // With fewer than index + 1 saved sales times this returns "" and looks nothing up.
        val time = SalesTimeStore.getSalesTimes(context).getOrNull(index) ?: return ""
        return WinningNumberStore.getWinningNumber(context, getSelectedDate(context), time.id)
    }
}
