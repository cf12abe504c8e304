/*
 * Loads a range summary by forwarding to fetchRangeSummary with its fourth argument fixed to
 * false.
 */
package com.synerel.two_d_online

internal suspend fun loadRangeSummary(context: android.content.Context, startDate: String, endDate: String, userId: Int, subUserId: Int): RangeSummaryResponse? = fetchRangeSummary(context, startDate, endDate, false, userId, subUserId)
