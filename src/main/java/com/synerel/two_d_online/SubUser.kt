/*
 * Holds a sub user under a parent user, with commission settings and sales totals; only isActive
 * is mutable.
 */
package com.synerel.two_d_online

data class SubUser(
    val id: Int,
    val parentUserId: Int,
    val displayId: Int,
    val username: String,
    val password: String = "",
    val commissionRate: Int = 0,
    val compensation: Int = 85,
    var isActive: Boolean = true,
    val totalSales: Double = 0.0,
    val commissionAmount: Double = 0.0,
    val netAmount: Double = 0.0
)
