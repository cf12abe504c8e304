/*
 * Covers the sub-user list: the money figures on a row, adding, editing and deleting through
 * AddSubUserActivity, and the row buttons that open the keypad, voucher list and weekly summary.
 * Each next screen is built by hand from the intent the last one started, and the list is made to
 * load again with pause and resume after a change. The row, text and addSub helpers are top-level
 * so PasteTest shares them; fill types and saves the sub-user form.
 */
package com.synerel.two_d_online.subusers

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStub
import com.synerel.two_d_online.AddSubUserActivity
import com.synerel.two_d_online.MainActivity
import com.synerel.two_d_online.R
import com.synerel.two_d_online.RangeSummaryActivity
import com.synerel.two_d_online.SubUserListActivity
import com.synerel.two_d_online.VoucherListActivity
import com.synerel.two_d_online.appContext
import com.synerel.two_d_online.call
import com.synerel.two_d_online.keypad.KeypadActivity
import com.synerel.two_d_online.loginAsSeededAgent
import com.synerel.two_d_online.startBackend
import com.synerel.two_d_online.waitUntil
import java.time.LocalDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Row [i] of a RecyclerView once the adapter holds more than [i] rows, laid out. */
fun RecyclerView.row(i: Int = 0): View {
    waitUntil { (adapter?.itemCount ?: 0) > i }
    // Measuring and laying out by hand at 1080 by 4000 pixels makes the RecyclerView bind view
    // holders, without which findViewHolderForAdapterPosition returns null and the !! below fails.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return findViewHolderForAdapterPosition(i)!!.itemView
}

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Adds a sub-user of the seeded agent to the stand-in; returns its id. */
fun BackendStub.addSub(name: String = "mgmg") = call("add_sub_user.php", "username" to name, "password" to "pw1",
    "commission_rate" to 10, "compensation" to 80, "is_active" to 1, "parent_user_id" to 1).getInt("id")

@RunWith(RobolectricTestRunner::class)
class SubUserListTest {
    private lateinit var stub: BackendStub

    @Before fun setUp() { stub = startBackend(); loginAsSeededAgent() }
    @After fun tearDown() = stub.stop()

    private fun prefs() = appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
    // Returns the controller so a test can pause and resume the list later.
    private fun list(): ActivityController<SubUserListActivity> = Robolectric.buildActivity(SubUserListActivity::class.java).setup()
    private fun rv(a: android.app.Activity) = a.findViewById<RecyclerView>(R.id.recyclerView)
    // Takes the next started intent, or null when nothing was started since the last call.
    private fun next(a: android.app.Activity) = shadowOf(a).nextStartedActivity

    // The voucher's items 500 + 1500 give sales of 2,000; at the sub-user's 10% commission that is
    // 200, leaving 1,800.
    @Test
    fun commissionButtonOpensListWithFiguresFromVouchers() {
        val sub = stub.addSub()
        stub.state.addVoucher(sub, 1, LocalDateTime.now(), listOf("12" to 500, "34" to 1500))
        // MainActivity takes the user from its intent extras, not from UserPrefs.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(appContext, MainActivity::class.java)
            .putExtra("USER_ID", 1).putExtra("USER_NAME", "agent")).setup().get()
        main.findViewById<View>(R.id.btnCommission).performClick()
        val intent = next(main)
        assertEquals(SubUserListActivity::class.java.name, intent.component!!.className)

