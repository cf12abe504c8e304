package com.synerel.two_d_online.keypad

/**
 * A do-nothing `combinedClickable` onClick; only long-press acts on a row.
 */
internal object NoOpAction : () -> Unit {
    /**
     * Exists because combinedClickable requires an onClick even when only long-press matters.
     */
    override fun invoke() {}
}
