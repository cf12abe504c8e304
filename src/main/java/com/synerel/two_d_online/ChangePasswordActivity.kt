/*
 * Sends the current and new password, with the stored user id, to the backend and handles the JSON
 * answer on the main thread. Empty fields are stopped before any request. On a success status the
 * stored SESSION_PASSWORD is replaced and the screen closes; otherwise the backend's message or a
 * network error is shown.
 */
package com.synerel.two_d_online

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class ChangePasswordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        val etCurrentPassword = findViewById<EditText>(R.id.etCurrentPassword)
        val etNewPassword = findViewById<EditText>(R.id.etNewPassword)
        val btnSave = findViewById<Button>(R.id.btnSave)
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        // This is the preference file LoginActivity writes USER_ID and SESSION_PASSWORD into; an
        // absent USER_ID is sent as "0".
        val prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)

        btnSave.setOnClickListener {
            // Both values are trimmed, so leading or trailing spaces never reach the backend.
            val current = etCurrentPassword.text.toString().trim()
            val newPassword = etNewPassword.text.toString().trim()
            if (current.isEmpty() || newPassword.isEmpty()) {
                Toast.makeText(this, "စကားဝှက် ထည့်ပါ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The button is enabled again in the callback for every outcome, so a second tap
            // cannot send another request while one is pending.
            btnSave.isEnabled = false
            Backend.request(
                "https://backend-host.example/backend/change_password.php",
                mapOf(
                    "user_id" to prefs.getInt("USER_ID", 0).toString(),
                    "current_password" to current,
                    "new_password" to newPassword
                )
            ) { json ->
                btnSave.isEnabled = true
                // Null covers any exception in Backend.request, including a body that is not JSON
                // or an HTTP error status that makes the input stream throw.
                if (json == null) {
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
                } else if (json.optString("status") == "success") {
                    prefs.edit().putString("SESSION_PASSWORD", newPassword).apply()
                    Toast.makeText(this, "စကားဝှက် ပြောင်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
