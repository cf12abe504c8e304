/*
 * A single session's sales and commission amounts, keyed by string id.
 */
package com.synerel.two_d_online

data class MyAccountSession(
    val sessionId: String,
    val sessionName: String,
    val sales: Int,
    val commission: Int
)