        val row = rv(Robolectric.buildActivity(SubUserListActivity::class.java, intent).setup().get()).row()
        assertEquals("mgmg", row.text(R.id.tvUsername))
        assertEquals("ရောင်းကြေး: 2,000", row.text(R.id.tvSales))
        assertEquals("ကော်မရှင် (10%): 200", row.text(R.id.tvCommission))
        assertEquals("ကျန်ငွေ: 1,800", row.text(R.id.tvNet))
    }

    // Runs under the my locale qualifier; the row must still load and show the name.
    @Test @Config(qualifiers = "my")
    fun listLoadsWhereTheLocaleHasItsOwnDigits() {
        stub.addSub()
        assertEquals("mgmg", rv(list().get()).row().text(R.id.tvUsername))
    }

    @Test
    fun addEditAndDeleteSubUser() {
        val ctl = list()
        val a = ctl.get()
        a.findViewById<View>(R.id.fabAdd).performClick()
        val add = Robolectric.buildActivity(AddSubUserActivity::class.java, next(a)).setup().get()
        add.fill("kyaw", "secret", "12", "80")
        waitUntil { add.isFinishing }
        assertEquals(listOf("kyaw/secret/12/80"), stub.state.subUsers.map { "${it.username}/${it.password}/${it.commissionRate}/${it.compensation}" })

        // The test relies on the resume to make the list fetch again, so the new row shows.
        ctl.pause().resume()
        rv(a).row().findViewById<View>(R.id.btnEdit).performClick()
        val editIntent = next(a)
        assertEquals(stub.state.subUsers[0].id, editIntent.getIntExtra("id", 0))
        val edit = Robolectric.buildActivity(AddSubUserActivity::class.java, editIntent).setup().get()
        assertEquals("kyaw", edit.findViewById<TextView>(R.id.etUsername).text.toString())
        // An empty password leaves the stored one as it was, as the check on secret below shows.
        edit.fill("kyaw2", "", "15", "90")
        waitUntil { edit.isFinishing }
        assertEquals("kyaw2/secret/15/90", stub.state.subUsers.single().let { "${it.username}/${it.password}/${it.commissionRate}/${it.compensation}" })

        ctl.pause().resume()
        waitUntil { rv(a).row().text(R.id.tvUsername) == "kyaw2" }
        rv(a).row().findViewById<View>(R.id.btnDelete).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { rv(a).adapter!!.itemCount == 0 }
        assertEquals(0, stub.state.subUsers.size)
    }

    @Test
    fun addRefusesBadInputAndViewOnlyAccount() {
        val intent = Intent(appContext, AddSubUserActivity::class.java).putExtra("parent_user_id", 1)
        val add = Robolectric.buildActivity(AddSubUserActivity::class.java, intent).setup().get()
        // Each case breaks one field: empty name, empty password, commission 101, compensation
        // 101; the four must each give a toast, no two alike.
        val cases = listOf(
            arrayOf("", "pw", "10", "80"), arrayOf("kyaw", "", "10", "80"),
            arrayOf("kyaw", "pw", "101", "80"), arrayOf("kyaw", "pw", "10", "101"))
        val messages = cases.map { (n, p, c, k) -> add.fill(n, p, c, k); ShadowToast.getTextOfLatestToast() }
        assertEquals(4, messages.filterNotNull().distinct().size)
        // With valid input but the account flag off, the form refuses with the paused-account
        // toast, stays open and saves nothing.
        prefs().edit().putBoolean("USER_ACCOUNT_IS_ACTIVE", false).commit()
        add.fill("kyaw", "pw", "10", "80")
        assertEquals("သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", ShadowToast.getTextOfLatestToast())
        assertEquals(false, add.isFinishing)
        assertEquals(0, stub.state.subUsers.size)
    }

    @Test
    fun rowOpensKeypadVouchersAndWeeklyUnlessClosed() {
        val sub = stub.addSub()
        val ctl = list()
        val a = ctl.get()
        rv(a).row().findViewById<View>(R.id.btnNewVoucher).performClick()
        val k = next(a)
        assertEquals(KeypadActivity::class.java.name, k.component!!.className)
        assertEquals(listOf(sub, "mgmg", 1, 1, "12:01 PM"), listOf(k.getIntExtra("sub_user_id", 0), k.getStringExtra("sub_user_name"),
            k.getIntExtra("parent_user_id", 0), k.getIntExtra("session_id", 0), k.getStringExtra("session_name")))
        // The vouchers and weekly buttons each start their screen with the row's sub-user id and
        // name.
        for ((button, screen) in listOf(R.id.btnVouchers to VoucherListActivity::class.java, R.id.btnWeekly to RangeSummaryActivity::class.java)) {
            rv(a).row().findViewById<View>(button).performClick()
            val i = next(a)
            assertEquals(screen.name, i.component!!.className)
            assertEquals(sub to "mgmg", i.getIntExtra("sub_user_id", 0) to i.getStringExtra("sub_user_name"))
        }
        // The first round turns the session off, the second the account; logging in again at the
        // start of each round sets the session back to active, so only one flag is off when the
        // new-voucher button is pressed.
        for ((key, message) in listOf("SELECTED_SESSION_IS_ACTIVE" to "သတ်မှတ်ချိန်ကျော်သွားပါပီ", "USER_ACCOUNT_IS_ACTIVE" to "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်")) {
            loginAsSeededAgent()
            prefs().edit().putBoolean(key, false).commit()
            ctl.pause().resume()
            rv(a).row().findViewById<View>(R.id.btnNewVoucher).performClick()
            // A refused row starts nothing, so next returns null.
            assertNull(next(a))
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
    }
}

/** Types the form of AddSubUserActivity and presses save. */
fun AddSubUserActivity.fill(name: String, password: String, commission: String, compensation: String) {
    // Sets username, password, commission and compensation in that order before saving, so each
    // call replaces all four fields.
    for ((id, v) in listOf(R.id.etUsername to name, R.id.etPassword to password, R.id.etCommission to commission, R.id.etCompensation to compensation))
        findViewById<TextView>(id).text = v
    findViewById<View>(R.id.btnSave).performClick()
}
