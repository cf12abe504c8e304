/*
 * Drives the voucher list and voucher detail screens under Robolectric against a backend stub that
 * is started fresh for each test. Setup starts the stub, logs in, then creates one sub-user whose
 * vouchers are seeded straight into the stub's state. Each screen is built with the same extras it
 * gets in the app, and results are checked on both sides: the views on screen and the stub's
 * stored vouchers. Server round trips finish asynchronously, so checks after a click wait on the
 * view with waitUntil before asserting.
 */
package com.synerel.two_d_online.subusers

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStub
import com.synerel.two_d_online.R
import com.synerel.two_d_online.VoucherDetailActivity
import com.synerel.two_d_online.VoucherListActivity
import com.synerel.two_d_online.appContext
import com.synerel.two_d_online.keypad.KeypadActivity
import com.synerel.two_d_online.loginAsSeededAgent
import com.synerel.two_d_online.startBackend
import com.synerel.two_d_online.waitUntil
import java.time.LocalDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VoucherTest {
    private lateinit var stub: BackendStub
    /**
     * Id returned by stub.addSub() in setUp; every seeded voucher and the list's sub_user_id extra
     * use it.
     */
    private var sub = 0

    /**
     * Order matters: the backend must be running before login, and the sub-user is added after
     * login.
     */
    @Before fun setUp() { stub = startBackend(); loginAsSeededAgent(); sub = stub.addSub() }
    @After fun tearDown() = stub.stop()

    /** A voucher of the sub-user created [minutesAgo]; the list shows the voucher's date. */
    private fun voucher(minutesAgo: Long): Int {
        // A nonzero minutesAgo makes the voucher older; the test with 10 minutes expects delete to
        // be refused, while 0 minutes allows it.
        val at = LocalDateTime.now().minusMinutes(minutesAgo)
        // The date comes from the shifted time, so the list queries the voucher's own day even
        // across midnight (at 00:05 with 10 minutes ago, it is the previous day); commit() writes
        // before the activity reads it.
        appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putString("SELECTED_DATE", at.toLocalDate().toString()).commit()
        // Session 1 with 500 + 1500 gives a total of 2,000 and, as the first voucher of this
        // sub-user, session and day, voucher number 1 ("#01").
        return stub.state.addVoucher(sub, 1, at, listOf("12" to 500, "34" to 1500))
    }

    /**
     * The name "mgmg" is passed here and must appear later in the copied voucher text.
     */
    private fun list() = Robolectric.buildActivity(VoucherListActivity::class.java,
        Intent(appContext, VoucherListActivity::class.java).putExtra("sub_user_id", sub).putExtra("sub_user_name", "mgmg")).setup().get()

    private fun detail(id: Int) = Robolectric.buildActivity(VoucherDetailActivity::class.java,
        Intent(appContext, VoucherDetailActivity::class.java).putExtra("voucher_id", id)).setup().get()

    /**
     * Each LinearLayout child is one item row; its first two TextViews are joined as
     * "number=amount", e.g. "12=500", and any other children are skipped.
     */
    private fun VoucherDetailActivity.items(): List<String> {
        val c = findViewById<LinearLayout>(R.id.itemsContainer)
        return (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<LinearLayout>()
            .map { r -> (0..1).joinToString("=") { (r.getChildAt(it) as TextView).text } }
    }

    /**
     * Clicks the positive button of the most recent dialog, so it must follow the click that opens
     * that dialog.
     */
    private fun confirm() = (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    @Test
    fun listShowsOpensAndDeletesVoucher() {
        val id = voucher(0)
        val a = list()
        val row = a.findViewById<RecyclerView>(R.id.recyclerView).row()
        assertEquals(listOf("#01", "2 ကွက်", "2,000 ကျပ်"), listOf(row.text(R.id.tvVoucherNo), row.text(R.id.tvItemCount), row.text(R.id.tvTotal)))
        // Only the prefix is compared because created_at also carries the time of day.
        assertTrue(row.text(R.id.tvCreatedAt).startsWith(stub.state.vouchers[0].date.toString()))
        row.performClick()
        // Robolectric records the started intent instead of launching the activity, so its target
        // and extra can be read back.
        val open = shadowOf(a).nextStartedActivity
        assertEquals(VoucherDetailActivity::class.java.name to id, open.component!!.className to open.getIntExtra("voucher_id", 0))

        row.findViewById<View>(R.id.btnDelete).performClick()
        confirm()
        // Deletion goes through the stub over HTTP, so the adapter is polled until it is empty.
        waitUntil { a.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 0 }
        assertEquals(0, stub.state.vouchers.size)
    }

    @Test
    fun expiredVoucherIsNotDeletedAndIsLocked() {
        val id = voucher(10)
        val a = list()
        a.findViewById<RecyclerView>(R.id.recyclerView).row().findViewById<View>(R.id.btnDelete).performClick()
        // The refusal is only a toast: no confirm dialog opens, and the stored voucher stays.
        assertEquals("သတ်မှတ်ချိန်ကျော်သွားပါပီ", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestDialog())
        assertEquals(1, stub.state.vouchers.size)

        val d = detail(id)
        // Items load asynchronously; the lock on Edit and Add is checked only after both rows are
        // shown.
        waitUntil { d.items().size == 2 }
        assertEquals(View.GONE, d.findViewById<View>(R.id.btnEdit).visibility)
        assertEquals(View.GONE, d.findViewById<View>(R.id.btnAdd).visibility)
    }

    @Test
    fun detailEditsDeletesCopiesAndAddsItems() {
        val id = voucher(0)
        val d = detail(id)
        waitUntil { d.items().size == 2 }
        assertEquals(listOf("12=500", "34=1,500"), d.items())
        assertEquals("2,000 KS", d.findViewById<TextView>(R.id.tvTotal).text.toString())

        d.findViewById<View>(R.id.btnEdit).performClick()
        val container = d.findViewById<LinearLayout>(R.id.itemsContainer)
        // In edit mode, tapping the first item row opens the edit dialog holding etNumber and
        // etAmount.
        container.getChildAt(0).performClick()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etNumber)!!.setText("21")
        dialog.findViewById<EditText>(R.id.etAmount)!!.setText("700")
        confirm()
        waitUntil { d.items().firstOrNull() == "21=700" }
        assertEquals(listOf("21" to 700, "34" to 1500), stub.state.vouchers.single().items.map { it.number to it.amount })
        // New total: 700 + 1500 = 2,200.
        assertEquals("2,200 KS", d.findViewById<TextView>(R.id.tvTotal).text.toString())

        // The second item row is reached at child index 2, not 1, since the container holds
        // children other than rows (items() filters them out).
        container.getChildAt(2).performLongClick()
        confirm()
        waitUntil { d.items() == listOf("21=700") }
        assertEquals(listOf("21" to 700), stub.state.vouchers.single().items.map { it.number to it.amount })

        d.findViewById<View>(R.id.btnCopy).performClick()
        val clip = (appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The copied text pads the number ("21  =700") and includes the 700 KS total and the
        // sub-user name.
        assertTrue(clip, clip.contains("21  =700") && clip.contains("700 KS") && clip.contains("mgmg"))

        d.findViewById<View>(R.id.btnAdd).performClick()
        val k = shadowOf(d).nextStartedActivity
        assertEquals(KeypadActivity::class.java.name, k.component!!.className)
        // Add reopens the keypad for this voucher, with is_add_to_voucher set to true so the
        // keypad adds to it.
        assertEquals(id to true, k.getIntExtra("voucher_id", 0) to k.getBooleanExtra("is_add_to_voucher", false))
    }
}
