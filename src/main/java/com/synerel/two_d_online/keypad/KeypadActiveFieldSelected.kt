/*
 * Moves keypad focus to whichever field the caller passes, changing no other state.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

internal class KeypadActiveFieldSelected(
    private val activeField: MutableState<ActiveField>
) : (ActiveField) -> Unit {
    override fun invoke(it: ActiveField) {
        activeField.value = it
    }
}
