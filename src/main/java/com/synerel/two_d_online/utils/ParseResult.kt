/*
 * Bundles parsed items, accepted and rejected source lines and a total into one Java-serializable
 * value.
 */
package com.synerel.two_d_online.utils

import java.io.Serializable

data class ParseResult(
    val successfulItems: List<ParsedItem>,
    val rawItems: List<ParsedItem>,
    val invalidLines: List<String>,
    val successfulLines: List<String>,
    val total: Int
): Serializable
