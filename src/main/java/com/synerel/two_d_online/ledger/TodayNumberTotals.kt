package com.synerel.two_d_online.ledger

// Every number from "00" to "99", with today's aggregated amounts laid over the zero defaults.
fun buildTodayNumberTotals(appState: AppState): List<Pair<String, Int>> {
    // Keys are zero-padded, so 7 becomes "07", giving 100 entries that default to 0.
    val allNumbers = (0..99).associate { it.toString().padStart(2, '0') to 0 }
    val merged = allNumbers.toMutableMap()
    // Today's amounts overwrite the defaults. Keys outside "00".."99" are added after them rather
    // than dropped.
    appState.aggregatedNumbersForToday.forEach { (num, amt) ->
        merged[num] = amt
    }
    return merged.toList()
}
