/*
 * Shows a parsed result as one row per distinct original text and lets the user edit, delete and
 * then save the items. Items arrive as a ParseResult extra and are grouped into groupedData, with
 * the group order kept in displayKeys. The adapter reads both, so every change must update the map
 * and the key list together and then notify the adapter. Tapping a row sends its group to
 * ClipboardDetailActivity, and the group returned from there replaces the old one. Save flattens
 * all groups, posts them form-encoded on a worker thread, and only a reply with status "success"
 * records the submission and closes the screen.
 */
package com.synerel.two_d_online

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.synerel.two_d_online.ledger.AppState
import com.synerel.two_d_online.store.CommissionStore
import com.synerel.two_d_online.utils.ParseResult
import com.synerel.two_d_online.utils.ParsedItem
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ClipboardConfirmationActivity : AppCompatActivity() {

    private lateinit var rvItems: RecyclerView
    private lateinit var tvTotalAmount: TextView
    private lateinit var tvTitle: TextView
    private lateinit var btnSave: Button
    private lateinit var btnCancel: Button
    private lateinit var btnBack: ImageView

    private lateinit var adapter: SummaryAdapter

    /**
     * Keys are originalText values. mutableMapOf keeps insertion order, so flattening on save
     * follows the same order as displayKeys, which maps adapter position i to its key.
     */
    private val groupedData = mutableMapOf<String, MutableList<ParsedItem>>()
    private val displayKeys = mutableListOf<String>()

    /**
     * These default to 0 when the intent lacks them; saveVoucherToBackend refuses to send when
     * subUserId or parentUserId is 0.
     */
    private var subUserId: Int = 0
    private var subUserName: String = ""
    private var parentUserId: Int = 0
    private var sessionId: Int = 0
    private var sessionName: String = ""

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. The returned list replaces the whole group at that index, and the
     * total is recomputed.
     */
    private val detailLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val index = result.data?.getIntExtra(ClipboardDetailActivity.EXTRA_GROUP_INDEX, -1) ?: -1
            val updatedList = result.data?.getSerializableExtra(ClipboardDetailActivity.RESULT_ITEMS) as? ArrayList<ParsedItem>

            // The index comes back from another activity; a missing extra yields -1, and a row
            // deleted meanwhile could leave it past the end, so both cases fall through without
            // changes.
            if (index >= 0 && index < displayKeys.size && updatedList != null) {
                val key = displayKeys[index]
                groupedData[key] = updatedList.toMutableList()
                adapter.notifyItemChanged(index)
                updateTotal()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppState.appContext = applicationContext
        setContentView(R.layout.activity_clipboard_confirmation)

        rvItems = findViewById(R.id.rvItems)
        tvTotalAmount = findViewById(R.id.tvTotalAmount)
        tvTitle = findViewById(R.id.tvTitle)
        btnSave = findViewById(R.id.btnSave)
        btnCancel = findViewById(R.id.btnCancel)
        btnBack = findViewById(R.id.btnBack)

        // Get data from intent
        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""
        parentUserId = intent.getIntExtra("parent_user_id", 0)
        sessionId = intent.getIntExtra("session_id", 0)
        sessionName = intent.getStringExtra("session_name") ?: ""

        // If the extra is missing or not a ParseResult, nothing is grouped and the screen shows an
        // empty list with a total of 0.
        val result = intent.getSerializableExtra("parse_result") as? ParseResult

        // Group items by their original text, keeping first-seen order
        result?.rawItems?.forEach { item ->
            val key = item.originalText
            // Example: raw items with texts A, B, A give displayKeys [A, B], and group A holds two
            // items in their original order.
            if (!groupedData.containsKey(key)) {
                groupedData[key] = mutableListOf()
                displayKeys.add(key)
            }
            groupedData[key]?.add(item)
        }

        tvTitle.text = "ထည့်သွင်းထားတဲ့ စာရင်းများကို မှန်/မမှန် စစ်ဆေး အတည်ပြုပါ"

        setupRecyclerView()
        updateTotal()

        btnBack.setOnClickListener { finish() }
        btnCancel.setOnClickListener { finish() }
        btnSave.setOnClickListener { saveVoucherToBackend() }
    }

    private fun setupRecyclerView() {
        adapter = SummaryAdapter(displayKeys, groupedData) { position, key ->
            openDetailPage(position, key)
        }
        rvItems.layoutManager = LinearLayoutManager(this)
        rvItems.adapter = adapter
    }

    private fun updateTotal() {
        // Example: groups summing to 1000 and 500 give 1500, shown as "1,500" by the #,###
        // pattern.
        val total = groupedData.values.sumOf { it.sumOf { item -> item.amount } }
        tvTotalAmount.text = "စုစုပေါင်း: ${DecimalFormat("#,###").format(total)}"
    }

    private fun openDetailPage(position: Int, key: String) {
        // Returns without opening anything if the group was removed after the row was bound.
        val items = groupedData[key] ?: return
        val intent = Intent(this, ClipboardDetailActivity::class.java).apply {
            putExtra(ClipboardDetailActivity.EXTRA_ORIGINAL_TEXT, key)
            // Wrapped in a new ArrayList so it can travel as a Serializable extra.
            putExtra(ClipboardDetailActivity.EXTRA_ITEMS, ArrayList(items))
            putExtra(ClipboardDetailActivity.EXTRA_GROUP_INDEX, position)
        }
        detailLauncher.launch(intent)
    }

    private fun saveVoucherToBackend() {
        if (subUserId == 0 || parentUserId == 0) {
            Toast.makeText(this, "Invalid user data", Toast.LENGTH_SHORT).show()
            Log.e("ClipboardSave", "Invalid IDs: sub=$subUserId, parent=$parentUserId")
            return
        }

        // An empty map means no rows remain, either because nothing was parsed or because every
        // group was deleted.
        if (groupedData.isEmpty()) {
            Toast.makeText(this, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
            return
        }

        // Flatten all items
        val allItems = groupedData.values.flatten()
        val totalAmount = allItems.sumOf { it.amount }

        Log.d("ClipboardSave", "Items: ${allItems.size}, Total: $totalAmount")

        // The dialog is not cancelable, so the user cannot leave or tap Save again until one of
        // the branches below dismisses it.
        val loadingDialog = AlertDialog.Builder(this)
            .setMessage("သိမ်းဆည်းနေပါသည်...")
            .setCancelable(false)
            .create()
        loadingDialog.show()

        // Prepare items JSON
        val jsonArray = JSONArray().apply {
            allItems.forEach { item ->
                put(JSONObject().apply {
                    put("number", item.number)
                    put("amount", item.amount)
                })
            }
        }

        Log.d("ClipboardSave", "Items JSON: $jsonArray")

        // Network I/O runs off the main thread, which Android does not allow to do it. Every UI
        // update goes back through runOnUiThread.
        Thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL(Backend.url("https://voucher-api.example/backend/add_voucher.php"))
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000

                // Use application/x-www-form-urlencoded
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Set all POST parameters
                val postData = "sub_user_id=$subUserId" +
                        "&parent_user_id=$parentUserId" +
                        "&total_amount=$totalAmount" +
                        "&items=${URLEncoder.encode(jsonArray.toString(), "UTF-8")}" +
                        "&session_id=$sessionId" +
                        "&session_name=${URLEncoder.encode(sessionName, "UTF-8")}"

                Log.d("ClipboardSave", "Sending request...")
                Log.d("ClipboardSave", "Post data length: ${postData.length}")

                // Write data
                conn.outputStream.use { os ->
                    os.write(postData.toByteArray(Charsets.UTF_8))
                    os.flush()
                }

                // Reading responseCode sends the request and waits for the status line, up to the
                // 15-second read timeout.
                val responseCode = conn.responseCode
                Log.d("ClipboardSave", "Response code: $responseCode")

                // Read response
                val responseText = if (responseCode == HttpURLConnection.HTTP_OK) {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } else {
                    conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "No error details"
                }

                Log.d("ClipboardSave", "Response: $responseText")

                runOnUiThread {
                    loadingDialog.dismiss()

                    // Only HTTP 200 with a JSON status of "success" counts as saved. Every other
                    // case only dismisses the dialog and shows a message, leaving the data on
                    // screen so Save can be pressed again.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        try {
                            val responseJson = JSONObject(responseText)
                            val status = responseJson.optString("status")

                            if (status == "success") {
                                // Recorded locally only after the server confirms. Locale.US keeps
                                // the yyyy-MM-dd date in ASCII digits whatever the device locale,
                                // and the IDs are passed as strings.
                                CommissionStore.addSubmission(subUserId.toString(), allItems.map { it.number to it.amount }, totalAmount, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), sessionId.toString())
                                Toast.makeText(this, "သိမ်းဆည်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                                setResult(RESULT_OK)
                                finish()
                            } else {
                                val errorMsg = responseJson.optString("message", "Unknown error")
                                Toast.makeText(this, "Error: $errorMsg", Toast.LENGTH_LONG).show()
                                Log.e("ClipboardSave", "Server error: $errorMsg")
                            }
                        } catch (e: JSONException) {
                            Toast.makeText(this, "Invalid server response", Toast.LENGTH_LONG).show()
                            Log.e("ClipboardSave", "JSON parse error: ${e.message}")
                            Log.e("ClipboardSave", "Raw response: $responseText")
                        }
                    } else {
                        Toast.makeText(this, "Server error: $responseCode", Toast.LENGTH_LONG).show()
                        Log.e("ClipboardSave", "HTTP error $responseCode: $responseText")
                    }
                }

            } catch (e: SocketTimeoutException) {
                Log.e("ClipboardSave", "Timeout: ${e.message}")
                runOnUiThread {
                    loadingDialog.dismiss()
                    Toast.makeText(this, "Connection timeout. Check internet.", Toast.LENGTH_LONG).show()
                }
            } catch (e: UnknownHostException) {
                Log.e("ClipboardSave", "Unknown host: ${e.message}")
                runOnUiThread {
                    loadingDialog.dismiss()
                    Toast.makeText(this, "Cannot reach server. Check internet.", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Log.e("ClipboardSave", "Exception: ${e.javaClass.simpleName} - ${e.message}")
                e.printStackTrace()

                runOnUiThread {
                    loadingDialog.dismiss()
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Runs on every path, including after an exception thrown while writing or
                // reading.
                conn?.disconnect()
            }
        }.start()
    }

    /**
     * Removes the group from both the map and the key list so that they stay aligned.
     */
    private fun showDeleteDialog(position: Int, key: String) {
        AlertDialog.Builder(this)
            .setTitle("ဖျက်ရန် အတည်ပြုပါ")
            .setMessage("'$key' ကို ဖျက်မည်လား?")
            .setPositiveButton("ဖျက်မည်") { _, _ ->
                groupedData.remove(key)
                displayKeys.removeAt(position)
                adapter.notifyItemRemoved(position)
                // Rebinds every row after the removed one, so their long-press listeners capture
                // the shifted positions.
                adapter.notifyItemRangeChanged(position, displayKeys.size)
                updateTotal()
                Toast.makeText(this, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    /**
     * Holds the activity's own list and map, not copies, so it sees the activity's edits after
     * each notify call. It is an inner class so the long-press can call showDeleteDialog.
     */
    inner class SummaryAdapter(
        private val keys: List<String>,
        private val data: Map<String, List<ParsedItem>>,
        private val onClick: (Int, String) -> Unit
    ) : RecyclerView.Adapter<SummaryAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvOriginal: TextView = view.findViewById(R.id.tvOriginalText)
            val tvAmount: TextView = view.findViewById(R.id.tvGroupAmount)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_clipboard_summary, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val key = keys[position]
            // A key with no entry in the map shows as 0 instead of failing.
            val items = data[key] ?: emptyList()
            val amount = items.sumOf { it.amount }

            holder.tvOriginal.text = key
            holder.tvAmount.text = DecimalFormat("#,###").format(amount)

            // adapterPosition is read at click time, so it reflects rows removed since this bind.
            holder.itemView.setOnClickListener { onClick(holder.adapterPosition, key) }
            holder.itemView.setOnLongClickListener {
                // Uses the position captured at bind time, which stays current because deletions
                // rebind the rows that follow.
                showDeleteDialog(position, key)
                true
            }
        }

        override fun getItemCount() = keys.size
    }
}
