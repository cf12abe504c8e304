/*
 * Runs the post-login home screen. It takes the user id and name from the launching intent and
 * shows sales, commission and net totals for a chosen date and session. Its tiles and side drawer
 * open the app's other screens. The session list comes from the get_times endpoint and fills
 * sessionOptions and allSessionsData. Choosing a session goes through updateSelectedSession, which
 * saves the choice in the "UserPrefs" SharedPreferences and refetches the dashboard and summary.
 * Each network call runs on its own single-thread executor and posts its reply to the main looper,
 * so fields and views are only changed on the main thread. A Handler loop started in onCreate
 * repeats every 5 seconds: it validates the account, reloads sessions and dashboard, refetches the
 * summary and polls for admin messages.
 */
package com.synerel.two_d_online

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Implements the drawer's item listener itself, so onCreate registers `this` with navView.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navView: NavigationView
    private lateinit var btnOptions: ImageView
    private lateinit var btnDatePicker: ImageView

    private lateinit var layoutTimeSelect: LinearLayout

    private lateinit var tvSelectedTime: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvSales: TextView
    private lateinit var tvCommission: TextView
    private lateinit var tvCommissionLabel: TextView
    private lateinit var tvTotal: TextView

    /**
     * A value of 0 means no logged-in user, and onCreate closes the screen before any view or
     * request is set up.
     */
    private var userId = 0
    private var userName = ""

        // Backend API URLs
    private val BASE_API_URL = Backend.url("https://backend-host.example/backend/user_dashboard.php")


    /**
     * Holds yyyy-MM-dd text in ASCII digits, because it is formatted with Locale.US. It goes out
     * as the date query parameter; fetchUserSummary leaves the parameter out while it is empty.
     */
    private var selectedDate = ""
    /**
     * Holds the chosen option's session field. For options parsed from the server this is the id
     * string; for the two fallback options it is "morning" or "evening". fetchDashboardData sends
     * it as the session parameter.
     */
    private var selectedSession = ""       // "morning", "evening", etc.
    /**
     * Parsed from the option's sessionId with toIntOrNull, so the fallback options give 0. While
     * it is 0, no session_id is sent and no SELECTED_SESSION_IS_ACTIVE refresh happens in
     * updateSessionList.
     */
    private var selectedSessionId = 0        // ID of selected session
    /**
     * While this is non-null, a session change keeps the current date instead of taking the
     * option's date.
     */
    private var userSelectedDate: Date? = null  // User manually selected date
    /**
     * Set true by the popup menu and reset to false by parseSessionData. While it is true,
     * updateSessionList stops following the server's active session.
     */
    private var userManuallySelectedSession = false  // User manually selected session
    /**
     * Popup menu item ids are indexes into this list, so its order must match what showSessionMenu
     * built.
     */
    private val sessionOptions = mutableListOf<SessionOption>()  // Session data store
    /**
     * Kept in the same order as sessionOptions and searched by id to find whether a session is
     * active.
     */
    private var allSessionsData = mutableListOf<SessionData>()  // Store all sessions with active status

    // Data class for session info
    data class SessionData(
        val id: String,
        val name: String,
        val isActive: Boolean
    )

    // Data class for session option
    data class SessionOption(
        val label: String,
        val date: String,
        val session: String,
        val sessionId: String // ID for session
    ) {
        // Returns only the label, so any adapter or plain display of an option shows the session
        // name.
        override fun toString(): String = label
    }

    /**
     * The order matters here. The login check runs before any view lookup, and selectedDate is set
     * before setupSessionData and fetchUserSummary run, because both requests read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // ---------------- GET INTENT ----------------
        userId = intent.getIntExtra("USER_ID", 0)
        // A missing name falls back to "User"; the id check below decides whether the screen stays
        // open.
        userName = intent.getStringExtra("USER_NAME") ?: "User"

        // finish() does not stop this method, so the return keeps the rest of the setup from
        // running for a screen that is closing.
        if (userId == 0) {
            Toast.makeText(this, "Login Required", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // ---------------- DRAWER ----------------
        drawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)

        btnOptions = findViewById(R.id.btnOptions)
        btnDatePicker = findViewById(R.id.btnDatePicker)


        layoutTimeSelect = findViewById(R.id.layoutTimeSelect)

        tvSelectedTime = findViewById(R.id.tvSelectedTime)
        tvDate = findViewById(R.id.tvDate)
        tvStatus = findViewById(R.id.tvStatus)
        tvSales = findViewById(R.id.tvSales)
        tvCommission = findViewById(R.id.tvCommission)
        tvCommissionLabel = findViewById(R.id.tvCommissionLabel)
        tvTotal = findViewById(R.id.tvTotal)

        navView.setNavigationItemSelectedListener(this)
        // Clearing the tint list lets the menu icons keep their own drawable colours.
        navView.itemIconTintList = null
        // ---------------- SET NAVIGATION MENU COLORS ----------------
        val menu = navView.menu
        val accountItem = menu.findItem(R.id.nav_account)
        val logoutItem = menu.findItem(R.id.nav_logout)

        // The span covers the whole title, from 0 to its length, so the entire account entry is
        // drawn blue; the logout entry below is drawn red the same way.
        val accountTitle = SpannableString(accountItem.title)
        accountTitle.setSpan(ForegroundColorSpan(Color.parseColor("#1976D2")), 0, accountTitle.length, 0)
        accountItem.title = accountTitle

        val logoutTitle = SpannableString(logoutItem.title)
        logoutTitle.setSpan(ForegroundColorSpan(Color.parseColor("#F44336")), 0, logoutTitle.length, 0)
        logoutItem.title = logoutTitle


// ---------------- SET NAVIGATION HEADER ----------------
        val headerView: View = navView.getHeaderView(0)
        val tvNavUser: TextView = headerView.findViewById(R.id.tvNavUser)
        val tvNavCommission: TextView = headerView.findViewById(R.id.tvNavCommission)
        val tvNavCompensation: TextView = headerView.findViewById(R.id.tvNavCompensation)

        // The header is first filled from cached values, with defaults of 0 for commission and 85
        // for compensation. updateUI overwrites these cached values and the header once the
        // dashboard replies.
        val prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // When no name has been cached yet, the name from the intent is used.
        val savedUserName = prefs.getString("USER_NAME", userName)
        val savedCommission = prefs.getInt("USER_COMMISSION", 0)
        val savedComp = prefs.getInt("USER_COMPENSATION", 85)

        tvNavUser.text = "အမည်: $savedUserName"
        tvNavCommission.text = "ကော်မရှင်ခ: $savedCommission%"
        tvNavCompensation.text = "အရော်ဆ: $savedComp%"


        val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = Date()
        // Starts on today. Because userSelectedDate is set as well, later session changes do not
        // replace this date.
        selectedDate = dateFormatter.format(today)
        userSelectedDate = today  // Store user selected date
        tvDate.text = formatDisplayDate(selectedDate)
        // Save to SharedPref
        prefs.edit().putString("SELECTED_DATE", selectedDate).apply()

        // ---------------- SETUP SESSION DATA ----------------
        setupSessionData()
        fetchUserSummary()

        // ---------------- CLICK LISTENERS ----------------
        layoutTimeSelect.setOnClickListener { showSessionMenu() }

        btnDatePicker.setOnClickListener {
            showDatePicker()
        }

        btnOptions.setOnClickListener {
            // The drawer opens from the end edge, so both checks and actions use Gravity.END.
            if (drawerLayout.isDrawerOpen(Gravity.END)) drawerLayout.closeDrawer(Gravity.END)
            else drawerLayout.openDrawer(Gravity.END)

        }




        // USER_ID is written to UserPrefs before SubUserListActivity starts, so the current id is
        // in preferences when that screen opens.
        findViewById<LinearLayout>(R.id.btnCommission).setOnClickListener {
            // Save current user_id before opening SubUserListActivity
            val prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            prefs.edit().putInt("USER_ID", userId).apply()

            val intent = Intent(this, SubUserListActivity::class.java)
            startActivity(intent)
        }



        findViewById<LinearLayout>(R.id.btnLedger).setOnClickListener {
            // AppContext ကို AppState ထဲ set
            com.synerel.two_d_online.ledger.AppState.appContext = applicationContext

            // LedgerActivity ကို ဖွင့်
            val intent = Intent(this, LedgerActivity::class.java)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.btnAccount).setOnClickListener {

// AppContext ကို AppState ထဲ set
            com.synerel.two_d_online.ledger.AppState.appContext = applicationContext


            // AccountActivity ကို ဖွင့်
            val intent = Intent(this, AccountActivity::class.java)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.btnSummary).setOnClickListener {
            // AppContext ကို AppState ထဲ set
            com.synerel.two_d_online.ledger.AppState.appContext = applicationContext


            // SummaryActivity ကို ဖွင့်
            val intent = Intent(this, SummaryActivity::class.java)
            startActivity(intent)
        }

        // ---------------- MY ACCOUNT BUTTON ----------------
        findViewById<LinearLayout>(R.id.btnMyAccount).setOnClickListener {
            val intent = Intent(this, MyAccountActivity::class.java)
            startActivity(intent)
        }

// ---------------- COPY-EDIT BUTTON ----------------
        findViewById<LinearLayout>(R.id.btnCopyEdit).setOnClickListener {

            val intent = Intent(this, CopyEditActivity::class.java)
            startActivity(intent)
        }

        // ✅ Status Message Refresh Handler (validation + sessions + dashboard)
        val handler = Handler(Looper.getMainLooper())
        // Posted at once from onCreate. Each run queues the next one 5000 ms later, so the loop
        // lasts as long as the activity.
        val refreshRunnable = object : Runnable {
            override fun run() {
                // Returning here without re-posting is what ends the chain.
                if (isDestroyed) return     // the screen is gone: the polling ends with it
                validateSession()           // ✅ Check every 5 seconds
                refreshSessionsAndDashboard() // Check for new sessions & update UI
                fetchUserSummary()
                // postDelayed only queues the next run, so the message check below still runs in
                // this pass.
                handler.postDelayed(this, 5000)
                // 📡 Check for new admin message
                checkForNewMessages()
            }
        }

        handler.post(refreshRunnable)
    }

    // ========== Flag: prevent stacked dialogs ==========
    private var isSessionInvalidDialogShowing = false

    // ========== Validate session every 5 seconds ==========
    private fun validateSession() {
        // Don't bother if dialog already showing
        if (isSessionInvalidDialogShowing) return

        // A new executor is created on each call, one for every 5-second tick.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // The name is URL-encoded as UTF-8 because it may contain spaces or non-ASCII
                // text; the integer id needs no encoding.
                val url = Backend.url("https://backend-host.example/backend/validate_session.php") +
                        "?user_id=$userId&username=${URLEncoder.encode(userName, "UTF-8")}"
                val con = URL(url).openConnection() as HttpURLConnection
                con.requestMethod = "GET"
                con.connectTimeout = 5000

                // Non-200 replies and exceptions are dropped, and the next tick simply asks again.
                if (con.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = con.inputStream.bufferedReader().use { it.readText() }
                    // Posted to the main thread because the handler shows toasts and dialogs and
                    // writes preferences.
                    handler.post { handleSessionValidation(response) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // ========== Handle validation response ==========
    private fun handleSessionValidation(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // A reply without "valid" counts as invalid. For example, {"valid":false} gets the
            // reason "unknown", which leads to the logout dialog. Malformed JSON is caught below,
            // and nothing happens.
            val valid = json.optBoolean("valid", false)

            if (valid) {
                // ✅ Account is good - but check if it was previously disabled
                val prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                // USER_ACCOUNT_IS_ACTIVE defaults to true, so the flag is only rewritten when a
                // disabled account becomes valid again.
                val wasPreviouslyInactive = !prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)

                if (wasPreviouslyInactive) {
                    // Account re-enabled! Update flag
                    prefs.edit().putBoolean("USER_ACCOUNT_IS_ACTIVE", true).apply()
                }
                return
            }

            // valid = false → determine reason
            val reason = json.optString("reason", "unknown")
            val message = json.optString("message", "သင့်အကောင့်ကို ဖျက်လိုက်ပါပြီ")

            // A disabled account keeps its session in view-only mode; every other reason ends it.
            if (reason == "account_disabled") {
                // ✅ DIFFERENT BEHAVIOR for disabled vs other reasons

                val prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                // The toast shows only when the flag moves from true to false. Later ticks that
                // still report account_disabled find the flag already false and stay silent.
                val wasPreviouslyActive = prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)

                if (wasPreviouslyActive) {
                    // First time detecting disable - update flag and show toast
                    prefs.edit().putBoolean("USER_ACCOUNT_IS_ACTIVE", false).apply()

                    Toast.makeText(this,
                        "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည် (View Only)",
                        Toast.LENGTH_LONG).show()
                }

                // DO NOT logout for disabled accounts!

            } else {
                // Any other reason → force logout
                showSessionInvalidDialog(reason, message)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ========== Show session-invalid dialog ==========
    private fun showSessionInvalidDialog(reason: String, message: String) {
        // The guard also stops a second dialog from stacking when two replies arrive close
        // together.
        if (isSessionInvalidDialogShowing || isDestroyed) return // a reply that lands after the screen is gone shows nothing
        isSessionInvalidDialogShowing = true

        // Picks the title from the reason code; any unlisted reason gets the generic title.
        val title = when (reason) {
            "account_deleted" -> "အကောင့်ဖျက်ခံရပါပြီ"
            "account_disabled" -> "အကောင့်ပိတ်ခံရပါပြီ"
            else -> "အကောင့်ပြဿနာ"
        }

        // Builds the logout dialog; a fixed sentence is added below the server's message.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage("$message\n\n\u1000\u103b\u1031\u1038\u1007\u1030\u1038\u1015\u103c\u102f\u104d \u1015\u103c\u1014\u103a\u101c\u100a\u103a\u1040\u1004\u103a\u101b\u1031\u102c\u1000\u103a\u1015\u102b\u104b")
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ ->
                forceLogout()
            }
            .show()
    }

    // ========== Clear session & redirect to Login ==========
    private fun forceLogout() {
        // Clear all saved user data
        val prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // Clears every key in UserPrefs, including the cached name, rates, selected session and
        // account-active flag.
        prefs.edit().clear().apply()

        // Redirect to LoginActivity
        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes the existing back stack, so Back from the login screen
        // cannot return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
    /**
     * Also runs right after onCreate, and again each time the user comes back from another screen,
     * so the totals reflect changes made there.
     */
    override fun onResume() {
        super.onResume()

        // Refresh summary every time returning to MainActivity
        fetchUserSummary()
    }



    // ==================== FETCH USER SUMMARY ====================
    private fun fetchUserSummary() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // With userId 7, selectedSessionId 3 and a date set, the URL ends in
                // ?user_id=7&session_id=3&date= followed by selectedDate.
                var url = Backend.url("https://backend-host.example/backend/get_user_summary.php") + "?user_id=$userId"

                // session_id ပေးရန်
                if (selectedSessionId > 0) {
                    url += "&session_id=$selectedSessionId"
                }

                if (selectedDate.isNotEmpty()) {
                    url += "&date=$selectedDate"
                }

                val con = URL(url).openConnection() as HttpURLConnection
                con.requestMethod = "GET"
                con.connectTimeout = 5000

                if (con.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = con.inputStream.bufferedReader().use { it.readText() }
                    handler.post { parseUserSummary(response) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // ==================== PARSE USER SUMMARY ====================
    private fun parseUserSummary(jsonString: String) {
        try {
            val json = JSONObject(jsonString)

            // Any status other than "success" leaves the four total views showing their previous
            // values.
            if (!json.has("status") || json.getString("status") != "success") {
                return
            }

            val data = json.getJSONObject("data")
            // All four numbers are read before any view changes, so a missing or non-integer field
            // throws and leaves every total untouched.
            val totalSales = data.getInt("total_sales")
            val commissionRate = data.getInt("commission_rate")
            val commissionAmount = data.getInt("commission_amount")
            val netAmount = data.getInt("net_amount")

            // Groups thousands with the default locale's separator; for example, 1234567 becomes
            // "1,234,567" under a US locale.
            val fmt = java.text.DecimalFormat("#,###")

            tvSales.text = "${fmt.format(totalSales)} ကျပ်"
            tvCommissionLabel.text = "ကော်မရှင်ခ ($commissionRate%)"
            tvCommission.text = "${fmt.format(commissionAmount)} ကျပ်"
            tvTotal.text = "${fmt.format(netAmount)} ကျပ်"

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ==================== REFRESH SESSIONS & DASHBOARD ====================
    /**
     * Checks for new sessions added in admin panel
     * Updates session list and switches to active session if needed
     */
    private fun refreshSessionsAndDashboard() {
        // Unlike setupSessionData, a failure here does not rebuild the list; it only goes on to
        // refresh the dashboard.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val con = URL(Backend.url("https://backend-host.example/backend/get_times.php")).openConnection() as HttpURLConnection
                con.requestMethod = "GET"
                con.connectTimeout = 5000

                if (con.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = con.inputStream.bufferedReader().use { it.readText() }
                    // The list is updated before the dashboard request, so that request uses the
                    // session chosen from the fresh list.
                    handler.post {
                        // Update session list with new data
                        updateSessionList(response)
                        // Refresh dashboard
                        fetchDashboardData()
                    }
                } else {
                    // The dashboard is refreshed even when the session request fails, so the
                    // status text keeps updating on every tick.
                    handler.post { fetchDashboardData() }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { fetchDashboardData() }
            }
        }
    }

    private fun updateSessionList(jsonString: String?) {
        // A null reply changes nothing; the current list and selection stay as they are.
        if (jsonString == null) return

        val displayFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val todayDate = Calendar.getInstance().time

        // Remembers the first active session in the reply, if there is one.
        var activeSessionOption: SessionOption? = null

        try {
            val json = JSONObject(jsonString)

            if (json.has("status") && json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                // Cleared only once a reply with a session list is in hand, so a bad reply keeps the menu.
                sessionOptions.clear()
                allSessionsData.clear()

                // If an item throws partway through, the lists keep the items added before it, and
                // the selection logic below still runs.
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    val timeName = item.getString("time")
                    val timeId = item.getString("id")
                    // An item is active only when is_active is present and equal to 1; a missing
                    // key or 0 means inactive.
                    val isActive = item.has("is_active") && item.getInt("is_active") == 1

                    allSessionsData.add(SessionData(timeId, timeName, isActive))

                    val todayDateStr = displayFormatter.format(todayDate)
                    // The id fills both session and sessionId, and the date is always today's date
                    // at the moment the list is rebuilt.
                    val option = SessionOption(timeName, todayDateStr, timeId, timeId)
                    sessionOptions.add(option)

                    // Only the first active session found is kept; later active ones do not
                    // replace it.
                    if (isActive && activeSessionOption == null) {
                        activeSessionOption = option
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // ✅ If user hasn't manually selected a session, auto-select active session
        if (!userManuallySelectedSession && activeSessionOption != null) {
            if (selectedSession != activeSessionOption.session) {
                updateSelectedSession(activeSessionOption)
            }
        } else if (selectedSession.isEmpty() && sessionOptions.isNotEmpty()) {
            val option = activeSessionOption ?: sessionOptions[0]
            updateSelectedSession(option)
        }
        // Each tick re-saves whether the current session is active, so the stored flag follows the
        // server. An id missing from the list leaves the flag unchanged.
        if (selectedSessionId > 0) {
            val currentSession = allSessionsData.find { it.id == selectedSessionId.toString() }
            currentSession?.let {
                val prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                prefs.edit().putBoolean("SELECTED_SESSION_IS_ACTIVE", it.isActive).apply()
            }
        }
    }

    // ==================== SETUP SESSION DATA ====================
    private fun setupSessionData() {
        // Runs once from onCreate. Every outcome ends in parseSessionData, so the menu always gets
        // some options.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val con = URL(Backend.url("https://backend-host.example/backend/get_times.php")).openConnection() as HttpURLConnection
                con.requestMethod = "GET"
                con.connectTimeout = 5000

                if (con.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = con.inputStream.bufferedReader().use { it.readText() }
                    handler.post { parseSessionData(response) }
                } else {
                    // A null reply makes parseSessionData fall back to the two fixed options.
                    handler.post { parseSessionData(null) }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { parseSessionData(null) }
            }
        }
    }

    private fun parseSessionData(jsonString: String?) {
        // This clears at once, unlike updateSessionList, because the fallback below refills the
        // list whenever the reply yields nothing.
        sessionOptions.clear()
        allSessionsData.clear()

        val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val displayFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val todayDate = Calendar.getInstance().time

        // Fall back to today's date if none selected yet
        if (userSelectedDate == null) {
            userSelectedDate = todayDate
            selectedDate = dateFormatter.format(todayDate)
        }

        var activeSessionOption: SessionOption? = null

        if (jsonString != null) {
            try {
                val json = JSONObject(jsonString)

                if (json.has("status") && json.getString("status") == "success") {
                    val dataArray = json.getJSONArray("data")

                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        val timeName = item.getString("time")
                        val timeId = item.getString("id")

                        // Uses the same activity rule as updateSessionList: is_active must be
                        // present and equal 1.
                        val isActive = item.has("is_active") && item.getInt("is_active") == 1

                        allSessionsData.add(
                            SessionData(
                                timeId,
                                timeName,
                                isActive
                            )
                        )

                        val todayDateStr = displayFormatter.format(todayDate)
                        val option = SessionOption(timeName, todayDateStr, timeId, timeId)
                        sessionOptions.add(option)
                        if (isActive && activeSessionOption == null) {
                            activeSessionOption = option
                        }
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Fallback
        if (sessionOptions.isEmpty()) {
            val todayDateStr = displayFormatter.format(todayDate)
            sessionOptions.add(SessionOption("မနက်", todayDateStr, "morning", "morning"))
            sessionOptions.add(SessionOption("ညနေ", todayDateStr, "evening", "evening"))
        }

        // Auto-select active session on first load
        if (sessionOptions.isNotEmpty()) {
            val optionToSelect = activeSessionOption ?: sessionOptions[0]
            userManuallySelectedSession = false
            updateSelectedSession(optionToSelect)
        }
    }

    // ==================== DATE PICKER ====================
    private fun showDatePicker() {
        val calendar = Calendar.getInstance()

        // Start from user selected date or today
        userSelectedDate?.let { calendar.time = it }

        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(this,
            { _, selectedYear, selectedMonth, selectedDay ->
                // User selected custom date
                val cal = Calendar.getInstance()
                // DatePicker months start at 0, as Calendar's do, so the values pass through
                // unchanged; hour and minute keep the current time.
                cal.set(selectedYear, selectedMonth, selectedDay)
                userSelectedDate = cal.time

                // Convert to yyyy-MM-dd for backend
                val dbFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                // The !! cannot fail, because userSelectedDate was assigned on the line above.
                selectedDate = dbFormatter.format(userSelectedDate!!)

                // Convert to dd.MM.yyyy for display
                tvDate.text = formatDisplayDate(selectedDate)
                // Save selected date
                val prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                prefs.edit().putString("SELECTED_DATE", selectedDate).apply()
                // A new date needs both the totals and the status text to be fetched again for
                // that day.
                fetchUserSummary()  // ⭐ Date change → fetch new summary
                fetchDashboardData()
                Toast.makeText(this, "ရက်စွဲ: ${formatDisplayDate(selectedDate)}", Toast.LENGTH_SHORT).show()
            }, year, month, day)

        // Future days cannot be picked; today is the latest date allowed.
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
        datePickerDialog.show()
    }

    // ==================== TIME SELECTION ====================
    private fun showSessionMenu() {
        // Nothing is shown until the session list has loaded, or fallen back to the fixed options.
        if (sessionOptions.isEmpty()) return

        val popupMenu = PopupMenu(this, layoutTimeSelect)

        for (i in sessionOptions.indices) {
            // Active sessions get a check mark. Options with no matching SessionData, such as the
            // fallback pair, get none.
            val sessionData = allSessionsData.find { it.id == sessionOptions[i].sessionId }
            val statusLabel = if (sessionData?.isActive == true) " ✓" else ""
            // The item id is the option's index, which is how the click listener maps a choice
            // back to sessionOptions.
            popupMenu.menu.add(0, i, 0, sessionOptions[i].label + statusLabel)
        }

        popupMenu.setOnMenuItemClickListener { menuItem ->
            val selectedIndex = menuItem.itemId
            // The bounds check matters because each tick clears and refills sessionOptions, which
            // can shrink the list while the menu is open.
            if (selectedIndex >= 0 && selectedIndex < sessionOptions.size) {
                // User manually selected session
                userManuallySelectedSession = true
                updateSelectedSession(sessionOptions[selectedIndex])
            }
            // Returning true marks the click as handled.
            true
        }
        popupMenu.show()
    }

    private fun updateSelectedSession(option: SessionOption) {
        // Shows the session label in parentheses beside the time selector.
        tvSelectedTime.text = "(${option.label})"

        // Only update date if not manually selected
        if (userSelectedDate == null) {
            selectedDate = option.date
            tvDate.text = formatDisplayDate(selectedDate)
        }

        selectedSession = option.session
        // "3" becomes 3, and a word id such as "morning" becomes 0.
        selectedSessionId = option.sessionId.toIntOrNull() ?: 0

        val sessionData = allSessionsData.find { it.id == option.sessionId }
        // A session with no status entry counts as active, for example the fallback options.
        val isActive = sessionData?.isActive ?: true

// Save to SharedPreferences
        val prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // The saved id, name and active flag mirror the on-screen choice under the
        // SELECTED_SESSION_* keys.
        prefs.edit()
            .putInt("SELECTED_SESSION_ID", selectedSessionId)
            .putString("SELECTED_SESSION_NAME", option.label)
            .putBoolean("SELECTED_SESSION_IS_ACTIVE", isActive)
            .apply()

        // Each session change refetches both the status and the totals, since both depend on the
        // session.
        fetchDashboardData()
        fetchUserSummary()  // session_id ပြောင်းတိုင်း summary refresh
    }

    // ==================== HELPER FUNCTIONS ====================
    private fun formatDisplayDate(dbDate: String): String {
        // Turns yyyy-MM-dd into dd.MM.yyyy; text that cannot be parsed is returned unchanged.
        return try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val outputFormat = SimpleDateFormat("dd.MM.yyyy", Locale.US)
            val date = inputFormat.parse(dbDate)
            if (date != null) outputFormat.format(date) else dbDate
        } catch (e: Exception) {
            dbDate
        }
    }

    /**
     * Turns 12-hour text into 24-hour text, for example "02:30 PM" into "14:30". Unparsable input
     * gives "00:00"; AM/PM is read with Locale.US.
     */
    private fun convertTo24Hour(time12: String): String {
        return try {
            val inputFormat = SimpleDateFormat("hh:mm a", Locale.US)
            val outputFormat = SimpleDateFormat("HH:mm", Locale.US)
            val date = inputFormat.parse(time12)
            if (date != null) outputFormat.format(date) else "00:00"
        } catch (e: Exception) {
            "00:00"
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_account -> startActivity(Intent(this, ProfileActivity::class.java))
            R.id.nav_closed_numbers -> startActivity(Intent(this, ViewClosedNumbersActivity::class.java))
            R.id.nav_front_numbers -> startActivity(Intent(this, ViewFrontNumbersActivity::class.java))
            // Logging out from the drawer shows a toast and closes this screen.
            R.id.nav_logout -> {
                Toast.makeText(this, "Logging Out...", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        // The drawer closes for every item, and returning true marks the selection as handled.
        drawerLayout.closeDrawer(Gravity.END)
        return true
    }

    // ==================== FETCH DASHBOARD DATA ====================
    private fun fetchDashboardData() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // With userId 7 and session id 3, the query is user_id=7&date= followed by
                // selectedDate, then &session=3.
                val url = "$BASE_API_URL?user_id=$userId&date=$selectedDate&session=$selectedSession"
                val con = URL(url).openConnection() as HttpURLConnection
                con.requestMethod = "GET"
                con.connectTimeout = 5000

                if (con.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = con.inputStream.bufferedReader().use { it.readText() }
                    // Only a 200 reply updates the screen; errors leave the status and header as
                    // they were.
                    handler.post { updateUI(response) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Update navigation header and status from dashboard response
    private fun updateUI(jsonString: String) {
        try {
            val json = JSONObject(jsonString)

            // Any status other than "success" leaves both the header and the status line
            // unchanged.
            if (json.has("status") && json.getString("status") == "success") {
                // Missing fields fall back to the intent name, 85 for compensation, and the cached
                // commission (default 0). A reply without commission_percent therefore keeps the
                // last known rate.
                val username = if (json.has("username")) json.getString("username") else userName
                val compensation = if (json.has("compensation")) json.getInt("compensation") else 85

                val prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                val editor = prefs.edit()
                val commission = if (json.has("commission_percent")) {
                    json.getInt("commission_percent")
                } else {
                    prefs.getInt("USER_COMMISSION", 0)
                }
                editor.putString("USER_NAME", username)
                editor.putInt("USER_COMMISSION", commission)
                editor.putInt("USER_COMPENSATION", compensation)
                // Saving these values lets onCreate show them in the header before the first
                // dashboard reply arrives.
                editor.apply()

                val headerView: View = navView.getHeaderView(0)
                val tvNavUser: TextView = headerView.findViewById(R.id.tvNavUser)
                val tvNavCommission: TextView = headerView.findViewById(R.id.tvNavCommission)
                val tvNavCompensation: TextView = headerView.findViewById(R.id.tvNavCompensation)

                tvNavUser.text = "အမည်: $username"
                tvNavCommission.text = "ကော်မရှင်ခ: $commission%"
                tvNavCompensation.text = "အရော်ဆ: $compensation%"

                // The status line changes only when status_message is present. It turns green only
                // when is_open is true; a missing or false is_open makes it red.
                if (json.has("status_message")) {
                    tvStatus.text = json.getString("status_message")
                    if (json.has("is_open") && json.getBoolean("is_open")) {
                        tvStatus.setTextColor(Color.parseColor("#4CAF50"))
                    } else {
                        tvStatus.setTextColor(Color.RED)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ---------- ============================================================
// MESSAGE POPUP SYSTEM
// ============================================================
    private var lastMessageId = 0
    /**
     * Holds the popup on screen so a newer message can close it first.
     */
    private var messageDialog: AlertDialog? = null
    private val GET_MESSAGE_API_URL = Backend.url("https://backend-host.example/backend/get_admin_message.php")

    /**
     * Check for new admin message
     */
    private fun checkForNewMessages() {
        // Called on every 5-second tick; unlike the other requests, this one also sets a read
        // timeout.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val con = java.net.URL(GET_MESSAGE_API_URL).openConnection() as java.net.HttpURLConnection
                con.requestMethod = "GET"
                con.connectTimeout = 5000
                con.readTimeout = 5000

                if (con.responseCode == java.net.HttpURLConnection.HTTP_OK) {
                    val response = con.inputStream.bufferedReader().use { it.readText() }
                    handler.post { handleMessageResponse(response) }
                }
            } catch (e: Exception) {
                // Failures are only logged; the next tick polls again.
                android.util.Log.e("MainActivity", "Message poll error: ${e.message}")
            }
        }
    }

    /**
     * Handle API response — show popup if new message
     */
    private fun handleMessageResponse(response: String) {
        try {
            val json = org.json.JSONObject(response)
            // A reply whose success is false or missing is ignored.
            if (!json.optBoolean("success", false)) return

            val hasMessage = json.optBoolean("has_message", false)
            if (!hasMessage) return

            val messageId = json.optInt("id", 0)
            val messageText = json.optString("message", "")

            // Show only if new (different ID)
            if (messageId > 0 && messageId != lastMessageId && messageText.isNotEmpty()) {
                lastMessageId = messageId
                showMessagePopup(messageText)
            }
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Message parse error: ${e.message}")
        }
    }

    /**
     * Show popup dialog with admin message
     */
    private fun showMessagePopup(message: String) {
        if (isDestroyed) return // a reply that lands after the screen is gone shows nothing
        // Close existing dialog if any
        messageDialog?.dismiss()

        // Create scrollable content
        val scrollView = android.widget.ScrollView(this)
        val textView = android.widget.TextView(this).apply {
            text = message
            textSize = 16f
            // Padding values are raw pixels, not dp.
            setPadding(32, 32, 32, 32)
            setTextColor(android.graphics.Color.parseColor("#212121"))

            // Linkify: URLs, emails, phone numbers → clickable
            autoLinkMask = android.text.util.Linkify.WEB_URLS or
                    android.text.util.Linkify.EMAIL_ADDRESSES or
                    android.text.util.Linkify.PHONE_NUMBERS
            linksClickable = true
            movementMethod = android.text.method.LinkMovementMethod.getInstance()
            setLinkTextColor(android.graphics.Color.parseColor("#1976D2"))

            // Apply links manually for the same types
            android.text.util.Linkify.addLinks(
                this,
                android.text.util.Linkify.WEB_URLS or
                        android.text.util.Linkify.EMAIL_ADDRESSES or
                        android.text.util.Linkify.PHONE_NUMBERS
            )
        }
        // Wrapped in a ScrollView so long messages can scroll inside the dialog.
        scrollView.addView(textView)

        messageDialog = AlertDialog.Builder(this)
            .setTitle("📢 Admin Message")
            .setView(scrollView)
            .setPositiveButton("ပိတ်မယ်") { dialog, _ ->
                dialog.dismiss()
                // Clearing the reference here means the next message has no dialog to dismiss.
                messageDialog = null
            }
            .setCancelable(false)  // User must click close (not outside)
            .create()

        // create() followed by show() keeps a handle on the dialog that the next message uses to
        // close it.
        messageDialog?.show()
    }

}
