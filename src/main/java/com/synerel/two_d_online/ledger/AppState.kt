/*
 * Holds app-wide ledger state for Compose UI and reads everything live from preference and store
 * singletons through one static application context. Any member that needs a context throws until
 * appContext is assigned. Settings and today's aggregated numbers are keyed by the current
 * sales-time id from SellerPrefs, so changing that selection changes what later reads return.
 * Nothing is cached, and notifyDataChanged bumps refreshKey so composables that read it recompose
 * and fetch again.
 */
package com.synerel.two_d_online.ledger

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.synerel.two_d_online.CommissionActivity
import com.synerel.two_d_online.store.CommissionStore
import com.synerel.two_d_online.store.LedgerDataStore
import com.synerel.two_d_online.store.SalesTimeStore
import com.synerel.two_d_online.store.SellerPrefs
import org.json.JSONException

class AppState {

    // Static application context
    companion object {
        /**
         * Null until assigned, and every member that calls requireCtx depends on it being set
         * first.
         */
        @JvmStatic
        var appContext: Context? = null
    }

    // Compose recomposition trigger for UI refresh
    var refreshKey: Int by mutableStateOf(0)
        /**
         * Only notifyDataChanged changes the value.
         */
        private set

    fun notifyDataChanged() {
        // Each call produces a new value, so any composable reading refreshKey recomposes even
        // when the stored data did not change.
        refreshKey++
    }

    // Nested classes for settings and results
    inner class WinningNumber {
        /**
         * Both results come from SellerPrefs using the shared context and are declared to throw
         * JSONException for Java callers.
         */
        @Throws(JSONException::class)
        fun getMorning(): String = SellerPrefs.getMorningResult(requireCtx())
        @Throws(JSONException::class)
        fun getEvening(): String = SellerPrefs.getEveningResult(requireCtx())
    }

    inner class Settings {
        val commissionRate: Int
            get() {
                val times = SalesTimeStore.getSalesTimes(requireCtx())
                val saleTime = times.find { it.id == currentTime }
                // Falls back to 10 when no sales time has an id equal to currentTime or its
                // commission is null; the getter below uses the same lookup with 80f as its
                // fallback.
                return saleTime?.commission?.toInt() ?: 10
            }
        val compensationRate: Float
            get() {
                val times = SalesTimeStore.getSalesTimes(requireCtx())
                val saleTime = times.find { it.id == currentTime }
                return saleTime?.multiplier?.toFloat() ?: 80f
            }
    }

    inner class Storage {
        fun loadBreakAmount(): Int = 0
        fun saveBreakAmount(value: Int) {}
    }

    val winningNumber = WinningNumber()
    val settings = Settings()
    val storage = Storage()

    val brokers = listOf(Broker("A"), Broker("B"))

    fun assignToBroker(broker: Broker, data: List<Pair<String, Int>>) {}

    /**
     * Recomputed on every read, with one entry per submission, grouped by commission in
     * staticCommissionList order.
     */
    val allLists: List<ListEntry> get() {
        // Build ListEntry from CommissionActivity commissions and submissions
        val commissions = CommissionActivity.staticCommissionList
        val result = mutableListOf<ListEntry>()
        for (c in commissions) {
            val submissions = CommissionStore.getSubmissions(c.commissionId)
            for (s in submissions) {
                // Sums the item amounts, so [("12",100),("34",50)] gives 150 and an empty item
                // list gives 0.
                val total = s.items.sumOf { it.second }
                result.add(
                    ListEntry(
                        customerId = c.commissionId,
                        customerName = c.name,
                        date = s.date,
                        time = s.timeOfDay,
                        totalAmount = total,
                        items = s.items
                    )
                )
            }
        }
        return result
    }

    /**
     * Each customer gets commission 0f, whatever the source commission entry holds.
     */
    fun getCustomers(): List<Customer> {
        return CommissionActivity.staticCommissionList.map { c ->
            Customer(
                id = c.commissionId,
                name = c.name,
                commission = 0f
            )
        }
    }

    val currentDateString: String get() = SellerPrefs.getSelectedDate(requireCtx())

    val currentTime: String get() = SellerPrefs.getCurrentSalesTimeId(requireCtx())

    val aggregatedNumbersForToday: Map<String, Int> get() {
        val ctx = requireCtx()
        // Non-numeric ids become 0, so "3" gives 3 and "am" gives 0.
        val timeId = currentTime.toIntOrNull() ?: 0
        return LedgerDataStore.fetchAggregatedNumbers(ctx, currentDateString, timeId)
    }

    fun getSubmittedTotalsForToday(): Map<String, Int> = emptyMap()

    private fun requireCtx(): Context {
        return appContext ?: throw IllegalStateException("AppState.appContext not set")
    }
}
