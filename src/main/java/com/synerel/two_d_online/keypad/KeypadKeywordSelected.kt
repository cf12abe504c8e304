/*
 * Applies a keyword choice: it stores the keyword, turns reverse off, picks the focused field, and
 * clears both amounts and the slash mode so each keyword starts a fresh amount.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

internal class KeypadKeywordSelected(
    private val selectedKeyword: MutableState<String?>,
    private val isReverse: MutableState<Boolean>,
    private val numberInput: MutableState<String>,
    private val activeField: MutableState<ActiveField>,
    private val amountDigits: MutableState<String>,
    private val reverseAmountDigits: MutableState<String>,
    private val editingReverse: MutableState<Boolean>,
    private val amountUseSlash: MutableState<Boolean>,
    private val newAmountExpected: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(kw: String) {
        selectedKeyword.value = kw
        isReverse.value = false
        // Keywords in this set always send focus to Amount.
        val wantAmount = kw in setOf(
            "ပါဝါ", "ညီ", "ကို", "ညီကို",
            "အပူးစုံ", "စုံပူး", "မပူး",
            "စုံစုံ", "မမ", "စုံမ", "မစုံ", "နက္ခတ်"
        )
        // With exactly one character typed, keywords in this second set also go to Amount, so one
        // digit plus a listed keyword gives Amount while two digits give Number.
        val wantNumber = if (numberInput.value.length == 1) {
            kw !in setOf("ထိပ်", "နောက်", "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်", "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်", "ဘရိတ်", "အပါ")
        }
        else true
        activeField.value = when {
            wantAmount -> ActiveField.Amount
            !wantNumber -> ActiveField.Amount
            else -> ActiveField.Number
        }
        // newAmountExpected is set true here, and the handler's slash key clears it only after
        // amount digits exist.
        amountDigits.value = ""
        reverseAmountDigits.value = ""
        editingReverse.value = false
        amountUseSlash.value = false
        newAmountExpected.value = true
    }
}
