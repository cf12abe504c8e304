/*
 * Immutable keypad entry pairing a number label with an amount and id.
 */
package com.synerel.two_d_online.keypad

data class UiEntry(
    val numLabel: String,
    val amount: Int,
    val id: Long
)
