/*
 * Keeps lists of debt entries per commission id in memory and mirrors the whole map as one JSON
 * string in shared preferences. Every public method except clearAll first calls ensureLoaded,
 * which parses the stored JSON at most once, and each change then rewrites the full map through
 * save. Both loading and saving need AppState.appContext. When it is null they are skipped and the
 * data lives only in memory. clearAll empties memory and preferences together.
 */
package com.synerel.two_d_online.store

import android.content.Context
import android.content.SharedPreferences
import com.synerel.two_d_online.ledger.AppState
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object DebtStore {

    data class DebtEntry(
        val date: String,
        val timeOfDay: String,
        val type: String,
        val amount: Int,
        val isCleared: Boolean = false
    )

    private val debts = ConcurrentHashMap<String, MutableList<DebtEntry>>()
    /**
     * Guards the one-time load. It is set before reading, so a missing context or a parse failure
     * is not retried by later calls.
     */
    private var loaded = false

    fun addDebt(commissionId: String, date: String, timeOfDay: String, type: String, amount: Int) {
        ensureLoaded()
        debts.getOrPut(commissionId) { mutableListOf() }.add(
            DebtEntry(date, timeOfDay, type, amount)
        )
        save()
    }

    fun getDebts(commissionId: String): List<DebtEntry> {
        ensureLoaded()
        // Returns a copy, so callers cannot change the stored list. An unknown id gives an empty
        // list.
        return debts[commissionId]?.toList() ?: emptyList()
    }

    fun clearDebt(commissionId: String, index: Int) {
        ensureLoaded()
        val list = debts[commissionId] ?: return
        // An out-of-range index is ignored and nothing is saved.
        if (index in list.indices) {
            list.removeAt(index)
            save()
        }
    }

    /**
     * Adds up the amounts of entries that are not cleared, by type. Types other than "payable" and
     * "receivable" are skipped. For example, payable 100, receivable 50 and payable 30 give (130,
     * 50).
     */
    fun getTotals(commissionId: String): Pair<Int, Int> {
        ensureLoaded()
        val list = debts[commissionId] ?: return Pair(0, 0)
        var payable = 0
        var receivable = 0
        list.forEach {
            if (!it.isCleared) {
                if (it.type == "payable") payable += it.amount
                else if (it.type == "receivable") receivable += it.amount
            }
        }
        return Pair(payable, receivable)
    }

    fun clearAll(context: Context) {
        debts.clear()
        context.getSharedPreferences("debt_store", Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
        // Marking the store loaded stops the next call from reading preferences back into the
        // just-emptied map.
        loaded = true
    }

    private fun prefs(): SharedPreferences? {
        val ctx = AppState.appContext ?: return null
        return ctx.getSharedPreferences("debt_store", Context.MODE_PRIVATE)
    }

    private fun ensureLoaded() {
        if (loaded) return
        loaded = true
        val p = prefs() ?: return
        // Any JSON error silently ends the load. Commissions already read before the error stay in
        // the map.
        runCatching {
            val raw = p.getString("debts", "{}") ?: "{}"
            val root = JSONObject(raw)
            debts.clear()
            root.keys().forEach { key ->
                val arr = root.getJSONArray(key)
                val list = mutableListOf<DebtEntry>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // isCleared may be absent and defaults to false. A missing date, timeOfDay,
                    // type or amount throws and ends the load.
                    list.add(
                        DebtEntry(
                            date = obj.getString("date"),
                            timeOfDay = obj.getString("timeOfDay"),
                            type = obj.getString("type"),
                            amount = obj.getInt("amount"),
                            isCleared = obj.optBoolean("isCleared", false)
                        )
                    )
                }
                debts[key] = list
            }
        }
    }

    private fun save() {
        val p = prefs() ?: return
        runCatching {
            val root = JSONObject()
            debts.forEach { (key, list) ->
                val arr = JSONArray()
                list.forEach { it ->
                    val obj = JSONObject().apply {
                        put("date", it.date)
                        put("timeOfDay", it.timeOfDay)
                        put("type", it.type)
                        put("amount", it.amount)
                        put("isCleared", it.isCleared)
                    }
                    arr.put(obj)
                }
                root.put(key, arr)
            }
            // The whole map is stored under the single "debts" key on every change. apply commits
            // to disk asynchronously.
            p.edit().putString("debts", root.toString()).apply()
        }
    }
}
