package com.synerel.two_d_online.keypad

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import backend.BackendStub
import com.synerel.two_d_online.appContext
import com.synerel.two_d_online.call
import com.synerel.two_d_online.composeRule
import com.synerel.two_d_online.ledger.AppState
import com.synerel.two_d_online.restartProcess
import com.synerel.two_d_online.startBackend
import com.synerel.two_d_online.store.CommissionStore
import com.synerel.two_d_online.waitUntil
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class KeypadActivityTest {
    @get:Rule val compose = composeRule()
    private lateinit var stub: BackendStub
    private var subId = 0
    /**
     * Null until a test calls launch; tearDown destroys whatever is held here.
     */
    private var controller: ActivityController<KeypadActivity>? = null

    @Before fun setUp() {
        stub = startBackend()
        subId = stub.call("add_sub_user.php", "username" to "maung", "password" to "p", "commission_rate" to 10,
            "compensation" to 80, "is_active" to 1, "parent_user_id" to 1).getInt("id")
    }

    @After fun tearDown() {
        controller?.destroy() // a live screen from an earlier test keeps Compose from getting idle
        stub.stop()
    }

    /** Opens the keypad as a sub-user row does, and waits for the session's closed numbers and front digits. */
    private fun launch(intent: Intent = Intent(appContext, KeypadActivity::class.java).putExtra("sub_user_id", subId)
        .putExtra("sub_user_name", "maung").putExtra("parent_user_id", 1).putExtra("session_id", 1)
        .putExtra("session_name", "12:01 PM")): KeypadActivity {
        controller = Robolectric.buildActivity(KeypadActivity::class.java, intent).setup()
        val a = controller!!.get()
        waitUntil {
            listOf("closedNumbers", "frontNumbers").all {
                (KeypadActivity::class.java.getDeclaredField(it).apply { isAccessible = true }.get(a) as List<*>).isNotEmpty()
            }
        }
        return a
    }

    /** Taps keys; the keypad's key is the last node with its label (the boxes and rows come first). */
    private fun press(vararg keys: String) = keys.forEach { compose.onAllNodesWithText(it).onLast().performClick() }

    /**
     * Asserts that a node with the total label followed by n exists; n is the sum of every entry
     * kept so far.
     */
    private fun total(n: Int) = compose.onNodeWithText("စုစုပေါင်း = $n").assertExists()

    private fun submit() = compose.onNodeWithText("စာရင်းသွင်းရန်").performClick()

    /**
     * Three entry forms and their totals: 36 at 100 gives 100; 12 with R at 500 adds 12 and 21 at
     * 500 each, so 1100; the keyword key over digits 2, 4 and 5 adds the six ordered pairs 24, 25,
     * 42, 45, 52 and 54 at 100 each, so 1700.
     */
    @Test fun entriesReverseAndKeywordAreSavedAsVoucher() {
        val a = launch()
        press("3", "6", "ငွေ", "1", "00", "OK")
        total(100)
        press("1", "2", "R", "5", "00", "OK")
        total(1100)
        press("ခွေ", "2", "4", "5", "ENTER", "1", "00", "OK")
        total(1700)

        submit()
        waitUntil { a.isFinishing }
        val v = stub.state.vouchers.single()
        val items = listOf("36" to 100, "12" to 500, "21" to 500) +
            listOf("24", "25", "42", "45", "52", "54").map { it to 100 }
        assertEquals(items, v.items.map { it.number to it.amount })
        assertEquals(listOf(subId, 1, 1), listOf(v.subUserId, v.parentUserId, v.sessionId))
        assertEquals("စာရင်းတင်ပြီးပါပြီ - Voucher #1 (စုစုပေါင်း: 1700)", ShadowToast.getTextOfLatestToast())
        // the ledger reads the saved voucher from CommissionStore, also in a new process, even
        // when the store was read before any screen handed it the app context
        restartProcess()
        // Reading the store here, while appContext is still null after restartProcess, is the case
        // the comment above covers; the aggregated numbers must still come back once the context
        // is set.
        CommissionStore.getAllSubmissions()
        AppState.appContext = appContext
        // Keyed by sub-user id, today's date in ISO form and session "1"; the expected order is
        // the order the items were keyed.
        assertEquals(items, CommissionStore.getAggregatedNumbers("$subId", LocalDate.now().toString(), "1"))
    }

    /**
     * 13 is held back alone; from 17 R 200 only 71 is held back, so 17 is kept at 200; the doubles
     * 00 to 99 at 100 lose 77, leaving nine, so the total becomes 200 + 900 = 1100.
     */
    @Test fun closedNumbersAreHeldBackAndOpenOnesCanBeAdded() {
        launch()
        // a closed number alone: only shown, and copied
        press("1", "3", "ငွေ", "1", "00", "OK")
        compose.onNodeWithText("ပိတ်ထားသော နံပါတ်(များ)").assertExists()
        compose.onNodeWithText("13 = 100").assertExists()
        press("ကူးမယ်")
        val clip = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("13 = 100", clip.primaryClip!!.getItemAt(0).text.toString())
        // Only copying happened, so nothing was added and the total is still 0.
        total(0)
        // reverse of 17: 71 is closed by the front digit 7; 17 is added
        press("1", "7", "R", "2", "00", "OK")
        compose.onNodeWithText("71 = 200").assertExists()
        press("ထည့်မှာ")
        total(200)
        // the doubles without 77
        press("အပူး", "1", "00", "OK")
        compose.onNodeWithText("77 = 100").assertExists()
        press("ထည့်မှာ")
        total(1100)
        // Once every held-back number has been dealt with, the closed-numbers panel is gone.
        compose.onNodeWithText("ပိတ်ထားသော နံပါတ်(များ)").assertDoesNotExist()
    }

    @Test fun addingToAVoucherPostsItsNewItems() {
        val id = stub.state.addVoucher(subId, 1, LocalDateTime.now(), listOf("12" to 500))
        val a = launch(Intent(appContext, KeypadActivity::class.java).putExtra("voucher_id", id)
            .putExtra("sub_user_name", "maung").putExtra("is_add_to_voucher", true))
        press("3", "4", "ငွေ", "2", "00", "OK")
        submit()
        waitUntil { a.isFinishing }
        assertEquals(listOf("12" to 500, "34" to 200), stub.state.vouchers.single().items.map { it.number to it.amount })
        assertEquals("စာရင်း 1 ခု ထပ်တိုးပြီးပါပြီ", ShadowToast.getTextOfLatestToast())
    }

    @Test fun viewOnlyAccountCannotSave() {
        // With the account flag false in UserPrefs, saving must show the paused-account toast,
        // leave the screen open and store nothing.
        appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putBoolean("USER_ACCOUNT_IS_ACTIVE", false).commit()
        val a = launch()
        press("3", "6", "ငွေ", "1", "00", "OK")
        submit()
        // Nothing goes to the network on a refusal, so idling Compose is enough before reading the
        // toast.
        compose.waitForIdle()
        assertEquals("သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        assertEquals(emptyList<Any>(), stub.state.vouchers)
    }

    @Test fun deleteKeySlashAmountsAndRemovingAnEntry() {
        launch()
        // The delete key removes the last digit, so 1, 2, 3 leaves 12.
        press("1", "2", "3", "ဖျက်")
        compose.onNodeWithText("12").assertExists()
        press("ငွေ", "5", "00")
        // A long press on the delete key clears both the number and the amount being keyed.
        compose.onAllNodesWithText("ဖျက်").onLast().performTouchInput { longClick() }
        compose.onNodeWithText("12").assertDoesNotExist()
        compose.onNodeWithText("500").assertDoesNotExist()
        // 12 at 500, its reverse 21 at 200
        press("1", "2", "ငွေ", "5", "00", "/", "2", "00")
        compose.onNodeWithText("500/200").assertExists()
        press("OK")
        total(700)
        // a long press on the row of 21 removes it
        compose.onAllNodesWithText("21").onFirst().performTouchInput { longClick() }
        total(500)
        compose.onNodeWithText("21").assertDoesNotExist()
        // the last amount stays for the next number
        press("4", "5", "OK")
        total(1000)
    }
}
