/*
 * One calendar day's label, date and its per-session account figures.
 */
package com.synerel.two_d_online

data class MyAccountDay(
    val day: String,
    val date: String,
    val sessions: List<MyAccountSession>
)
