/*
 * Robolectric tests of MainActivity's dashboard. They cover how it reacts when the backend
 * deletes, disables or re-enables the agent, and how it shows each admin message once. They also
 * cover how the session menu and date picker change its figures, and how the drawer opens the
 * closed and front number lists. dashboard() starts the activity with the seeded agent's extras
 * and waits for the session time to show. nextRefresh() runs the 5-second refresh and lets its
 * results reach the main thread, and controller is kept so a test can close the dashboard.
 */
package com.synerel.two_d_online

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.BackendStub
import com.google.android.material.navigation.NavigationView
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var stub: BackendStub

    @Before fun setUp() {
        stub = startBackend()
        loginAsSeededAgent()
    }
    @After fun tearDown() = stub.stop()

    private lateinit var controller: ActivityController<MainActivity>

    private fun dashboard(): MainActivity {
        // USER_ID 1 and USER_NAME "agent" are the same extras the login passes on for the seeded
        // agent.
        val intent = Intent(appContext, MainActivity::class.java).putExtra("USER_ID", 1).putExtra("USER_NAME", "agent")
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        // A non-empty session time is taken as the sign that the sessions have loaded.
        waitUntil { activity.findViewById<TextView>(R.id.tvSelectedTime).text.isNotEmpty() }
        return activity
    }

    /** Lets the dashboard's 5-second refresh (session check, figures, admin message) run once more. */
    private fun nextRefresh() {
        // idleFor fires the delayed refresh. The sleep lets the request it starts finish, and the
        // second idle runs whatever that request posts back to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val prefs get() = appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)

    @Test
    fun deletedAccountIsSentBackToLogin() {
        val main = dashboard()
        // With user 1 deleted, the next refresh's account check leads to a dialog. Its OK button
        // must open the login screen with the task cleared, finish the dashboard and remove
        // USER_ID from the prefs.
        stub.state.deleteUser(1)
        nextRefresh()
        waitUntil { (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message) != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component!!.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(main.isFinishing)
        assertFalse(prefs.contains("USER_ID"))
    }

    @Test
    fun disabledAccountBecomesViewOnlyAndStays() {
        val main = dashboard()
        // A disabled account keeps the dashboard open but stores USER_ACCOUNT_IS_ACTIVE as false.
        // Enabling it again sets the flag back to true on a later refresh.
        stub.state.disableUser(1)
        nextRefresh()
        waitUntil { !prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true) }
        assertEquals("သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည် (View Only)", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)

        stub.state.enableUser(1)
        nextRefresh()
        waitUntil { prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", false) }
    }

    /**
     * Gathers every TextView's text under a view, depth first, so a dialog's message is found
     * however deep its layout nests it.
     */
    private fun texts(v: android.view.View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun adminMessagePopsUpOncePerMessage() {
        dashboard()
        // The backend's seeded admin message pops up on the first load.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val seeded = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(stub.state.adminMessage!!.text in texts(seeded.window!!.decorView))
        seeded.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        nextRefresh()
        // After OK and one more refresh no new dialog appears: the latest dialog is still the
        // dismissed one, so the same message is not shown again.
        assertTrue(ShadowDialog.getLatestDialog() === seeded && !seeded.isShowing)

        // A different text counts as a new message, so it pops up once more.
        stub.state.postMessage("ဒီနေ့ 4:30 PM ပိတ်ပါမည်")
        nextRefresh()
        waitUntil { ShadowDialog.getLatestDialog() !== seeded }
        assertTrue("ဒီနေ့ 4:30 PM ပိတ်ပါမည်" in texts(ShadowDialog.getLatestDialog().window!!.decorView))

        // a closed dashboard checks the account no more
        controller.pause().stop().destroy()
        stub.state.disableUser(1)
        nextRefresh()
        // Same wait as nextRefresh plus another sleep and idle, so a refresh still running would
        // have had time to store false.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true))
    }

    @Test
    fun sessionMenuAndDateChangeTheFigures() {
        // Today's session 1 sells 1000, today's session 2 sells 300 and yesterday's session 2
        // sells 2000, so each menu or date choice gives a different total.
        val subUser = stub.call("add_sub_user.php", "username" to "Ko Aung", "password" to "p", "commission_rate" to 5,
            "compensation" to 80, "is_active" to 1, "parent_user_id" to 1).getInt("id")
        stub.state.addVoucher(subUser, 1, LocalDateTime.now(), listOf("12" to 1000))
        stub.state.addVoucher(subUser, 2, LocalDateTime.now(), listOf("40" to 300))
        stub.state.addVoucher(subUser, 2, LocalDateTime.now().minusDays(1), listOf("41" to 2000))
        val main = dashboard()
        val sales = main.findViewById<TextView>(R.id.tvSales)
        waitUntil { sales.text.startsWith("1,000") }

        main.findViewById<LinearLayout>(R.id.layoutTimeSelect).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The menu marks the selected session with ✓.
        assertEquals("12:01 PM ✓", popup.menu.getItem(0).title.toString())
        // Item 1 is session 2. Choosing it must change the shown time and the saved
        // SELECTED_SESSION_ID.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(1))
        waitUntil { sales.text.startsWith("300 ") }
        assertEquals("(04:30 PM)", main.findViewById<TextView>(R.id.tvSelectedTime).text.toString())
        assertEquals(2, prefs.getInt("SELECTED_SESSION_ID", 0))

        main.findViewById<android.view.View>(R.id.btnDatePicker).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val yesterday = LocalDate.now().minusDays(1)
        // DatePickerDialog months count from zero, hence monthValue - 1.
        picker.updateDate(yesterday.year, yesterday.monthValue - 1, yesterday.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { sales.text.startsWith("2,000") }
        assertEquals(yesterday.toString(), prefs.getString("SELECTED_DATE", ""))
        // 10 % of yesterday's 2000 gives the 200 commission.
        assertEquals("200 ကျပ်", main.findViewById<TextView>(R.id.tvCommission).text.toString())
    }

    @Test
    fun drawerOpensTheNumberListsOfTheSelectedSession() {
        val main = dashboard()
        val nav = main.findViewById<NavigationView>(R.id.nav_view)
        // The drawer item only starts an intent, so the test builds the next activity from that
        // intent itself.
        nav.menu.performIdentifierAction(R.id.nav_closed_numbers, 0)
        val closed = Robolectric.buildActivity(ViewClosedNumbersActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = closed.findViewById<ListView>(R.id.listView)
        waitUntil { list.adapter != null }
        // The closed-numbers list for today's session 1 holds 13 and 31 from the backend's data.
        assertEquals(listOf("13", "31"), (0 until list.adapter.count).map { list.adapter.getItem(it) })

        nav.menu.performIdentifierAction(R.id.nav_front_numbers, 0)
        val front = Robolectric.buildActivity(ViewFrontNumbersActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val frontList = front.findViewById<ListView>(R.id.listView)
        waitUntil { frontList.adapter != null }
        assertEquals("7", frontList.adapter.getItem(0))

        // Session 2 has none today: the screen says so.
        prefs.edit().putInt("SELECTED_SESSION_ID", 2).commit()
        // Session 2 is committed before the screen is built, so the screen reads it when it
        // starts. With no numbers the adapter is still set and the empty text is shown.
        val empty = Robolectric.buildActivity(ViewClosedNumbersActivity::class.java).setup().get()
        waitUntil { empty.findViewById<ListView>(R.id.listView).adapter != null }
        val tvEmpty = empty.findViewById<TextView>(R.id.tvEmpty)
        assertEquals(android.view.View.VISIBLE, tvEmpty.visibility)
        assertEquals("ဂဏန်း မရှိပါ", tvEmpty.text.toString())
    }
}
