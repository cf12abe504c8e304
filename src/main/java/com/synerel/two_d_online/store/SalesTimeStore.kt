/*
 * Keeps every sales time as one JSON array string in private SharedPreferences. saveSalesTimes
 * writes each entry's id, name, commission and multiplier, and getSalesTimes reads them back in
 * the same order, so both methods must use the same four keys.
 */
package com.synerel.two_d_online.store

import android.content.Context
import com.synerel.two_d_online.SalesTime
import org.json.JSONArray
import org.json.JSONObject

/** The sales times with their commission % and multiplier, kept on the device. */
object SalesTimeStore {

    private const val PREFS_NAME = "sales_time_store"
    private const val KEY_SALES_TIMES = "sales_times"

    fun getSalesTimes(context: Context): List<SalesTime> {
        // When the key is absent it reads as "[]", so before the first save the result is an empty
        // list.
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_SALES_TIMES, "[]") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                SalesTime(obj.getString("id"), obj.getString("name"), obj.getDouble("commission"), obj.getInt("multiplier"))
            }
        } catch (_: Exception) {
            // Any parse failure, such as a wrong type in a single entry, discards the whole list
            // instead of only the bad entry.
            emptyList()
        }
    }

    fun saveSalesTimes(context: Context, salesTimes: List<SalesTime>) {
        val arr = JSONArray()
        salesTimes.forEach {
            arr.put(JSONObject().put("id", it.id).put("name", it.name).put("commission", it.commission).put("multiplier", it.multiplier))
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_SALES_TIMES, arr.toString()).apply()
    }
}
