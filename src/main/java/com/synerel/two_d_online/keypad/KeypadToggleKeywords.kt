/*
 * Flips the keyword-list visibility flag on each call, so two calls restore it.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

internal class KeypadToggleKeywords(
    private val showKeywords: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showKeywords.value = !showKeywords.value
    }
}
