/*
 * Turns keypad action strings into changes on shared Compose state that holds the number being
 * typed, the normal and reverse amounts, the reverse and slash flags, and which field has focus.
 * Editing keys only reshape that state. OK expands the input with expandToEntries and builds a
 * KeypadClosedNumbersConfirm over the same state holders. The entries and that callback go to
 * checkClosedNumbers when one is supplied; otherwise the callback is invoked at once. Because the
 * handler and the confirm object write the same holders, their order of writes decides what the UI
 * shows next.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Implements (String) -> Unit so an instance can be handed straight to the keypad as its action
 * callback; any action not matched below is ignored.
 */
internal class KeypadActionHandler(
    private val checkClosedNumbers: ((
        entries: List<Pair<String, Int>>,
        requireConfirm: Boolean,
        onResult: (closedItems: List<Pair<String, Int>>, openItems: List<Pair<String, Int>>, hasClosed: Boolean) -> Unit
    ) -> Unit)?,
    private val activeField: MutableState<ActiveField>,
    private val numberInput: MutableState<String>,
    private val editingReverse: MutableState<Boolean>,
    private val reverseAmountDigits: MutableState<String>,
    private val amountDigits: MutableState<String>,
    private val isReverse: MutableState<Boolean>,
    private val selectedKeyword: MutableState<String?>,
    private val amountUseSlash: MutableState<Boolean>,
    private val newAmountExpected: MutableState<Boolean>,
    private val closedDialogItems: MutableState<List<Pair<String, Int>>>,
    private val nonClosedDialogItems: MutableState<List<Pair<String, Int>>>,
    private val isReverseForDialog: MutableState<Boolean>,
    private val showClosedDialog: MutableState<Boolean>,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmount: MutableState<Int>
) : (String) -> Unit {
    override fun invoke(action: String) {
        when (action) {
                "/" -> {
                    // In the Amount field a slash switches to reverse-amount editing;
                    // newAmountExpected is cleared only when some normal amount digits already
                    // exist.
                    if (activeField.value == ActiveField.Amount) {
                        if (amountDigits.value.isNotEmpty()) newAmountExpected.value = false
                        amountUseSlash.value = true
                        isReverse.value = true
                        editingReverse.value = true
                    } else if (activeField.value == ActiveField.Number) {
                        // In the Number field a slash is appended only for this one escaped
                        // keyword, only after at least one character, and never twice in a row:
                        // "12" becomes "12/", and a second slash leaves "12/" as it is.
                        if (selectedKeyword.value == "\u1021\u1000\u1015\u103a" && numberInput.value.isNotEmpty() && numberInput.value.last() != '/') {
                            numberInput.value += "/"
                        }
                    }
                }
                "R" -> {
                    // Turning reverse on drops any keyword, and KeypadKeywordSelected turns
                    // reverse off, so the two are never active together through these paths.
                    isReverse.value = !isReverse.value
                    if (isReverse.value) {
                        selectedKeyword.value = null
                    }
                    // Focus moves to Amount only once a number has been typed, so R on an empty
                    // number keeps the Number field.
                    if (activeField.value == ActiveField.Number && numberInput.value.isNotEmpty()) {
                        activeField.value = ActiveField.Amount
                    }
                    amountUseSlash.value = false
                }
                "OK" -> {
                    // Empty, non-numeric or Int-overflowing digit strings all become 0 through
                    // toIntOrNull.
                    val amt = amountDigits.value.toIntOrNull() ?: 0
                    val rAmt = reverseAmountDigits.value.toIntOrNull() ?: 0
                    val items = expandToEntries(
                        numberInput.value,
                        selectedKeyword.value,
                        amt,
                        rAmt,
                        isReverse.value,
                        amountUseSlash.value
                    )
                    if (items.isNotEmpty()) {
                        // Confirmation is requested when either flag is set, for example three
                        // expanded items with no keyword and no reverse still give hasPool true.
                        val hasReverse = isReverse.value || reverseAmountDigits.value.isNotEmpty()
                        val hasPool = selectedKeyword.value != null || items.size > 2
                        // A fresh confirm callback is built on every OK, so it always works on the
                        // items expanded from this press.
                        val confirm = KeypadClosedNumbersConfirm(
                            hasReverse, hasPool, items,
                            closedDialogItems, nonClosedDialogItems, isReverseForDialog,
                            showClosedDialog, displayEntries, totalAmount,
                            numberInput, newAmountExpected,
                            reverseAmountDigits, isReverse, activeField,
                            selectedKeyword, editingReverse, amountUseSlash
                        )
                        if (checkClosedNumbers != null) {
                            checkClosedNumbers.invoke(items, hasReverse || hasPool, confirm)
                        } else {
                            // Without a checker nothing is closed: every entry is added at once.
                            confirm(emptyList(), items, false)
                        }
                    }
                }
                "ENTER" -> {
                    // ENTER moves focus only for these grouped keywords and only once a number has
                    // been typed; for any other keyword it does nothing.
                    val groupEnterKeywords = setOf(
                        "\u1021\u1000\u1015\u103a", "ခွေ", "ခွေပူး",
                        "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်",
                        "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်"
                    )
                    if (
                        activeField.value == ActiveField.Number &&
                        selectedKeyword.value in groupEnterKeywords &&
                        numberInput.value.isNotEmpty()
                    ) activeField.value = ActiveField.Amount
                }
                "DELETE" -> if (activeField.value == ActiveField.Number) {
                    // DELETE trims one character from whichever value is being edited; in the
                    // Amount field editingReverse decides between the reverse and the normal
                    // digits.
                    if (numberInput.value.isNotEmpty()) numberInput.value = numberInput.value.dropLast(1)
                } else {
                    if (editingReverse.value) {
                        if (reverseAmountDigits.value.isNotEmpty()) reverseAmountDigits.value =
                            reverseAmountDigits.value.dropLast(1)
                    } else if (amountDigits.value.isNotEmpty()) amountDigits.value =
                        amountDigits.value.dropLast(1)
                }
                "DELETE_ALL" -> {
                    // DELETE_ALL resets the input state but leaves newAmountExpected,
                    // displayEntries and totalAmount unchanged.
                    numberInput.value = ""
                    amountDigits.value = ""
                    reverseAmountDigits.value = ""
                    isReverse.value = false
                    selectedKeyword.value = null
                    activeField.value = ActiveField.Number
                    editingReverse.value = false
                    amountUseSlash.value = false
                }
                else -> {}
            }
    }
}
