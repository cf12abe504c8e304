package com.synerel.two_d_online

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The one place that reads the backend address: with the JVM system property `backend.url` set
 * (e.g. "http://127.0.0.1:8080/backend/"), every backend address is moved under it; without it,
 * the address given in the code is used as it is.
 */
object Backend {
    fun url(address: String): String {
        val base = System.getProperty("backend.url") ?: return address
        return base + address.substringAfter("/backend/")
    }

    /**
     * Calls [address] off the main thread, as a form POST when [form] is given, else a GET, and
     * hands the JSON answer (null when there is none) to [onResult] on the main thread.
     */
    fun request(address: String, form: Map<String, String>?, onResult: (JSONObject?) -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        Executors.newSingleThreadExecutor().execute {
            val json = try {
                val conn = URL(url(address)).openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                if (form != null) {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    // Only the values are URL-encoded; the keys are sent as written.
                    val body = form.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            // onResult runs once per call on the main thread, with null after any exception.
            handler.post { onResult(json) }
        }
    }
}
