/*
 * Immutable record pairing a number string and an amount under one voucherId.
 */
package com.synerel.two_d_online

data class VoucherItem(
    val id: Int,
    val voucherId: Int,
    val number: String,
    val amount: Int
)
