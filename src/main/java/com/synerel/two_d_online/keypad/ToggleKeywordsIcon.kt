/*
 * The icon reads showKeywords during composition, so any write to the flag recomposes it with the
 * other arrow.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/** The trailing toggle icon: collapse arrow while keywords are shown, expand arrow otherwise. */
@Composable
internal fun ToggleKeywordsIcon(showKeywords: MutableState<Boolean>) {
    val icon = if (showKeywords.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore
    // The tint is a fixed white and does not change with the flag.
    Icon(
        imageVector = icon, contentDescription = "toggle", tint = Color.White,
    )
}
