/*
 * Every function here only reads or assigns the value of the MutableState passed in and keeps
 * nothing itself, so the caller owns each state and chooses which one is touched; readers share
 * signatures, so passing the wrong state still compiles.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

// Small readers and writers for the Compose state values used by the keypad screen.

internal fun readQuery(state: MutableState<String>): String = state.value

internal fun readAmount(state: MutableState<String>): String = state.value

internal fun readLabel(state: MutableState<String>): String = state.value

internal fun readCursor(state: MutableState<Int>): Int = state.value

/**
 * Writing a Compose MutableState makes composables that read it recompose; the cursor is stored as
 * given, with no bounds check against any text.
 */
internal fun setCursor(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun setVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readSelected(state: MutableState<String>): String = state.value

internal fun readActiveField(state: MutableState<ActiveField>): ActiveField = state.value

internal fun readConfirmed(state: MutableState<Boolean>): Boolean = state.value

/**
 * Confirmed, cancelled, dismissed and submitted are separate states, and setting one leaves the
 * others unchanged, so keeping them consistent is up to the caller.
 */
internal fun setConfirmed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readCancelled(state: MutableState<Boolean>): Boolean = state.value

internal fun setCancelled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readDismissed(state: MutableState<Boolean>): Boolean = state.value

internal fun setDismissed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readSubmitted(state: MutableState<Boolean>): Boolean = state.value

internal fun setSubmitted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the state's current list itself; to change the entries, assign a new list to the state.
 */
internal fun readEntries(
    state: MutableState<List<Pair<String, Int>>>
): List<Pair<String, Int>> = state.value

internal fun readOptions(
    state: MutableState<List<Pair<String, Int>>>
): List<Pair<String, Int>> = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

internal fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
