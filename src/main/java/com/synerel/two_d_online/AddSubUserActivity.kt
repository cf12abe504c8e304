/*
 * Shows a form for creating or editing a sub-user under a parent user and sends it to a backend as
 * an HTTP form POST. onCreate reads the parent id from the launching Intent and closes at once if
 * it is 0. An "id" extra switches the screen into edit mode and prefills the fields from extras;
 * otherwise fetchNextId asks the server for the number to display. Saving is gated on a stored
 * account-active flag, then saveSubUser validates on the main thread, posts from a background
 * executor and hands the reply back through a main-looper Handler to handleResponse, which closes
 * the screen on success.
 */
package com.synerel.two_d_online

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

class AddSubUserActivity : AppCompatActivity() {

    /**
     * Endpoint file names are appended to this value by plain string concatenation.
     */
    private val BASE_URL = Backend.url("https://backend-host.example/backend/")

    private lateinit var etUsername: TextInputEditText
    private lateinit var etPassword: TextInputEditText
    private lateinit var etCommission: TextInputEditText
    private lateinit var etCompensation: TextInputEditText
    private lateinit var switchAccountStatus: SwitchCompat
    private lateinit var tvStatusLabel: TextView
    private lateinit var btnSave: FloatingActionButton
    private lateinit var btnBack: ImageView
    private lateinit var tvNextId: TextView

