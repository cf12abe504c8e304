package com.synerel.two_d_online.subusers

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import backend.BackendStub
import com.synerel.two_d_online.ClipboardConfirmationActivity
import com.synerel.two_d_online.ClipboardDetailActivity
import com.synerel.two_d_online.LedgerActivity
import com.synerel.two_d_online.R
import com.synerel.two_d_online.SubUserListActivity
import com.synerel.two_d_online.appContext
import com.synerel.two_d_online.composeRule
import com.synerel.two_d_online.destroyLaunched
import com.synerel.two_d_online.launch
import com.synerel.two_d_online.loginAsSeededAgent
import com.synerel.two_d_online.restartProcess
import com.synerel.two_d_online.startBackend
import com.synerel.two_d_online.utils.CopyLogic
import com.synerel.two_d_online.utils.ParseResult
import com.synerel.two_d_online.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PasteTest {
    @get:Rule val compose = composeRule()
    private lateinit var stub: BackendStub

    /**
     * Each test starts from the seed, logged in as the seeded agent, so the list shows that
     * agent's sub-users.
     */
    @Before fun setUp() { stub = startBackend(); loginAsSeededAgent() }
    /**
     * destroyLaunched ends only what the shared launch helper started, here the ledger screen.
     */
    @After fun tearDown() { destroyLaunched(); stub.stop() }

    private val clipboard get() = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    private fun rows(a: Activity, id: Int) = a.findViewById<RecyclerView>(id)

    @Test
    fun pastedBetsAreCheckedEditedAndSavedAsOneVoucher() {
        val sub = stub.addSub()
        val list = Robolectric.buildActivity(SubUserListActivity::class.java).setup().get()
        // Two lines, each a number and an amount with a different separator; they become two
        // groups on the confirmation screen.
        clipboard.setPrimaryClip(ClipData.newPlainText("bets", "12-500\n34=1000"))
        rows(list, R.id.recyclerView).row().findViewById<View>(R.id.btnPaste).performClick()
        // The started intent must carry the sub-user, parent, session and an already parsed
        // ParseResult; the confirmation screen is then built from it.
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(ClipboardConfirmationActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf(sub, "mgmg", 1, 1, "12:01 PM"), listOf(intent.getIntExtra("sub_user_id", 0), intent.getStringExtra("sub_user_name"),
            intent.getIntExtra("parent_user_id", 0), intent.getIntExtra("session_id", 0), intent.getStringExtra("session_name")))
        assertTrue(intent.getSerializableExtra("parse_result") is ParseResult)

        val confirm = Robolectric.buildActivity(ClipboardConfirmationActivity::class.java, intent).setup().get()
        val groups = rows(confirm, R.id.rvItems)
        // Each row shows the line as pasted and its amount with thousands separators; the total is
        // 500 + 1000.
        assertEquals(listOf("12-500" to "500", "34=1000" to "1,000"),
            (0..1).map { groups.row(it).text(R.id.tvOriginalText) to groups.row(it).text(R.id.tvGroupAmount) })
        assertEquals("စုစုပေါင်း: 1,500", confirm.findViewById<TextView>(R.id.tvTotalAmount).text.toString())

        groups.row(0).performClick()
        // The detail screen is started for a result, so its request is peeked and the activity
        // built from it.
        val request = shadowOf(confirm).peekNextStartedActivityForResult().intent
        assertEquals(ClipboardDetailActivity::class.java.name, request.component!!.className)
        val edit = Robolectric.buildActivity(ClipboardDetailActivity::class.java, request).setup()
        rows(edit.get(), R.id.rvDetailItems).row().findViewById<EditText>(R.id.etAmount).setText("700")
        // recreate acts as a configuration change; the amount typed before it must survive, and
        // the detail total follows it.
        val detail = edit.recreate().get() // a rotation keeps the unsaved edit
        assertEquals("700", rows(detail, R.id.rvDetailItems).row().text(R.id.etAmount))
        assertEquals("Total: 700", detail.findViewById<TextView>(R.id.tvTotal).text.toString())
        detail.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(detail.isFinishing)
        // The detail's result code and intent go back to the confirmation screen, whose total
        // becomes 700 + 1000 = 1,700.
        shadowOf(confirm).receiveResult(request, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        assertEquals("စုစုပေါင်း: 1,700", confirm.findViewById<TextView>(R.id.tvTotalAmount).text.toString())

        confirm.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { confirm.isFinishing }
        // Both groups end up in one voucher, with the edited amount for 12.
        assertEquals(listOf(listOf("12" to 700, "34" to 1000)), stub.state.vouchers.map { v -> v.items.map { it.number to it.amount } })
        assertEquals(sub to 1, stub.state.vouchers.single().let { it.subUserId to it.sessionId })

        // the ledger's detail of a number lists the pasted bet, also in a new process
        restartProcess()
        launch(LedgerActivity::class.java)
        // The ledger loads off the main thread, so the test waits for the 1000 of 34 to show
        // before opening the detail of 12.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("1000").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("12").performClick()
        compose.onNodeWithText("mgmg").assertExists()
        compose.onNodeWithText("700").assertExists()
    }

    @Test
    fun emptyClipboardGivesMessage() {
        stub.addSub()
        val list = Robolectric.buildActivity(SubUserListActivity::class.java).setup().get()
        clipboard.clearPrimaryClip()
        rows(list, R.id.recyclerView).row().findViewById<View>(R.id.btnPaste).performClick()
        assertNull(shadowOf(list).nextStartedActivity)
        assertEquals("Clipboard မှာ data မရှိသေးပါ", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun parseReadsCommonBetForms() {
        // Worked cases: 45R300 gives 45 and 54, total 600; a digit with the front keyword gives
        // the ten numbers 30 to 39 at 200, total 2000; a number and an amount on separate lines
        // still pair up.
        val cases = mapOf(
            "12-500" to listOf("12=500"),
            "45R300" to listOf("45=300", "54=300"),
            "3ထိပ်200" to (0..9).map { "3$it=200" },
            "၁၂=၅၀၀" to listOf("12=500"),
            "12\n500" to listOf("12=500"),
            "hello" to emptyList())
        for ((text, items) in cases) {
            val r = CopyLogic.parse(text)
            assertEquals(text, items, r.rawItems.map { "${it.number}=${it.amount}" })
            // A text with no bet comes back whole as the only invalid line; a text with bets
            // leaves none.
            assertEquals(text, if (items.isEmpty()) listOf(text) else emptyList(), r.invalidLines)
            assertEquals(text, items.sumOf { it.substringAfter('=').toInt() }, r.total)
        }
    }
}
