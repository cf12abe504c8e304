/*
 * Robolectric tests of changing the logged-in agent's password. One test reaches
 * ChangePasswordActivity through ProfileActivity's button and checks that the new password reaches
 * the backend's user 1, the saved session and the profile screen. The other checks that an empty
 * new password and a wrong current password are both refused. setUp starts the backend and logs in
 * before each test, and tearDown stops it.
 */
package com.synerel.two_d_online

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import backend.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChangePasswordActivityTest {
    private lateinit var stub: BackendStub

    @Before fun setUp() {
        stub = startBackend()
        loginAsSeededAgent()
    }
    @After fun tearDown() = stub.stop()

    /**
     * Fills both fields and presses save. Callers then poll with waitUntil for the effect instead
     * of asserting right after the click.
     */
    private fun submit(activity: ChangePasswordActivity, current: String, new: String) {
        activity.findViewById<EditText>(R.id.etCurrentPassword).setText(current)
        activity.findViewById<EditText>(R.id.etNewPassword).setText(new)
        activity.findViewById<Button>(R.id.btnSave).performClick()
    }

    @Test
    fun profileShowsTheAccountAndChangesThePassword() {
        val controller = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        val profile = controller.get()
        assertEquals("agent123", profile.findViewById<TextView>(R.id.tvPassword).text.toString())
        profile.findViewById<AppCompatButton>(R.id.btnChangePassword).performClick()
        val intent = shadowOf(profile).nextStartedActivity
        // The profile is paused and stopped here so that restart().resume() below brings it back,
        // and it must then show the new password.
        controller.pause().stop()
        val activity = Robolectric.buildActivity(ChangePasswordActivity::class.java, intent).setup().get()

        submit(activity, "agent123", "new-secret")
        waitUntil { activity.isFinishing }
        assertEquals("new-secret", stub.state.users.single { it.id == 1 }.password)
        assertEquals("new-secret",
            appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getString("SESSION_PASSWORD", null))
        controller.restart().resume()
        assertEquals("new-secret", profile.findViewById<TextView>(R.id.tvPassword).text.toString())
    }

    @Test
    fun wrongCurrentPasswordOrEmptyFieldIsRefused() {
        val activity = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        // The empty field is checked without waiting, so its toast is already there when the click
        // returns.
        submit(activity, "agent123", "")
        assertEquals("စကားဝှက် ထည့်ပါ", ShadowToast.getTextOfLatestToast())

        submit(activity, "wrong", "new-secret")
        // Save is enabled again once the rejected request comes back. That is the point at which
        // the error toast can be checked.
        waitUntil { activity.findViewById<Button>(R.id.btnSave).isEnabled }
        assertEquals("Current password is wrong", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertEquals("agent123", stub.state.users.single { it.id == 1 }.password)
    }
}
