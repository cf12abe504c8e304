/*
 * Compose tests of LedgerActivity and AccountActivity run under Robolectric on a 360x800 dp screen
 * against the BackendStub. Each setUp starts the backend, logs in, gives AppState the app context
 * and seeds five vouchers, both on the backend and in CommissionStore. The tests compare on-screen
 * texts through rows(), which keeps only the list entries after the header text. tearDown destroys
 * the launched activities before it stops the backend.
 */
package com.synerel.two_d_online

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import backend.BackendStub
import com.synerel.two_d_online.ledger.AppState
import com.synerel.two_d_online.store.CommissionStore
import com.synerel.two_d_online.store.SalesTimeStore
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The ledger (totals per number, detail, profit estimate) and the sales-time settings, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class LedgerTest {
    @get:Rule val compose = composeRule()
    private lateinit var stub: BackendStub

    @Before fun setUp() {
        stub = startBackend()
        loginAsSeededAgent()
        AppState.appContext = appContext
        seed(store = true)
    }

    /** Two sub-users' vouchers of today's session 1 (winner 45, seeded), session 2 and yesterday, with [store] also kept as the keypad keeps them. */
    private fun seed(store: Boolean) {
        val now = LocalDateTime.now()
        // Each voucher goes to the backend. When store is true it also goes to CommissionStore,
        // with the sub-user id and session as strings and the voucher's date as yyyy-MM-dd.
        fun voucher(sub: Int, session: Int, at: LocalDateTime, items: List<Pair<String, Int>>) {
            stub.state.addVoucher(sub, session, at, items)
            if (store) CommissionStore.addSubmission("$sub", items, items.sumOf { it.second }, at.toLocalDate().toString(), "$session")
        }
        // Creates both sub-users through add_sub_user.php with rate 10 and compensation 80, then
        // takes their new ids. Later checks use only their names.
        val (a, b) = listOf("Ko Aung", "Ma Hla").map {
            stub.call("add_sub_user.php", "username" to it, "password" to "p", "commission_rate" to 10,
                "compensation" to 80, "is_active" to 1, "parent_user_id" to 1).getInt("id")
        }
        // Today's session 1 adds up to four numbers: 45 = 100 + 50 = 150, 12 = 300, 34 = 1000 and
        // 07 = 10, which is 1460 in all. The session 2 voucher and yesterday's vouchers must not
        // be counted there.
        voucher(a, 1, now, listOf("45" to 100, "12" to 300))
        voucher(b, 1, now, listOf("45" to 50, "34" to 1000, "07" to 10))
        voucher(a, 2, now, listOf("45" to 700, "90" to 300))
        voucher(a, 1, now.minusDays(1), listOf("45" to 5000))
        voucher(b, 1, now.minusDays(1), listOf("45" to 20))
    }

    @After fun tearDown() {
        destroyLaunched()
        stub.stop()
    }

    /**
     * Collects the strings of every text node in the unmerged tree, in semantics order.
     * hasText("", substring = true) matches any node that has text.
     */
    private fun texts() = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }

    /** The list's rows below its header: number or name, amount (and the estimate's profit); other texts are Burmese. */
    private fun rows() = texts().dropWhile { it != "ပမာဏ" }.filter { it.matches(Regex("[-\\w ]+")) }

    /**
     * Waits up to 10 s for the count label showing count, which marks a loaded ledger. The default
     * 4 is the number of distinct numbers in today's session 1.
     */
    private fun openLedger(count: Int = 4) = launch(LedgerActivity::class.java).also {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("အကွက်ရေ: $count").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Opens the ledger while the backend is down, then brings the backend back with the same data. */
    private fun openLedgerWhileBackendIsDown() {
        // The port is kept so that the restarted backend is reached at the same address.
        val port = stub.port
        stub.stop()
        // With the backend down the ledger loads with count 0. Waiting until no progress bar is
        // left ensures the failed load has finished before the backend returns.
        openLedger(0)
        compose.waitUntil(10_000) { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() }
        // The restarted backend starts again from seed.json, so the sub-users and vouchers are
        // added again. This time store is false, because CommissionStore still holds them.
        stub = BackendStub.start(File("stubs/seed.json"), port)
        seed(store = false)
    }

    /**
     * Runs the node's GetTextLayoutResult action and reads the font weight from the style of the
     * single layout it fills in.
     */
    private fun weightOf(text: String): FontWeight? {
        val node = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().first()
        val layout = mutableListOf<TextLayoutResult>()
        node.config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        return layout.single().layoutInput.style.fontWeight
    }

    @Test
    fun ledgerTotalsEachNumberWithTheWinnerFirstAndSearchesAndSorts() {
        openLedger()
        // The winning number 45 comes first, and the rest follow by amount, largest first: 34 with
        // 1000, 12 with 300, 07 with 10.
        assertEquals(listOf("45", "150", "34", "1000", "12", "300", "07", "10"), rows())
        compose.onNodeWithText("စုစုပေါင်း: 1460").assertExists()
        assertEquals(FontWeight.ExtraBold, weightOf("45"))
        assertEquals(FontWeight.Normal, weightOf("34"))

        // The toggle switches to number order. 45 still leads, and the rest go 07, 12, 34.
        compose.onNode(isToggleable()).performClick()
        assertEquals(listOf("45", "150", "07", "10", "12", "300", "34", "1000"), rows())

        // Only 45 remains, although 34 also contains a 4, so the search matches from the start of
        // the number. The count and the total follow the filter.
        compose.onNode(hasSetTextAction()).performTextInput("4")
        assertEquals(listOf("45", "150"), rows())
        compose.onNodeWithText("အကွက်ရေ: 1").assertExists()
        compose.onNodeWithText("စုစုပေါင်း: 150").assertExists()
    }

    @Test
    fun aLedgerLoadThatFailedIsLoadedAgainForTheProfitEstimate() {
        // the sub-users can't be loaded
        openLedgerWhileBackendIsDown()
        // 1000 is the amount of 34, so it appears only if the estimate loaded the ledger again
        // after the failed first load.
        compose.onNodeWithContentDescription("Profit estimate").performClick()
        compose.onNodeWithText("1000").assertExists()
        destroyLaunched()
        // the sub-users are known, their numbers can't be loaded
        openLedgerWhileBackendIsDown()
        compose.onNodeWithContentDescription("Profit estimate").performClick()
        compose.onNodeWithText("1000").assertExists()
    }

    @Test
    fun numberDetailOfTheSelectedDateListsWhoBetTheNumber() {
        // commit() writes at once, so the ledger launched next reads yesterday's date.
        appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
            .putString("SELECTED_DATE", LocalDate.now().minusDays(1).toString()).commit()
        openLedger(1)
        // Yesterday's only number is 45: 5000 + 20 = 5020.
        assertEquals(listOf("45", "5020"), rows())
        compose.onNodeWithText("45").performClick()
        compose.onNodeWithText("ရှင်းလင်းချက်").assertExists()
        // The detail lists each sub-user with that sub-user's own amount on 45.
        assertEquals(listOf("Ko Aung", "5000", "Ma Hla", "20"), rows())
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("အကွက်ရေ: 1").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun savedSettingsAreReadByAppStateAndTheProfitEstimate() {
        val account = launch(AccountActivity::class.java)
        // The screen is ready once its four text fields exist. The fourth must be a number, so "x"
        // makes the save fail.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 4 }
        compose.onNodeWithText("04:30 PM").assertExists()
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("7.5")
        fields[1].performTextReplacement("90")
        fields[3].performTextReplacement("x")
        compose.onNodeWithText("သိမ်းမည်").performClick()
        assertEquals("အချက်အလက် မှန်ကန်စွာ ထည့်ပါ", ShadowToast.getTextOfLatestToast())
        // A single invalid field stops the whole save, so nothing is stored.
        assertTrue(SalesTimeStore.getSalesTimes(appContext).isEmpty())

        fields[3].performTextReplacement("85")
        compose.onNodeWithText("သိမ်းမည်").performClick()
        assertEquals("သိမ်းဆည်းပြီးပါပြီ", ShadowToast.getTextOfLatestToast())
        // The commission 7.5 comes back from AppState as the whole number 7, and the compensation
        // comes back as 90f.
        assertEquals(7, AppState().settings.commissionRate)
        assertEquals(90f, AppState().settings.compensationRate)
        compose.onNodeWithContentDescription("Close").performClick()
        assertTrue(account.get().isFinishing)
        account.pause().stop().destroy()

        // 1460 bet: commission 7.5 % = 109.5, kept as 109; each number: 1351 - amount x 90.
        openLedger()
        compose.onNodeWithContentDescription("Profit estimate").performClick()
        // Each row is number, amount and profit, where profit = 1351 - amount x 90. For 34 that is
        // 1351 - 90000 = -88649, and for 07 it is 1351 - 900 = 451. Rows are ordered by profit,
        // lowest first.
        assertEquals(listOf("34", "1000", "-88649", "12", "300", "-25649", "45", "150", "-12149", "07", "10", "451"), rows())
        // 451 is the profit of 07. -126447 is the three losses added together: -88649 - 25649 -
        // 12149.
        assertEquals(listOf("451", "-126447"), texts().filter { " = " in it }.map { it.substringAfter(" = ") })
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("အကွက်ရေ: 4").fetchSemanticsNodes().isNotEmpty() }
    }
}