    /**
     * 0 means no parent id was supplied, and onCreate finishes the activity in that case, so the
     * later methods only run with a non-zero value.
     */
    private var parentUserId: Int = 0
    /**
     * Set only in onCreate, when the Intent carries an "id" extra; it picks the update endpoint
     * and makes the request send "id" instead of "parent_user_id".
     */
    private var isEditMode = false
    private var editId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_sub_user)

        // Init Views
        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        etCommission = findViewById(R.id.etCommission)
        etCompensation = findViewById(R.id.etCompensation)
        switchAccountStatus = findViewById(R.id.switchAccountStatus)
        tvStatusLabel = findViewById(R.id.tvStatusLabel)
        btnSave = findViewById(R.id.btnSave)
        btnBack = findViewById(R.id.btnBack)
        tvNextId = findViewById(R.id.tvNextId)

        // Get parent user ID
        parentUserId = intent.getIntExtra("parent_user_id", 0)

        // The return is needed because finish() does not end onCreate; without it, the listeners
        // would still be attached and the next-id request would still start.
        if (parentUserId == 0) {
            Toast.makeText(this, "Parent user ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Switch Listener
        switchAccountStatus.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                tvStatusLabel.text = "ON"
                tvStatusLabel.setTextColor(resources.getColor(android.R.color.holo_green_dark, null))
            } else {
                tvStatusLabel.text = "OFF"
                tvStatusLabel.setTextColor(resources.getColor(android.R.color.holo_red_dark, null))
            }
        }

        // Check Edit Mode
        if (intent.hasExtra("id")) {
            isEditMode = true
            editId = intent.getIntExtra("id", -1)
            // Falls back to the internal id, so an Intent with id 42 and no "display_id" shows
            // "42".
            val displayId = intent.getIntExtra("display_id", editId)
            tvNextId.text = displayId.toString()

            etUsername.setText(intent.getStringExtra("username") ?: "")
            etPassword.setText(intent.getStringExtra("password") ?: "")
            etCommission.setText(intent.getIntExtra("commission_rate", 0).toString())
            etCompensation.setText(intent.getIntExtra("compensation", 85).toString())
            // The listener is already registered, so this assignment updates the label only when
            // it actually changes the switch state.
            switchAccountStatus.isChecked = intent.getIntExtra("is_active", 1) == 1
        } else {
            // Add Mode - Get Next ID
            fetchNextId()
        }

        // Buttons
        btnBack.setOnClickListener {
            finish()
        }

        btnSave.setOnClickListener {
            // A missing key counts as active, so saving is blocked only when other code has stored
            // false under this key.
            val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
            val isAccountActive =
                prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true) // Default to true if unknown

            if (!isAccountActive) {
                Toast.makeText(
                    this,
                    "\u101e\u1004\u1037\u103a\u1021\u1000\u1031\u102c\u1004\u1037\u103a\u1000\u102d\u102f \u101a\u102c\u101a\u102e\u1015\u102d\u1010\u103a\u1011\u102c\u1038\u1015\u102b\u101e\u100a\u103a",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            // Validation happens inside saveSubUser, so the account check runs first and an
            // inactive account gets its message even for invalid input.
            saveSubUser()
        }
    }

    /**
     * Runs a GET off the main thread and parses the reply on the main thread. Only a "success"
     * reply with "next_id" changes the label, so {"status":"success","next_id":7} shows "7". A
     * non-200 reply or a non-success status leaves it as it was, while unparseable JSON or a
     * network exception shows "1".
     */
    private fun fetchNextId() {
        // Each call creates a new single-thread executor, shut down once its one task is given.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL(BASE_URL + "get_next_sub_user_id.php?parent_user_id=" + parentUserId)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    // View updates are posted to the main looper because views may only be touched
                    // on the UI thread.
                    handler.post {
                        try {
                            val json = JSONObject(response)
                            if (json.getString("status") == "success") {
                                val nextId = json.getInt("next_id")
                                tvNextId.text = nextId.toString()
                            }
                        } catch (e: Exception) {
                            tvNextId.text = "1"
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    tvNextId.text = "1"
                }
            }
        }
        // shutdown() does not cancel the queued task; the task still runs, and the thread ends
        // once it finishes.
        executor.shutdown()
    }

    /**
     * Checks run in order and the first failing one shows its message and returns without a
     * request. The password may be empty only in edit mode; an empty password is then left out of
     * the body, so the update carries no password field.
     */
    private fun saveSubUser() {
        val username = etUsername.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val commissionStr = etCommission.text.toString().trim()
        val compensationStr = etCompensation.text.toString().trim()
        // All field values are read here on the main thread and captured as locals, so the
        // background task never reads views.
        val isActive = if (switchAccountStatus.isChecked) 1 else 0

        // Validation
        if (username.isEmpty()) {
            Toast.makeText(
                this,
                "\u1011\u102d\u102f\u1038\u101e\u102c\u1038\u1021\u1019\u100a\u103a \u1011\u100a\u1037\u103a\u1015\u1031\u1038\u1015\u102b",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (password.isEmpty() && !isEditMode) {
            Toast.makeText(
                this,
                "\u1005\u1000\u102c\u1038\u1040\u103e\u1000\u103a \u1011\u100a\u1037\u103a\u1015\u1031\u1038\u1015\u102b",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // The commission must parse as a whole number, so "12.5" or an empty field stops here.
        if (commissionStr.toIntOrNull() == null) {
            Toast.makeText(
                this,
                "\u1000\u1031\u102c\u103a\u1019\u101b\u103e\u1004\u103a % \u1011\u100a\u1037\u103a\u1015\u1031\u1038\u1015\u102b",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // A commission that is not a whole number was refused above; an unparseable compensation
        // falls back to 85, so input like "12a" passes with the default value and compensation may
        // be left empty.
        val commission = commissionStr.toIntOrNull() ?: 0
        val compensation = compensationStr.toIntOrNull() ?: 85

        // Both limits are inclusive: 100 is accepted and 101 is rejected.
        if (commission < 0 || commission > 100) {
            Toast.makeText(
                this,
                "\u1000\u1031\u102c\u103a\u1019\u101b\u103e\u1004\u103a 0-100 \u1021\u1010\u103d\u1004\u103a\u1038 \u1016\u103c\u1005\u103a\u101b\u1019\u100a\u103a",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // A value that parses but is out of range, such as "-5", is rejected here, while a value
        // that does not parse at all has already become 85.
        if (compensation < 0 || compensation > 100) {
            Toast.makeText(
                this,
                "\u1021\u101b\u1031\u102c\u103a\u1006 0-100 \u1021\u1010\u103d\u1004\u103a\u1038 \u1016\u103c\u1005\u103a\u101b\u1019\u100a\u103a",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val urlString =
                    if (isEditMode) BASE_URL + "update_sub_user.php" else BASE_URL + "add_sub_user.php"

                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty(
                    "Content-Type", "application/x-www-form-urlencoded"
                )

                // Only the text fields are URL-encoded; the other values are Ints. An add request
                // body looks like
                // username=a+b&commission_rate=10&compensation=85&is_active=1&parent_user_id=3.
                var params = "username=" + URLEncoder.encode(
                    username, "UTF-8"
                ) + "&commission_rate=" + commission + "&compensation=" + compensation + "&is_active=" + isActive

                if (!password.isEmpty()) {
                    params += "&password=" + URLEncoder.encode(
                        password, "UTF-8"
                    )
                }

                if (isEditMode) {
                    params += "&id=$editId"
                } else {
                    params += "&parent_user_id=$parentUserId"
                }

                // The body must be written and the writer closed before responseCode is read,
                // since reading responseCode completes the request and waits for the reply.
                val out = OutputStreamWriter(conn.outputStream)
                out.write(params)
                out.flush()
                out.close()

                // Only HTTP 200 reaches handleResponse; any other status shows its code and leaves
                // the form open for another try.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        handleResponse(response)
                    }
                } else {
                    handler.post {
                        Toast.makeText(
                            this@AddSubUserActivity,
                            "Server Error: " + conn.responseCode,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

            } catch (e: Exception) {
                // Covers connection and stream failures; the exception message is shown to the
                // user on the main thread.
                e.printStackTrace()
                handler.post {
                    Toast.makeText(
                        this@AddSubUserActivity, "Network Error: " + e.message, Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Runs on the main thread. Only a JSON reply whose "status" is "success" closes the screen;
     * any other JSON shows the server's "message", or "Error" when that field is absent, and keeps
     * the form open for a retry. A body that is not valid JSON shows "Invalid Response".
     */
    private fun handleResponse(jsonString: String) {
        try {
            val json = JSONObject(jsonString)

            if (json.has("status") && json.getString("status") == "success") {
                Toast.makeText(
                    this,
                    "\u101e\u102d\u1019\u103a\u1038\u1006\u100a\u103a\u1038\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e",
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            } else {
                val msg = if (json.has("message")) json.getString("message") else "Error"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }
}
