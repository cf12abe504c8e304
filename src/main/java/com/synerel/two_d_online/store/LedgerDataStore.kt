/*
 * Sums, for one date and session, the amount recorded against each number across all subusers,
 * using blocking HTTP GET calls, so it has to run off the Android main thread.
 * fetchAggregatedNumbers first fills CommissionActivity.staticCommissionList from
 * get_sub_users.php when that list is empty. It then calls get_combined_numbers.php once per
 * commission with a numeric id and merges the maps. Only a run with no exception is stored in the
 * in-memory cache. The cache is emptied only by clearCache, clearAllCache or clearCacheForDate, so
 * later backend changes are not seen until then. getWinningNumberForDateTime is a separate
 * uncached lookup.
 */
package com.synerel.two_d_online.store

import android.content.Context
import com.synerel.two_d_online.Backend
import com.synerel.two_d_online.CommissionActivity
import com.synerel.two_d_online.SubUser
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * LedgerDataStore - fetches subusers and combined numbers from PHP API endpoints
 */
object LedgerDataStore {

    /**
     * Endpoint file names and query strings are appended straight onto this value.
     */
    private val BASE_URL = Backend.url("https://ledger-backend.example/backend/")

    // Cache for aggregated numbers per date+session
    private val cache = ConcurrentHashMap<String, Map<String, Int>>()

    /**
     * Fetch all combined numbers from the backend for a specific date and session.
     * Loads subusers from the backend first if none are loaded yet.
     * @param context Android context
     * @param date Date
     * @param sessionId Session ID
     * @return Map of number -> total amount
     */
    fun fetchAggregatedNumbers(context: Context, date: String, sessionId: Int): Map<String, Int> {
        // Date D with session 3 gives the key "D_3". clearCacheForDate must build keys the same
        // way.
        val cacheKey = "${date}_$sessionId"

        // Check cache first
        cache[cacheKey]?.let { return it }

        val aggregated = mutableMapOf<String, Int>()

        // If any step throws, the partial sums gathered so far are still returned.
        try {
            // Load subusers from backend if not already loaded
            if (CommissionActivity.staticCommissionList.isEmpty()) {
                // Date and session only shape this request. Once the list is non-empty, it is
                // reused for every date and session.
                loadSubUsersFromBackend(context, date, sessionId)
            }

            // Fetch combined numbers from PHP backend for each subuser
            for (commission in CommissionActivity.staticCommissionList) {
                // Commissions whose id is not an integer are skipped.
                val subUserId = commission.commissionId.toIntOrNull() ?: continue

                // Merging example: subuser A returns {"12":100} and B returns {"12":50,"34":20},
                // giving {"12":150,"34":20}.
                val subUserNumbers = fetchSubUserNumbers(context, subUserId, date, sessionId)

                // Merge into aggregated map
                subUserNumbers.forEach { (number, amount) ->
                    aggregated[number] = (aggregated[number] ?: 0) + amount
                }
            }

            // Cache the result
            cache[cacheKey] = aggregated

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return aggregated
    }

    /**
     * Load subusers from the backend
     */
    private fun loadSubUsersFromBackend(context: Context, date: String, sessionId: Int) {
        try {
            val sharedPref = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            // A missing USER_ID reads as 0, so nothing is loaded. The list stays empty, and the
            // caller then caches an empty map for this date and session.
            val userId = sharedPref.getInt("USER_ID", 0)

            if (userId == 0) return

            var urlString = "${BASE_URL}get_sub_users.php?parent_user_id=$userId"
            // The session filter is added only for ids above 0, and the date filter only for a
            // non-empty date.
            if (sessionId > 0) {
                urlString += "&session_id=$sessionId"
            }
            if (date.isNotEmpty()) {
                urlString += "&date=$date"
            }

            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            // A non-200 reply or a status other than "success" returns quietly and leaves the list
            // unchanged.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }

                val jsonResponse = JSONObject(response)

                if (jsonResponse.has("status") && jsonResponse.getString("status") == "success") {
                    val dataArray = jsonResponse.getJSONArray("data")

                    val subUsers = mutableListOf<SubUser>()

                    for (i in 0 until dataArray.length()) {
                        val dataObject = dataArray.getJSONObject(i)

                        // Handle missing or null fields gracefully
                        val isActive = if (dataObject.has("is_active")) {
                            // Active only when is_active is exactly 1. An absent field counts as
                            // active.
                            dataObject.getInt("is_active") == 1
                        } else {
                            true
                        }

                        val totalSales = if (dataObject.has("total_sales")) {
                            dataObject.getDouble("total_sales")
                        } else {
                            0.0
                        }

                        val commissionAmount = if (dataObject.has("commission_amount")) {
                            dataObject.getDouble("commission_amount")
                        } else {
                            0.0
                        }

                        val netAmount = if (dataObject.has("net_amount")) {
                            dataObject.getDouble("net_amount")
                        } else {
                            0.0
                        }

                        val displayId = if (dataObject.has("display_id") && !dataObject.isNull("display_id")) {
                            dataObject.getInt("display_id")
                        } else {
                            // The fallback display id is the 1-based position in the response
                            // array.
                            i + 1
                        }

                        val password = if (dataObject.has("password") && !dataObject.isNull("password")) {
                            dataObject.getString("password")
                        } else {
                            ""
                        }

                        val compensation = if (dataObject.has("compensation") && !dataObject.isNull("compensation")) {
                            dataObject.getInt("compensation")
                        } else {
                            // When compensation is missing or null, 85 is used.
                            85
                        }

                        // id, parent_user_id, username and commission_rate are required. If any is
                        // missing, a JSONException aborts the whole load.
                        val subUser = SubUser(
                            id = dataObject.getInt("id"),
                            parentUserId = dataObject.getInt("parent_user_id"),
                            displayId = displayId,
                            username = dataObject.getString("username"),
                            password = password,
                            commissionRate = dataObject.getInt("commission_rate"),
                            compensation = compensation,
                            isActive = isActive,
                            totalSales = totalSales,
                            commissionAmount = commissionAmount,
                            netAmount = netAmount
                        )

                        subUsers.add(subUser)
                    }

                    // Update CommissionActivity's static list
                    CommissionActivity.initializeFromSubUsers(subUsers)
                }
            }

            connection.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
            throw e // a failed load reaches fetchAggregatedNumbers, which then caches nothing
        }
    }

