/*
 * Holds the day rows, total profit and bounds of one date range.
 */
package com.synerel.two_d_online

data class RangeSummaryResponse(
    val rows: List<RangeDayRow>,
    val totalProfit: Int,
    val rangeStart: String,
    val rangeEnd: String
)
