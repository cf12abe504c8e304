/*
 * Pairs an integer id with a number stored as a String.
 */
package com.synerel.two_d_online

data class FrontNumber(
    val id: Int,
    val number: String
)