    /**
     * Fetch combined numbers for a specific subuser
     */
    private fun fetchSubUserNumbers(
        context: Context,
        subUserId: Int,
        date: String,
        sessionId: Int
    ): Map<String, Int> {
        val numbers = mutableMapOf<String, Int>()

        try {
            var urlString = "${BASE_URL}get_combined_numbers.php?sub_user_id=$subUserId"
            if (sessionId > 0) {
                urlString += "&session_id=$sessionId"
            }
            if (date.isNotEmpty()) {
                urlString += "&date=$date"
            }

            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }

                val jsonResponse = JSONObject(response)

                if (jsonResponse.has("status") && jsonResponse.getString("status") == "success") {
                    val dataArray = jsonResponse.getJSONArray("data")

                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        val number = item.getString("number")
                        // A missing or non-numeric amount throws and fails the whole aggregation.
                        val amount = item.getInt("amount")

                        // Handle duplicate numbers by summing amounts
                        val currentAmount = numbers[number] ?: 0
                        numbers[number] = currentAmount + amount
                    }
                }
            }

            connection.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
            throw e // a failed load reaches fetchAggregatedNumbers, which then caches nothing
        }

        return numbers
    }

    /**
     * Winning number of a date and session from the backend; "" when there is none or it can't be read.
     */
    fun getWinningNumberForDateTime(context: Context, date: String, timeId: String): String {
        return try {
            // The session arrives as a string here. No response code is checked: for error
            // statuses inputStream throws, and the catch returns "".
            val connection = URL("${BASE_URL}get_winning_number.php?date=$date&session_id=$timeId").openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()
            // A reply without "number" also yields "".
            JSONObject(response).optString("number", "")
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Clear cache
     */
    fun clearCache() {
        // Does the same as clearAllCache.
        cache.clear()
    }

    /**
     * Clear specific cache entry
     */
    fun clearCacheForDate(date: String, sessionId: Int) {
        val cacheKey = "${date}_$sessionId"
        // Removes only one date and session entry, so other cached totals survive.
        cache.remove(cacheKey)
    }

    /**
     * Clear all cache
     */
    fun clearAllCache() {
        cache.clear()
    }
}
