/*
 * One day's sessions with their results and that day's profit figure.
 */
package com.synerel.two_d_online

data class RangeDayRow(
    val day: String,
    val date: String,
    val sessions: List<RangeSession>,
    val dayProfit: Int
)
