/*
 * Shows the user's name, commission, compensation and session password, all read from the
 * "UserPrefs" shared preferences, and opens ChangePasswordActivity when asked. onCreate fills
 * every field once. onResume reads the preferences again but updates only the password, so the
 * other values stay as first read for as long as this activity instance lives.
 */
package com.synerel.two_d_online

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

class ProfileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        val tvUserName = findViewById<TextView>(R.id.tvUsername)
        val tvCommission = findViewById<TextView>(R.id.tvCommission)
        val tvCompensation = findViewById<TextView>(R.id.tvCompensation)
        val tvSessionPassword = findViewById<TextView>(R.id.tvPassword)
        val btnBack = findViewById<ImageView>(R.id.btnBack)
        val btnChangePassword = findViewById<AppCompatButton>(R.id.btnChangePassword)

        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)

        val userName = prefs.getString("USER_NAME", "N/A")
        val sessionPassword = prefs.getString("SESSION_PASSWORD", "******")
        val commission = prefs.getInt("USER_COMMISSION", 0)
        // Missing keys fall back to fixed defaults: commission 0 and compensation 85, so an empty
        // store shows "0%" and "85%".
        val compensation = prefs.getInt("USER_COMPENSATION", 85)

        tvUserName.text = userName
        // Stored integers get a percent sign appended, so a stored 12 is shown as "12%".
        tvCommission.text = "$commission%"
        tvCompensation.text = "$compensation%"
        tvSessionPassword.text = sessionPassword

        // Back only finishes this activity; nothing is written to preferences here.
        btnBack.setOnClickListener {
            finish()
        }

        btnChangePassword.setOnClickListener {
            startActivity(Intent(this, ChangePasswordActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Back from ChangePasswordActivity, the password it stored shows.
        findViewById<TextView>(R.id.tvPassword).text = getSharedPreferences("UserPrefs", MODE_PRIVATE).getString("SESSION_PASSWORD", "******")
    }
}
