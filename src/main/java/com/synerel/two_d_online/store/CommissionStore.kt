package com.synerel.two_d_online.store

import com.synerel.two_d_online.ledger.AppState
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds agent submissions per agent (commission).
 * Data is persisted to SharedPreferences.
 */
object CommissionStore {

    private const val PREFS_NAME = "commission_store"
    private const val KEY_SUBMISSIONS = "submissions"

    data class Submission(
        val date: String,
        val timeOfDay: String,
        val items: List<Pair<String, Int>>,
        val total: Int,
        val timestamp: String = ""
    )

    private val submissions = ConcurrentHashMap<String, MutableList<Submission>>()
    private var loaded = false

    fun addSubmission(commissionId: String, items: List<Pair<String, Int>>, total: Int, date: String, timeOfDay: String) {
        ensureLoaded()
        // Duplicate numbers in one submission are summed into one item in first-seen order, e.g.
        // [("12",100),("34",50),("12",200)] becomes [("12",300),("34",50)].
        val merged = mergeByNumber(items)
        // The stored total is recomputed from the merged items; the caller's total argument is
        // ignored.
        val amountTotal = merged.sumOf { it.second }
        // Get current timestamp in HH:mm:ss format (24-hour)
        val timestamp = try {
            java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"))
        } catch (_: Throwable) {
            ""
        }
        val list = submissions.getOrPut(commissionId) { mutableListOf() }
        list.add(Submission(date = date, timeOfDay = timeOfDay, items = merged, total = amountTotal, timestamp = timestamp))
        save()
    }

    fun getSubmissions(commissionId: String): List<Submission> {
        ensureLoaded()
        // A copy is returned so callers can't alter the stored list, and indexes taken from it
        // stay valid for deleteSubmission and the update methods until the list changes.
        return submissions[commissionId]?.toList() ?: emptyList()
    }

    /** All submissions across every agent (commission). */
    fun getAllSubmissions(): List<Submission> {
        ensureLoaded()
        // Entries are grouped by commission, but the order of commissions follows the hash map,
        // not insertion.
        return submissions.values.flatten()
    }

    /** Total amount (sum of item amounts) for timeOfDay across ALL agents (commissions). */
    fun getTotalForTime(label: String): Int {
        ensureLoaded()
        return submissions.values.flatten().filter { it.timeOfDay == label }.sumOf { it.total }
    }

    /** Aggregated numbers (number -> total amount) for ALL agents (commissions) and time. Each number appears once with total amount. */
    fun getAggregatedAllCommissionsForTime(label: String): List<Pair<String, Int>> {
        ensureLoaded()
        val byNumber = LinkedHashMap<String, Int>()
        for (list in submissions.values) {
            for (submission in list) {
                if (submission.timeOfDay != label) continue
                for ((n, a) in submission.items) {
                    byNumber[n] = byNumber.getOrDefault(n, 0) + a
                }
            }
        }
        return byNumber.map { (n, total) -> n to total }
    }

    /** Aggregated by number (number -> total amount) for all submissions for this commission for the selected date and current time of day. */
    fun getAggregatedNumbers(commissionId: String): List<Pair<String, Int>> {
        ensureLoaded()
        // Without an application context there is no selected date or time, so the result is empty
        // rather than an error.
        val context = AppState.appContext ?: return emptyList()
        return getAggregatedNumbers(commissionId, SellerPrefs.getSelectedDate(context), SellerPrefs.getCurrentSalesTimeId(context))
    }

    /** Aggregated by number for this commission for the given date and time of day. */
    fun getAggregatedNumbers(commissionId: String, date: String, timeOfDay: String): List<Pair<String, Int>> {
        ensureLoaded()
        val list = submissions[commissionId] ?: return emptyList()
        val byNumber = LinkedHashMap<String, Int>()
        for (submission in list) {
            if (submission.date != date || submission.timeOfDay != timeOfDay) continue
            for ((n, a) in submission.items) {
                byNumber[n] = byNumber.getOrDefault(n, 0) + a
            }
        }
        return byNumber.map { (n, total) -> n to total }
    }

    /** Does nothing; data is kept in local storage only. */
    fun loadVouchersFromBackend(context: android.content.Context, commissionId: String, date: String, sessionId: Int) {
    }

    /** Delete all entries for a specific agent (commission). */
    fun deleteAllForCommission(commissionId: String) {
        ensureLoaded()
        submissions.remove(commissionId)
        save()
    }

