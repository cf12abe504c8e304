/*
 * Groups the per-day account rows with overall sales and commission totals.
 */
package com.synerel.two_d_online

data class MyAccountResponse(
    val rows: List<MyAccountDay>,
    val totalSales: Int,
    val totalCommission: Int
)
