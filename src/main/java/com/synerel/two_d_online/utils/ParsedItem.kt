/*
 * Holds one parsed number string with its integer amount and source text, Java-serializable.
 */
package com.synerel.two_d_online.utils

import java.io.Serializable

data class ParsedItem(
    val number: String,
    val amount: Int,
    val originalText: String
): Serializable
