/*
 * Fetches the selected session's numbers for today's date and lists them, showing a text in place
 * of an empty list. Subclasses change the endpoint, title and item parsing through the three open
 * members.
 */
package com.synerel.two_d_online

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** Today's closed numbers of the selected session. */
open class ViewClosedNumbersActivity : AppCompatActivity() {

    protected open val address = "https://backend-host.example/backend/get_closed_numbers.php"
    protected open val screenTitle = "ပိတ်ထားသော ဂဏန်းများ"

    protected open fun numberOf(item: JSONObject): String =
        ClosedNumber(item.getInt("id"), item.getString("number")).number

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_number_list)

        val tvEmpty = findViewById<TextView>(R.id.tvEmpty)
        val listView = findViewById<ListView>(R.id.listView)
        findViewById<TextView>(R.id.tvTitle).text = screenTitle
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        // The session comes from the stored SELECTED_SESSION_ID, or 0 when none is stored.
        val sessionId = getSharedPreferences("UserPrefs", MODE_PRIVATE).getInt("SELECTED_SESSION_ID", 0)
        // Today's date in the device's time zone; Locale.US keeps ASCII digits in the yyyy-MM-dd
        // query value.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

        Backend.request("$address?date=$date&session_id=$sessionId", null) { json ->
            val data = json?.takeIf { it.optString("status") == "success" }?.optJSONArray("data")
            // The range is empty when data is null, so the !! is only reached when an array is
            // present.
            val numbers = (0 until (data?.length() ?: 0)).map { numberOf(data!!.getJSONObject(it)) }
            listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, numbers)
            // "Network Error" appears only when no answer came at all; a failed status or a
            // missing array shows the empty-list text.
            tvEmpty.text = if (json == null) "Network Error" else "ဂဏန်း မရှိပါ"
            tvEmpty.visibility = if (numbers.isEmpty()) View.VISIBLE else View.GONE
        }
    }
}
