/*
 * Customer record holding an id, a name and a commission value.
 */
package com.synerel.two_d_online.ledger

data class Customer(
    val id: String,
    val name: String,
    val commission: Float
)
