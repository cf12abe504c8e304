/*
 * Sets the keyword-list visibility flag to false; repeated calls change nothing further.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

internal class KeypadHideKeywords(
    private val showKeywords: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showKeywords.value = false
    }
}
