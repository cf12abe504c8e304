/*
 * Robolectric tests of LoginActivity against the BackendStub. Logging in as the seeded agent must
 * store the session in "UserPrefs" and start MainActivity, whose dashboard then shows today's
 * figures. A wrong password or an empty field must leave the user on the login screen with nothing
 * stored. setUp only starts the backend, so each test logs in itself through login().
 */
package com.synerel.two_d_online

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.BackendStub
import java.time.LocalDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var stub: BackendStub

    @Before fun setUp() { stub = startBackend() }
    @After fun tearDown() = stub.stop()

    /**
     * Builds a fresh activity, fills both fields and clicks login. The result arrives later, so
     * callers wait for it.
     */
    private fun login(username: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etUsername).setText(username)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun seededAgentReachesTheDashboardWithItsFigures() {
        // One sub-user with one voucher in today's session 1 gives 700 + 505 = 1205 of sales.
        stub.call("add_sub_user.php", "username" to "Ko Aung", "password" to "p", "commission_rate" to 5,
            "compensation" to 80, "is_active" to 1, "parent_user_id" to 1)
        stub.state.addVoucher(stub.state.subUsers.single().id, 1, LocalDateTime.now(), listOf("12" to 700, "34" to 505))

        val login = login("agent", "agent123")
        waitUntil { login.isFinishing }
        val started = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(1, started.getIntExtra("USER_ID", 0))
        assertEquals("agent", started.getStringExtra("USER_NAME"))
        val prefs = appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        assertEquals("agent123", prefs.getString("SESSION_PASSWORD", null))
        // Commission 10 and compensation 85 belong to the seeded agent's account, not to the
        // sub-user's 5 and 80.
        assertEquals(10, prefs.getInt("USER_COMMISSION", 0))
        assertEquals(85, prefs.getInt("USER_COMPENSATION", 0))

        // The dashboard: the active session's sales of today, the agent's 10% commission and the net.
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        val sales = main.findViewById<TextView>(R.id.tvSales)
        // Sales are shown with a thousands separator. 10 % of 1205 is 120.5, shown as 120, and the
        // net is 1205 - 120 = 1085.
        waitUntil { sales.text.startsWith("1,205") }
        assertEquals("ကော်မရှင်ခ (10%)", main.findViewById<TextView>(R.id.tvCommissionLabel).text.toString())
        assertEquals("120 ကျပ်", main.findViewById<TextView>(R.id.tvCommission).text.toString())
        assertEquals("1,085 ကျပ်", main.findViewById<TextView>(R.id.tvTotal).text.toString())
        assertEquals("(12:01 PM)", main.findViewById<TextView>(R.id.tvSelectedTime).text.toString())
    }

    @Test
    fun wrongPasswordOrEmptyFieldStaysOnLogin() {
        val wrong = login("agent", "nope")
        // A toast of any text shows that the failed request has returned. From then on nothing may
        // have been started or saved.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertFalse(wrong.isFinishing)
        assertNull(shadowOf(wrong).nextStartedActivity)
        assertTrue(appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).all.isEmpty())

        // Cleared so that the next toast read can only come from the empty-field case.
        ShadowToast.reset()
        val empty = login("agent", "")
        // The empty field is caught without a wait, and the login button stays enabled for another
        // try.
        assertEquals("အမည်နှင့် စကားဝှက် ထည့်ပါ", ShadowToast.getTextOfLatestToast())
        assertTrue(empty.findViewById<Button>(R.id.btnLogin).isEnabled)
        assertFalse(empty.isFinishing)
    }
}
