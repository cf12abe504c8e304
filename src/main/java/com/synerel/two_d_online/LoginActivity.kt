/*
 * Checks that a username and password were typed and posts them to the backend. On a success
 * answer it stores the session in UserPrefs and opens MainActivity with the user's id and name.
 * The login button is disabled while the request runs and enabled again on every answer. A failed
 * status shows the backend's message; no answer shows a network error.
 */
package com.synerel.two_d_online

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity() {

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)

        btnLogin.setOnClickListener { login() }
    }

    private fun login() {
        val username = etUsername.text.toString().trim()
        // Both values are trimmed, and the trimmed password is what gets stored as
        // SESSION_PASSWORD.
        val password = etPassword.text.toString().trim()

        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "အမည်နှင့် စကားဝှက် ထည့်ပါ", Toast.LENGTH_SHORT).show()
            return
        }

        btnLogin.isEnabled = false
        Backend.request(
            "https://backend-host.example/backend/login.php",
            mapOf("username" to username, "password" to password)
        ) { json ->
            btnLogin.isEnabled = true
            if (json == null) {
                Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
            } else if (json.optString("status") == "success") {
                val userId = json.getInt("user_id")
                // Falls back to the typed username when the answer has none.
                val userName = json.optString("username", username)
                val editor = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
                    .putInt("USER_ID", userId)
                    .putString("USER_NAME", userName)
                    .putString("SESSION_PASSWORD", password)
                // These are written only when present, so an absent key leaves any earlier stored
                // value in place.
                if (json.has("commission")) editor.putInt("USER_COMMISSION", json.getInt("commission"))
                if (json.has("compensation")) editor.putInt("USER_COMPENSATION", json.getInt("compensation"))
                // apply commits asynchronously; the id and name also travel to MainActivity as
                // intent extras.
                editor.apply()

                startActivity(
                    Intent(this, MainActivity::class.java)
                        .putExtra("USER_ID", userId)
                        .putExtra("USER_NAME", userName)
                )
                // Finished so that back from MainActivity does not return to this screen.
                finish()
            } else {
                Toast.makeText(this, json.optString("message", "Login Failed"), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
