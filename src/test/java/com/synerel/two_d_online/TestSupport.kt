package com.synerel.two_d_online

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import backend.BackendStub
import com.synerel.two_d_online.ledger.AppState
import com.synerel.two_d_online.store.CommissionStore
import com.synerel.two_d_online.store.LedgerDataStore
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the backend stand-in (stubs/) afresh from its seed and points the app at it. The port stays
 * the same for the whole test run, since the app reads its backend address once per object; the
 * app's static stores are emptied, as a new process would have them.
 */
fun startBackend(): BackendStub {
    // The first call picks a free port and keeps it in a system property, so every later test in
    // this JVM uses the same one.
    val port = System.getProperty("backend.port")?.toInt()
        ?: ServerSocket(0).use { it.localPort }.also { System.setProperty("backend.port", "$it") }
    val stub = BackendStub.start(File("stubs/seed.json"), port)
    System.setProperty("backend.url", stub.baseUrl)
    // Runs after backend.url is set, so the reset state is paired with the fresh backend.
    restartProcess()
    return stub
}

/** Empties the app's static state as a new process has it; what the stores saved stays. */
fun restartProcess() {
    AppState.appContext = null
    val store = CommissionStore::class.java
    // Clearing "loaded" makes the store read its saved data again, as a new process would.
    store.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
    (store.getDeclaredField("submissions").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    LedgerDataStore.clearCache()
    CommissionActivity.initializeFromSubUsers(emptyList())
}

/**
 * The Compose rule for the app's screens. Its default dispatcher is unconfined: a LaunchedEffect would go
 * on after `withContext(Dispatchers.IO)` on the IO thread and touch views there, which the app, on the
 * main dispatcher, never does. This one resumes effects on the main thread, as the app has them.
 */
@OptIn(ExperimentalTestApi::class)
fun composeRule(): ComposeTestRule = createEmptyComposeRule(StandardTestDispatcher())

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** What LoginActivity saves for the seeded agent. */
fun loginAsSeededAgent() {
    appContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
        .putInt("USER_ID", 1).putString("USER_NAME", "agent").putString("SESSION_PASSWORD", "agent123")
        .putInt("SELECTED_SESSION_ID", 1).putString("SELECTED_SESSION_NAME", "12:01 PM")
        .putBoolean("SELECTED_SESSION_IS_ACTIVE", true).commit()
}

/**
 * Shared by every test in the JVM; destroyLaunched empties it.
 */
private val launched = mutableListOf<ActivityController<*>>()

/** Starts an activity as the system does; [destroyLaunched] ends it after the test. */
fun <T : Activity> launch(cls: Class<T>, intent: android.content.Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(cls, intent).setup().also { launched += it }

/**
 * Ends what [launch] started and runs what that posts to the main looper: a Compose screen left
 * running, or a disposal left half done, keeps later tests' Compose from getting idle.
 */
fun destroyLaunched() {
    // Skips activities a test has already destroyed itself.
    launched.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    launched.clear()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper until [condition] holds; the app's network calls answer on other threads. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // Throws once the time runs out, so a stuck screen fails the test instead of hanging it.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        // The short sleep lets the app's network threads make progress between passes.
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

/** Calls an endpoint of the stand-in as the app does (form POST), for setting up what a test needs. */
fun BackendStub.call(endpoint: String, vararg params: Pair<String, Any>): org.json.JSONObject {
    val conn = java.net.URL(baseUrl + endpoint).openConnection() as java.net.HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    // Only values are URL-encoded; the keys used here are plain ASCII names.
    val body = params.joinToString("&") { "${it.first}=${java.net.URLEncoder.encode(it.second.toString(), "UTF-8")}" }
    conn.outputStream.use { it.write(body.toByteArray()) }
    // Expects a JSON object body; any other answer throws.
    return org.json.JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
}
