/*
 * One saved voucher's figures and sub-user, as the voucher list shows them.
 */
package com.synerel.two_d_online

data class Voucher(
    val id: Int,
    val subUserId: Int,
    val parentUserId: Int,
    val voucherNo: Int,
    val totalAmount: Int,
    val createdAt: String,
    val itemCount: Int,
    val subUserName: String
)
