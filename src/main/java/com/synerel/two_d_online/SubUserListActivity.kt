/*
 * Shows the logged-in parent account's sub-users in a RecyclerView and lets the parent add, edit
 * or delete them. onCreate and onResume read the parent id, selected session, activity flags and
 * date from the "UserPrefs" shared preferences. fetchSubUsers then queries the backend on a worker
 * thread and posts the JSON back to the main thread, where parseSubUsers builds a fresh
 * SubUserAdapter. Add and edit both open AddSubUserActivity, while delete goes through a
 * confirmation dialog, a POST and a refetch on success. The isAccountActive flag is checked at
 * click time before each add, edit and delete action.
 */
package com.synerel.two_d_online

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

class SubUserListActivity : AppCompatActivity() {

    private val BASE_URL = Backend.url("https://app-server.example/backend/")
    private lateinit var recyclerView: RecyclerView
    private lateinit var fabAdd: FloatingActionButton
    private lateinit var btnBack: ImageView
    private var subUserAdapter: SubUserAdapter? = null
    /**
     * A value of 0 means no stored user id, and onCreate closes the screen in that case.
     */
    private var parentUserId: Int = 0
    /**
     * This id is added to the fetch query only when it is greater than 0, so 0 asks for rows
     * without a session filter.
     */
    private var sessionId: Int = 0
    private var sessionName: String = ""
    private var isSessionActive: Boolean = true
    private var isAccountActive: Boolean = true
    /**
     * Holds a yyyy-MM-dd string and falls back to today's date when the preference is empty.
     */
    private var selectedDate: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_user_list)

        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        parentUserId = prefs.getInt("USER_ID", 0)
            sessionId = prefs.getInt("SELECTED_SESSION_ID", 0)
        sessionName = prefs.getString("SELECTED_SESSION_NAME", "") ?: ""
        isSessionActive = prefs.getBoolean("SELECTED_SESSION_IS_ACTIVE", true)
        isAccountActive = prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)
        selectedDate = prefs.getString("SELECTED_DATE", "") ?:""
        // Locale.US keeps the formatted digits ASCII and the calendar Gregorian, so the server
        // gets a stable yyyy-MM-dd value whatever the device language is.
        if (selectedDate.isEmpty()) {
            val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            selectedDate = dateFormat.format(java.util.Date())
        }

        // finish() only schedules the close, so the return is needed to skip view setup and the
        // network fetch.
        if (parentUserId == 0) {
            Toast.makeText(this, "User ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        recyclerView = findViewById(R.id.recyclerView)
        fabAdd = findViewById(R.id.fabAdd)
        btnBack = findViewById(R.id.btnBack)

        recyclerView.layoutManager = LinearLayoutManager(this)

        btnBack.setOnClickListener { finish() }

        // The add intent carries only parent_user_id, unlike the edit intent built in
        // parseSubUsers, which also sends id and the current field values.
        fabAdd.setOnClickListener {
            if (!isAccountActive) {
                Toast.makeText(this, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val intent = Intent(this, AddSubUserActivity::class.java)
            intent.putExtra("parent_user_id", parentUserId)
            startActivity(intent)
        }

        fetchSubUsers()
    }

    /**
     * Re-reads every preference except the parent id, so a session, date or account-state change
     * made on another screen takes effect when the user returns here.
     */
    override fun onResume() {
        super.onResume()
        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        sessionId = prefs.getInt("SELECTED_SESSION_ID", 0)
        sessionName = prefs.getString("SELECTED_SESSION_NAME", "") ?: ""
        isSessionActive = prefs.getBoolean("SELECTED_SESSION_IS_ACTIVE", true)
        isAccountActive = prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)
        selectedDate = prefs.getString("SELECTED_DATE", "") ?: ""
        if (selectedDate.isEmpty()) {
            val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            selectedDate = dateFormat.format(java.util.Date())
        }
        // The adapter is still null until the first successful parse, so the safe call skips this
        // step until a list exists. Otherwise the visible rows get the new session before the
        // refetch replaces the adapter.
        subUserAdapter?.updateSession(sessionId, sessionName, isSessionActive, isAccountActive)
        fetchSubUsers()
    }

    /**
     * Each call creates its own single-thread executor. shutdown() right after submitting lets the
     * queued request finish and then releases the thread. For example, parent 7 with session 3
     * requests get_sub_users.php?parent_user_id=7&session_id=3&date=<selectedDate>.
     */
    private fun fetchSubUsers() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                var fetchUrl = "${BASE_URL}get_sub_users.php?parent_user_id=$parentUserId"
                if (sessionId > 0) {
                    fetchUrl += "&session_id=$sessionId"
                }
                if (selectedDate.isNotEmpty()) {
                    fetchUrl += "&date=$selectedDate"
                }
                val url = URL(fetchUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                // A non-200 response posts nothing, so the current list stays on screen and no
                // message is shown.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    // Parsing is posted to the main looper because parseSubUsers creates the
                    // adapter and attaches it to the RecyclerView.
                    handler.post {
                        parseSubUsers(response)
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Runs on the main thread and replaces the adapter only when status equals "success". Missing
     * optional fields get defaults: is_active true, the three money sums 0.0, password "",
     * compensation 85. A missing id, parent_user_id, username or commission_rate throws, and the
     * catch below drops the whole list and shows the error text.
     */
    private fun parseSubUsers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                val subUsers = ArrayList<SubUser>()
                for (i in 0 until dataArray.length()) {
                    val obj = dataArray.getJSONObject(i)
                    // Only the exact value 1 counts as active, so 0 or 2 both give false.
                    val isActive = if (obj.has("is_active")) obj.getInt("is_active") == 1 else true
                    val totalSales = if (obj.has("total_sales")) obj.getDouble("total_sales") else 0.0
                    val commissionAmount = if (obj.has("commission_amount")) obj.getDouble("commission_amount") else 0.0
                    val netAmount = if (obj.has("net_amount")) obj.getDouble("net_amount") else 0.0
                    subUsers.add(
                        SubUser(
                            obj.getInt("id"),
                            obj.getInt("parent_user_id"),
                            if (obj.has("display_id") && !obj.isNull("display_id")) obj.getInt("display_id") else i + 1,
                            obj.getString("username"),
                            if (obj.has("password") && !obj.isNull("password")) obj.getString("password") else "",
                            obj.getInt("commission_rate"),
                            if (obj.has("compensation") && !obj.isNull("compensation")) obj.getInt("compensation") else 85,
                            isActive,
                            totalSales,
                            commissionAmount,
                            netAmount
                        )
                    )
                }
                // The parsed list is handed to CommissionActivity before the adapter is built, on
                // every successful fetch.
                CommissionActivity.initializeFromSubUsers(subUsers)
                // A new adapter is built on each successful fetch with a snapshot of the session
                // values. The click lambdas read isAccountActive when they run, so a value
                // refreshed in onResume applies even before the refetch completes.
                subUserAdapter = SubUserAdapter(subUsers,
                    { user ->
                        if (!isAccountActive) {
                            Toast.makeText(this, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                            // The labelled return leaves only this click lambda, so no intent is
                            // started.
                            return@SubUserAdapter
                        }
                        val intent = Intent(this, AddSubUserActivity::class.java)
                        intent.putExtra("id", user.id)
                        intent.putExtra("display_id", user.displayId)
                        intent.putExtra("parent_user_id", parentUserId)
                        intent.putExtra("username", user.username)
                        intent.putExtra("password", user.password)
                        intent.putExtra("commission_rate", user.commissionRate)
                        intent.putExtra("compensation", user.compensation)
                        // is_active is sent as 1 or 0, the same integer encoding that the fetched
                        // JSON uses.
                        intent.putExtra("is_active", if (user.isActive) 1 else 0)
                        startActivity(intent)
                    },
                    { user ->
                        if (!isAccountActive) {
                            Toast.makeText(this, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                        } else {
                            showDeleteConfirmation(user)
                        }
                    },
                    sessionId,
                    sessionName,
                    isSessionActive,
                    isAccountActive
                )
                recyclerView.adapter = subUserAdapter
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The negative button has a null listener, which just dismisses the dialog without deleting.
     */
    private fun showDeleteConfirmation(subUser: SubUser) {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("ထိုးသားဖျက်မည်")
            .setMessage("${subUser.username} ကို ဖျက်မှာ သေချာပါသလား?")
            .setPositiveButton("ဖျက်မည်") { _, _ ->
                deleteSubUser(subUser.id)
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    /**
     * Sends a form-encoded body such as id=42. A non-200 response does nothing. A success status
     * refetches the list, which rebuilds the adapter, and any other status shows the server's
     * message field or a fixed fallback text.
     */
    private fun deleteSubUser(id: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}delete_sub_user.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val postData = "id=$id"
                // The body is written and closed before responseCode is read, because reading the
                // response code completes the request.
                val writer = java.io.OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        // This inner try is needed because the posted block runs later on the main
                        // thread, outside the worker's catch, so a malformed body would otherwise
                        // be thrown there uncaught.
                        try {
                            val json = JSONObject(response)
                            if (json.has("status") && json.getString("status") == "success") {
                                Toast.makeText(this, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                                // This call runs on the main thread and starts its own worker
                                // thread, so the deletion result and the new list arrive in
                                // separate steps.
                                fetchSubUsers() // Refresh the list
                            } else {
                                val msg = if (json.has("message")) json.getString("message") else "ဖျက်၍မရပါ"
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }



    private fun toggleSubUserStatus(id: Int, isActive: Boolean) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}toggle_sub_user_status.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val postData = "id=$id&status=${if (isActive) 1 else 0}"
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                conn.responseCode
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Update Failed", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
