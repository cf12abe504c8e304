/*
 * Flips the shared showKeywords flag each time it is called.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

internal class ToggleKeywordsAction(private val showKeywords: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showKeywords.value = !showKeywords.value }
}
