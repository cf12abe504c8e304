/*
 * A single Robolectric test runs CopyEditActivity's buttons on one text: paste from the clipboard,
 * fill above and below, search-and-replace, copy back and clear. Each step asserts the exact text,
 * so the cases traced below show how each button rewrites the lines.
 */
package com.synerel.two_d_online

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CopyEditActivityTest {
    private val clipboard get() = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    @Test
    fun pastesReplacesFillsAndCopies() {
        val activity = Robolectric.buildActivity(CopyEditActivity::class.java).setup().get()
        val content = activity.findViewById<EditText>(R.id.etContent)
        fun press(id: Int) = activity.findViewById<Button>(id).performClick()

        // On paste the trailing blank lines are dropped and "@" becomes "R".
        clipboard.setPrimaryClip(ClipData.newPlainText("slip", "12\n34\n56@500\n78\n\n"))
        press(R.id.btnPast)
        assertEquals("12\n34\n56R500\n78", content.text.toString())

        press(R.id.btnFillAbove)
        assertEquals("12R500\n34R500\n56R500\n78", content.text.toString())
        press(R.id.btnFillBelow)
        assertEquals("12R500\n34R500\n56R500\n78", content.text.toString()) // the first template is line 1; line 2 is no bare number

        // The search field holds a comma-separated list, here "R" and "@", and each entry is
        // replaced by "=".
        activity.findViewById<EditText>(R.id.etSearchText).setText("R,@")
        activity.findViewById<EditText>(R.id.etReplaceText).setText("=")
        press(R.id.btnReplace)
        assertEquals("12=500\n34=500\n56=500\n78", content.text.toString())

        // Fill below copies the first line's suffix " R 100", with its spaces kept, onto the bare
        // numbers after it. It stops at the line "x", so "30" stays bare.
        content.setText("05 R 100\n17\n29\nx\n30")
        press(R.id.btnFillBelow)
        assertEquals("05 R 100\n17R 100\n29R 100\nx\n30", content.text.toString())

        press(R.id.btnCopy)
        assertEquals(content.text.toString(), clipboard.primaryClip!!.getItemAt(0).text.toString())

        press(R.id.btnClear)
        press(R.id.btnCopy)
        assertEquals("စာသားထည့်ပြီးမှ Copy လုပ်ပါ", ShadowToast.getTextOfLatestToast())
    }
}
