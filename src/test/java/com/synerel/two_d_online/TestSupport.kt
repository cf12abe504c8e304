package com.synerel.two_d_online

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import backend.BackendStub
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in (stubs/) with its seed and points the app at it. */
fun startBackend(): BackendStub {
    val stub = BackendStub.start(File("stubs/seed.json"))
    System.setProperty("backend.url", stub.baseUrl)
    return stub
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** What LoginActivity saves for the seeded agent. */
fun loginAsSeededAgent() {
    appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
        .putInt("USER_ID", 1).putString("USER_NAME", "agent").putString("SESSION_PASSWORD", "agent123")
        .putInt("SELECTED_SESSION_ID", 1).putString("SELECTED_SESSION_NAME", "12:01 PM")
        .putBoolean("SELECTED_SESSION_IS_ACTIVE", true).commit()
}

/** Runs the main looper until [condition] holds; the app's network calls answer on other threads. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** Draws the activity's window into target/screens/<name>.png (needs @GraphicsMode(NATIVE)). */
fun saveScreenshot(activity: Activity, name: String): File {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val file = File("target/screens/$name.png").absoluteFile
    file.parentFile.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