    /** Clear all commission data from memory and SharedPreferences. */
    fun clearAll(context: android.content.Context) {
        submissions.clear()
        // The apply() write is asynchronous; the in-memory map is cleared right away.
        context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE).edit().clear().apply()
        // Marked loaded so a later call does not reload data from before the asynchronous clear
        // has finished.
        loaded = true
    }

    /** Delete a submission entry by commission and index. */
    fun deleteSubmission(commissionId: String, index: Int) {
        ensureLoaded()
        val list = submissions[commissionId] ?: return
        if (index >= 0 && index < list.size) {
            list.removeAt(index)
            save()
        }
    }

    /** Update a single number+amount within a submission entry. */
    fun updateSubmissionItem(commissionId: String, index: Int, oldNumber: String, newNumber: String, newAmount: Int) {
        ensureLoaded()
        val list = submissions[commissionId] ?: return
        if (index >= 0 && index < list.size) {
            val submission = list[index]
            val byNumber = LinkedHashMap<String, Int>()
            for ((n, a) in submission.items) {
                if (n != oldNumber) byNumber[n] = byNumber.getOrDefault(n, 0) + a
            }
            // When newNumber is already in the submission, its amount is added to the existing
            // one, not replaced. For example, changing "12" to "34" with amount 10 where "34"
            // already holds 50 gives "34" 60.
            byNumber[newNumber] = byNumber.getOrDefault(newNumber, 0) + newAmount
            val newItems = byNumber.map { (n, a) -> n to a }
            val newTotal = newItems.sumOf { it.second }
            list[index] = submission.copy(items = newItems, total = newTotal)
            save()
        }
    }

    /** Delete a specific number+amount from a submission entry. */
    fun deleteSubmissionItem(commissionId: String, index: Int, number: String) {
        ensureLoaded()
        val list = submissions[commissionId] ?: return
        if (index >= 0 && index < list.size) {
            val submission = list[index]
            val newItems = submission.items.filter { it.first != number }
            // A submission with no items left is removed entirely, so the indexes of later
            // submissions move down by one.
            if (newItems.isEmpty()) {
                deleteSubmission(commissionId, index)
            } else {
                val newTotal = newItems.sumOf { it.second }
                list[index] = submission.copy(items = newItems, total = newTotal)
                save()
            }
        }
    }

    /** Return all entries for a specific date and time across all commissions, aggregated by number. */
    fun getAllEntriesForDateAndTime(context: android.content.Context, date: String, timeId: String): List<Pair<String, Int>> {
        ensureLoaded()
        val allEntries = mutableListOf<Pair<String, Int>>()
        val matching = submissions.values.flatten().filter { it.date == date && it.timeOfDay == timeId }
        for (submission in matching) {
            for ((n, a) in submission.items) {
                allEntries.add(n to a)
            }
        }
        // Aggregate by number for display
        val byNumber = LinkedHashMap<String, Int>()
        for ((n, a) in allEntries) {
            byNumber[n] = byNumber.getOrDefault(n, 0) + a
        }
        // Numbers keep the order in which they first appear across the matching submissions.
        return byNumber.toList()
    }

    private fun mergeByNumber(items: List<Pair<String, Int>>): List<Pair<String, Int>> {
        val byNumber = LinkedHashMap<String, Int>()
        for ((n, a) in items) {
            byNumber[n] = byNumber.getOrDefault(n, 0) + a
        }
        return byNumber.map { (n, total) -> n to total }
    }

    private fun prefs(): android.content.SharedPreferences? =
        AppState.appContext?.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)

    /**
     * The flag is set before loading, so a failed load is never retried; a use while
     * AppState.appContext is null leaves it unset, so the stored data loads once the context is
     * there, before any save can overwrite it.
     */
    private fun ensureLoaded() {
        if (loaded) return
        loaded = prefs() != null
        loadFromSharedPrefs()
    }

    private fun loadFromSharedPrefs() {
        val p = prefs() ?: return
        try {
            // A missing key loads as an empty object, so the first run starts with no commissions.
            val json = p.getString(KEY_SUBMISSIONS, "{}") ?: "{}"
            val root = JSONObject(json)
            submissions.clear()
            val keys = root.keys()
            while (keys.hasNext()) {
                val commissionId = keys.next()
                val arr = root.getJSONArray(commissionId)
                val list = mutableListOf<Submission>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val date = obj.getString("date")
                    // Entries written under the older "tod" key still load; save() always writes
                    // "timeOfDay", so one save rewrites them in the new form.
                    val timeOfDay = if (obj.has("timeOfDay")) obj.getString("timeOfDay") else obj.getString("tod")
                    val total = obj.getInt("total")
                    val timestamp = if (obj.has("timestamp")) obj.getString("timestamp") else ""
                    val itemsArr = obj.getJSONArray("items")
                    val items = mutableListOf<Pair<String, Int>>()
                    for (j in 0 until itemsArr.length()) {
                        val itemObj = itemsArr.getJSONObject(j)
                        items.add(itemObj.getString("n") to itemObj.getInt("a"))
                    }
                    list.add(Submission(date, timeOfDay, items, total, timestamp))
                }
                submissions[commissionId] = list
            }
        } catch (_: Throwable) { }
    }

    private fun save() {
        val p = prefs() ?: return
        try {
            val root = JSONObject()
            for ((commissionId, list) in submissions) {
                val arr = JSONArray()
                for (submission in list) {
                    val obj = JSONObject().apply {
                        put("date", submission.date)
                        put("timeOfDay", submission.timeOfDay)
                        put("total", submission.total)
                        // A timestamp is written only when present, matching the fallback to an
                        // empty string on load.
                        if (submission.timestamp.isNotEmpty()) {
                            put("timestamp", submission.timestamp)
                        }
                        val itemsArr = JSONArray()
                        for ((n, a) in submission.items) {
                            itemsArr.put(JSONObject().apply { put("n", n); put("a", a) })
                        }
                        put("items", itemsArr)
                    }
                    arr.put(obj)
                }
                root.put(commissionId, arr)
            }
            // The whole map is rewritten on every change; apply() commits to disk asynchronously.
            p.edit().putString(KEY_SUBMISSIONS, root.toString()).apply()
            // Listeners are notified only after the new data has been handed to SharedPreferences.
            if (AppState.appContext != null) AppState().notifyDataChanged()
        } catch (_: Throwable) { }
    }
}
