/*
 * Pairs an integer id with a number kept as a string.
 */
package com.synerel.two_d_online

data class ClosedNumber(val id: Int, val number: String)
