/*
 * Lists one sub-user's vouchers for the chosen session and date, and lets the user open or delete
 * them. onCreate reads the sub-user from the launching intent and the session and date from the
 * "UserPrefs" preferences. fetchVouchers then sends a GET on a background thread and posts the
 * body to parseVouchers on the main thread, which rebuilds the adapter. onResume rereads the
 * preferences and fetches again, so a first launch requests the list twice. Deleting goes through
 * a confirmation dialog, then a POST, then a fresh fetch on success, and vouchers whose created_at
 * is more than five minutes old are refused before the dialog.
 */
package com.synerel.two_d_online

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

class VoucherListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView

    /**
     * Every request appends a PHP script name to this prefix.
     */
    private val BASE_URL = Backend.url("https://voucher-api.example/backend/")
    /**
     * Zero means no sub-user was passed, and onCreate closes the screen in that case.
     */
    private var subUserId = 0
    private var subUserName = ""
    /**
     * Zero means no session filter, because only positive values are added to the query.
     */
    private var sessionId = 0
    /**
     * Held as "yyyy-MM-dd" and replaced by today's device-local date whenever the stored value is
     * empty.
     */
    private var selectedDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voucher_list)

        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""

        val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        sessionId = sharedPref.getInt("SELECTED_SESSION_ID", 0)
        selectedDate = sharedPref.getString("SELECTED_DATE", "") ?: ""
        if (selectedDate.isEmpty()) {
            selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        }

        // Checked before the views are bound, so the early return leaves the lateinit views
        // untouched while finish() closes the screen.
        if (subUserId == 0) {
            Toast.makeText(this, "Sub User ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        recyclerView = findViewById(R.id.recyclerView)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)

        // Title is the sub-user name followed by a fixed Burmese label.
        tvTitle.text = "$subUserName - ဘောင်ချာများ"
        recyclerView.layoutManager = LinearLayoutManager(this)

        btnBack.setOnClickListener { finish() }

        fetchVouchers()
    }

    /**
     * Rereading here lets a session or date changed on another screen take effect when the user
     * returns, and the list is fetched again each time.
     */
    override fun onResume() {
        super.onResume()
        val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        sessionId = sharedPref.getInt("SELECTED_SESSION_ID", 0)
        selectedDate = sharedPref.getString("SELECTED_DATE", "") ?: ""
        if (selectedDate.isEmpty()) {
            selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        }
        fetchVouchers()
    }

    private fun fetchVouchers() {
        // A new single-thread executor is made per call, and shutdown() still lets the queued task
        // run to the end before the thread exits.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                // For example, sub-user 7, session 3 and a date give
                // get_vouchers.php?sub_user_id=7&session_id=3&date=yyyy-MM-dd with the date filled
                // in.
                var urlString = "${BASE_URL}get_vouchers.php?sub_user_id=$subUserId"
                if (sessionId > 0) urlString += "&session_id=$sessionId"
                if (selectedDate.isNotEmpty()) urlString += "&date=$selectedDate"
                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // A failed connect after 5000 ms throws, and the catch below shows "Network
                // Error".
                conn.connectTimeout = 5000

                // The body is read on this worker thread and posted to the main looper because
                // parseVouchers touches views; a non-200 reply only shows its code.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    Handler(Looper.getMainLooper()).post { parseVouchers(response) }
                } else {
                    Handler(Looper.getMainLooper()).post { Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Runs on the main thread. A missing or non-"success" status leaves the current list as it is,
     * with no message. A missing required key in any element throws, which drops the whole batch
     * and shows "Parse Error".
     */
    private fun parseVouchers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                val array = json.getJSONArray("data")
                val list = ArrayList<Voucher>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    list.add(
                        Voucher(
                            id = obj.getInt("id"),
                            subUserId = obj.getInt("sub_user_id"),
                            parentUserId = obj.getInt("parent_user_id"),
                            voucherNo = obj.getInt("voucher_no"),
                            totalAmount = obj.getInt("total_amount"),
                            createdAt = obj.getString("created_at"),
                            itemCount = if (obj.has("item_count")) obj.getInt("item_count") else 0,
                            subUserName = if (obj.has("sub_user_name") && !obj.isNull("sub_user_name")) 
                                obj.getString("sub_user_name") else subUserName
                        )
                    )
                }
                
                // Each fetch installs a new adapter. The first callback opens the detail screen,
                // and the second handles delete requests.
                recyclerView.adapter = VoucherAdapter(
                    list,
                    { voucher -> 
                        val intent = Intent(this, VoucherDetailActivity::class.java)
                        intent.putExtra("voucher_id", voucher.id)
                        // An empty per-voucher name falls back to the name this screen was opened
                        // with.
                        intent.putExtra("sub_user_name", if (voucher.subUserName.isNotEmpty()) voucher.subUserName else subUserName)
                        startActivity(intent)
                    },
                    { voucher -> 
                        if (isExpired(voucher.createdAt)) {
                            Toast.makeText(this, "သတ်မှတ်ချိန်ကျော်သွားပါပီ", Toast.LENGTH_SHORT).show()
                        } else {
                            showDeleteConfirmation(voucher)
                        }
                    }
                )

                // Jumps to the last row in server order, so 12 vouchers scroll to position 11.
                if (list.isNotEmpty()) {
                    recyclerView.scrollToPosition(list.size - 1)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showDeleteConfirmation(voucher: Voucher) {
        AlertDialog.Builder(this)
            .setTitle("ဘောင်ချာဖျက်မည်")
            .setMessage("ဘောင်ချာ #${String.format("%02d", voucher.voucherNo)} ကို ဖျက်မှာ သေချာပါသလား?")
            .setPositiveButton("ဖျက်မည်") { _, _ ->
                deleteVoucher(voucher.id)
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    /**
     * Sends the id as form data, voucher_id=N. A "success" reply triggers fetchVouchers from the
     * main thread, which starts its own executor for the reload.
     */
    private fun deleteVoucher(voucherId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val url = URL("${BASE_URL}delete_voucher.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val postData = "voucher_id=$voucherId"
                // The body must be written and closed before responseCode is read, because reading
                // the code sends the request.
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    Handler(Looper.getMainLooper()).post {
                        try {
                            val json = JSONObject(response)
                            if (json.has("status") && json.getString("status") == "success") {
                                Toast.makeText(this, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                                fetchVouchers() // Refresh list
                            } else {
                                // Shows the server's "message" when there is one, otherwise a
                                // fixed Burmese fallback.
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
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Parses created_at as "yyyy-MM-dd HH:mm:ss" in the device's default time zone and counts it
     * expired only if strictly more than 300000 ms have passed. For example, a voucher created at
     * 10:00:00 is still deletable at exactly 10:05:00 (difference 300000) but expired at 10:05:01
     * (301000). A created_at in the future gives a negative difference, so it counts as not
     * expired.
     */
    private fun isExpired(dateStr: String): Boolean {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val date = sdf.parse(dateStr)
            val currentTime = System.currentTimeMillis()
            // 5 minutes = 300,000 ms
            date != null && currentTime - date.time > 300000
        } catch (e: Exception) {
            false // If parsing fails, assume not expired
        }
    }
}
