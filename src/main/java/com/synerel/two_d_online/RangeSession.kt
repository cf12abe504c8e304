/*
 * A session's profit or loss and winning number, keyed by an integer id.
 */
package com.synerel.two_d_online

data class RangeSession(
    val sessionId: Int,
    val sessionName: String,
    val profitLoss: Int,
    val winningNumber: String
)
