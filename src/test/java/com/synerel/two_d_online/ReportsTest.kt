/*
 * Compose tests of SummaryActivity, MyAccountActivity and RangeSummaryActivity under Robolectric.
 * setUp starts the backend, logs in and adds two sub-users, Ko Aung at 10 % and Ma Hla at 5 %,
 * whose ids a and b the tests use for vouchers. week() seeds one fixed week of winners and
 * vouchers, and card() reads the summary card's figures from the screen with the " ကျပ်" suffix
 * removed. tearDown destroys the launched activities before stopping the backend, and the last
 * test stops the backend early to check each screen's error text.
 */
package com.synerel.two_d_online

import android.app.DatePickerDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import backend.BackendStub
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
import org.robolectric.shadows.ShadowDialog

/** Daily summary, weekly account and a sub-user's weekly profit/loss, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    @get:Rule val compose = composeRule()
    private lateinit var stub: BackendStub
    private var a = 0
    private var b = 0

    @Before fun setUp() {
        stub = startBackend()
        loginAsSeededAgent()
        a = addSubUser("Ko Aung", 10)
        b = addSubUser("Ma Hla", 5)
    }

    @After fun tearDown() {
        destroyLaunched()
        stub.stop()
    }

    /**
     * Returns the new sub-user's id from the backend's reply. Both sub-users get compensation 80.
     */
    private fun addSubUser(name: String, rate: Int) = stub.call("add_sub_user.php", "username" to name,
        "password" to "p", "commission_rate" to rate, "compensation" to 80, "is_active" to 1, "parent_user_id" to 1).getInt("id")

    /**
     * Waits up to 10 s for any node whose text is exactly this.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Every text on screen, in order. */
    private fun texts() = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }

    /** The summary card's values and the payout and profit/loss labels. */
    private fun card() = texts().dropWhile { it != "စုစုပေါင်းရောင်းကြေး" }.filter { it.endsWith(" ကျပ်") || it.startsWith("ပေါက်") || it.startsWith("အ") }
        .map { it.removeSuffix(" ကျပ်") }

    /** The week Sun 10 - Sat 16 March 2024: Monday session 1 and Wednesday session 2, and a voucher of the next Sunday. */
    private fun week() {
        // 2024-03-11 is a Monday and 2024-03-13 a Wednesday. The 9999 voucher of the 17th must
        // never appear in this week's figures.
        stub.state.setWinningNumber("2024-03-11", 1, "45")
        stub.state.setWinningNumber("2024-03-13", 2, "78")
        stub.state.addVoucher(a, 1, LocalDateTime.of(2024, 3, 11, 10, 0), listOf("12" to 500, "45" to 100))
        stub.state.addVoucher(a, 2, LocalDateTime.of(2024, 3, 13, 15, 0), listOf("34" to 300))
        stub.state.addVoucher(b, 2, LocalDateTime.of(2024, 3, 13, 15, 5), listOf("34" to 2000))
        stub.state.addVoucher(a, 1, LocalDateTime.of(2024, 3, 17, 10, 0), listOf("12" to 9999))
    }

    @Test
    fun summaryShowsTheFiguresOfTheDateAndSessionAndFollowsTheSession() {
        val now = LocalDateTime.now()
        // Today's session 2 winner is 99, which no voucher bets. Session 1's winner 45 is not set
        // in this test.
        stub.state.setWinningNumber(LocalDate.now().toString(), 2, "99")
        stub.state.addVoucher(a, 1, now, listOf("45" to 100, "12" to 300))
        stub.state.addVoucher(b, 1, now, listOf("45" to 50, "34" to 1000, "07" to 10))
        stub.state.addVoucher(a, 2, now, listOf("45" to 700, "90" to 300))
        stub.state.addVoucher(a, 1, now.minusDays(1), listOf("45" to 5000))
        launch(SummaryActivity::class.java)

        // Session 1 (the saved one): 1,460 sold, the agent's 10 %, 150 on the winner 45 x 85: a loss.
        waitFor("1,460 ကျပ်")
        compose.onNodeWithText("ထွက်ဂဏန်း ( 45 )").assertExists()
        // 1460 x 10 % = 146 commission and 1314 net. 150 on 45 x 85 = 12750 payout, and 12750 -
        // 1314 = 11436 lost.
        assertEquals(listOf("1,460", "146", "1,314", "ပေါက်သီး ( 150 ဘိုး )", "12,750", "အရှုံး", "11,436"), card())

        // Session 2 from the drop-down: 1,000 sold, nothing on its winner 99: a profit.
        compose.onNodeWithText("အချိန်: 12:01 PM").performClick()
        compose.onNodeWithText("04:30 PM").performClick()
        waitFor("1,000 ကျပ်")
        // Session 2 is 700 + 300 = 1000 with 100 commission. Nothing is bet on 99, so the 900 net
        // is all profit.
        assertEquals(listOf("1,000", "100", "900", "ပေါက်သီး ( 0 ဘိုး )", "0", "အမြတ်", "900"), card())

        // A cancelled picker opens again; yesterday in session 2 sold nothing.
        val dateField = compose.onNodeWithText("ရက်စွဲ: ", substring = true)
        dateField.performClick()
        compose.waitForIdle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).cancel()
        compose.waitForIdle()
        dateField.performClick()
        compose.waitForIdle()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertTrue(picker.isShowing)
        val yesterday = LocalDate.now().minusDays(1)
        picker.updateDate(yesterday.year, yesterday.monthValue - 1, yesterday.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Yesterday's only voucher is in session 1, so session 2 shows 0 as the first card value.
        compose.waitUntil(10_000) { card().firstOrNull() == "0" }
    }

    @Test
    @Config(qualifiers = "my")
    fun summaryLoadsWhereTheLocaleHasItsOwnDigits() {
        launch(SummaryActivity::class.java)
        waitFor("စုစုပေါင်းရောင်းကြေး")
        compose.onNodeWithText("ရက်စွဲ: ", substring = true).performClick()
        compose.waitForIdle()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Month 2 is March because DatePickerDialog months count from zero. Picking the 11th must
        // still bring the summary back under this locale.
        picker.updateDate(2024, 2, 11)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        compose.waitForIdle()
        waitFor("စုစုပေါင်းရောင်းကြေး")
    }

    @Test
    @Config(qualifiers = "w360dp-h720dp")
    fun weeklyAccountShowsTheWeekOfThePickedDate() {
        // The 13th lies in the week Sunday 10 to Saturday 16 March. Sales are 500 + 100 + 300 +
        // 2000 = 2900, and the agent's 10 % is 290.
        week()
        launch(MyAccountActivity::class.java)
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Date").performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2024, 2, 13)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor("( ရောင်းကြေး ) 2,900 ကျပ်")
        compose.onNodeWithText("10.03.2024 မှ 16.03.2024").assertExists()
        compose.onNodeWithText("( ကော်မရှင်ခ ) 290 ကျပ်").assertIsDisplayed()
        // Per day: Monday 500 + 100 = 600 with 60 commission, and Wednesday 300 + 2000 = 2300 with
        // 230.
        listOf("600", "60", "2,300", "230").forEach { compose.onNodeWithText(it).assertExists() }
        assertEquals(2, compose.onAllNodesWithText("11.03.2024").fetchSemanticsNodes().size)
    }

    @Test
    fun rangeSummaryShowsEachSessionsProfitAndTheTotalAndCopiesThem() {
        week()
        // The range summary takes its week from the saved date, so 2024-03-13 gives 10 to 16
        // March.
        appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putString("SELECTED_DATE", "2024-03-13").commit()
        val intent = Intent(appContext, RangeSummaryActivity::class.java).putExtra("sub_user_id", a).putExtra("sub_user_name", "Ko Aung")
        launch(RangeSummaryActivity::class.java, intent)

        // Ko Aung only, at his 10 % and 80: Monday 540 - 100 x 80, Wednesday 300 - 30.
        waitFor("-7,460")
        compose.onNodeWithText("270").assertExists()
        compose.onNodeWithText("-7,190").assertIsDisplayed()

        compose.onNodeWithContentDescription("Copy to Clipboard").performClick()
        val clip = (appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        val text = clip.getItemAt(0).text.toString()
        // The copied text must contain the name, the range, the day heading and each session line
        // with its winner and signed amount.
        listOf("Ko Aung", "10.03.2024 မှ 16.03.2024", "MON (11.03.2024)", "12:01 PM [45]: -7,460 Ks",
            "04:30 PM [78]: +270 Ks", ": -7,190 Ks").forEach { assertTrue(it, text.contains(it)) }
    }

    @Test
    fun failedLoadsShowTheErrorText() {
        launch(SummaryActivity::class.java)
        waitFor("ပေါက်သီး ( 0 ဘိုး )")
        stub.stop()
        // the sessions are in but the next summary can't be loaded
        compose.onNodeWithText("အချိန်: 12:01 PM").performClick()
        compose.onNodeWithText("04:30 PM").performClick()
        waitFor("ဒေတာ မရနိုင်ပါ")
        launch(MyAccountActivity::class.java)
        waitFor("ဒေတာ မရနိုင်ပါ")
        launch(RangeSummaryActivity::class.java, Intent().putExtra("sub_user_id", a))
        launch(SummaryActivity::class.java)
        // Four screens are open, two summaries, the weekly account and the range summary, and each
        // must show the error text once.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("ဒေတာ မရနိုင်ပါ").fetchSemanticsNodes().size == 4 }
    }
}
