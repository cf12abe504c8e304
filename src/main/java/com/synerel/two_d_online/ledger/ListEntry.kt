/*
 * One submission row with customer, date, time, total and its number-amount items.
 */
package com.synerel.two_d_online.ledger

data class ListEntry(
    val customerId: String,
    val customerName: String,
    val date: String,
    val time: String,
    val totalAmount: Int,
    val items: List<Pair<String, Int>>
)
