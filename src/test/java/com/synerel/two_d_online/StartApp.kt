package com.synerel.two_d_online

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (README): starts the backend stand-in, launches the launcher activity under
 * Robolectric against it and saves a screenshot of what it shows. Run with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h720dp")
class StartApp {
    @Test
    fun start() {
        // The same setup the tests use, so the first screen talks to the local backend.
        val stub = startBackend()
        println("Backend stand-in: ${stub.baseUrl}")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Waits for layout; a zero-width view would make Bitmap.createBitmap throw.
        waitUntil { activity.window.decorView.width > 0 }
        println("Screenshot of the first screen: ${saveScreenshot(activity, "start")}")
        stub.stop()
    }
}
