/*
 * Copies the entries with a positive amount to the clipboard as plain text, followed by a total
 * line, and then shows a short toast. As a no-argument function object, it can be passed wherever
 * a `() -> Unit` callback is expected.
 */
package com.synerel.two_d_online.ledger

import android.content.Context

class CopyLedgerAction(
    val context: Context,
    val filteredData: List<Pair<String, Int>>,
    val totalAmount: Int
) : Function0<Unit> {
    override fun invoke() {
        val copyText = buildString {
            // Zero and negative amounts are dropped, so ("05", 300) copies as "05 300". The total
            // comes from totalAmount as given and is not summed from these lines.
            filteredData.filter { it.second > 0 }
                .forEach { (num, amt) -> append("$num $amt\n") }
            append("\n")
            append("\u1005\u102f\u1005\u102f\u1015\u1031\u102b\u1004\u103a\u1038 = $totalAmount\n")
        }
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        val clip = android.content.ClipData.newPlainText("ledger", copyText)
        clipboard.setPrimaryClip(clip)
        android.widget.Toast.makeText(
            context,
            "\u1000\u1031\u102c\u103a\u1015\u102e \u101a\u1030\u1015\u102e\u1038\u1015\u102b\u1015\u102e",
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}
