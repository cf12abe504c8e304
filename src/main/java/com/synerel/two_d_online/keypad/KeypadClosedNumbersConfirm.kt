package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Takes the closed-number checker's answer for the expanded [items]: with nothing closed, every
 * item goes to the entries and the total; otherwise the closed numbers are shown in the screen's
 * dialog, which for a reverse or pool entry offers to add the open ones. Either way the input is
 * reset; amountDigits is not cleared, as newAmountExpected lets the last amount be reused.
 */
internal class KeypadClosedNumbersConfirm(
    private val hasReverse: Boolean,
    private val hasPool: Boolean,
    private val items: List<Pair<String, Int>>,
    private val closedDialogItems: MutableState<List<Pair<String, Int>>>,
    private val nonClosedDialogItems: MutableState<List<Pair<String, Int>>>,
    private val isReverseForDialog: MutableState<Boolean>,
    private val showClosedDialog: MutableState<Boolean>,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmount: MutableState<Int>,
    private val numberInput: MutableState<String>,
    private val newAmountExpected: MutableState<Boolean>,
    private val reverseAmountDigits: MutableState<String>,
    private val isReverse: MutableState<Boolean>,
    private val activeField: MutableState<ActiveField>,
    private val selectedKeyword: MutableState<String?>,
    private val editingReverse: MutableState<Boolean>,
    private val amountUseSlash: MutableState<Boolean>
) : (List<Pair<String, Int>>, List<Pair<String, Int>>, Boolean) -> Unit {
    /**
     * On the closed path nothing is added to the entries or the total here. That is left to the
     * dialog.
     */
    override fun invoke(closed: List<Pair<String, Int>>, open: List<Pair<String, Int>>, hasClosed: Boolean) {
        if (hasClosed) {
            closedDialogItems.value = closed
            nonClosedDialogItems.value = open
            // Fixed when this object was built, not read from the current keypad state.
            isReverseForDialog.value = hasReverse || hasPool
            showClosedDialog.value = true
        } else {
            items.forEach { (num, amt) ->
                displayEntries.add(UiEntry(num, amt, System.nanoTime() xor num.hashCode().toLong() xor amt.toLong()))
                totalAmount.value += amt
            }
        }
        // The reset runs on both paths, so the keypad returns to the number field with no keyword
        // even while the dialog is open.
        numberInput.value = ""
        newAmountExpected.value = true
        reverseAmountDigits.value = ""
        isReverse.value = false
        activeField.value = ActiveField.Number
        selectedKeyword.value = null
        editingReverse.value = false
        amountUseSlash.value = false
    }
}
