/*
 * Shows one voucher fetched from the backend and lets the user edit, delete or add its items, or
 * copy it as text. onCreate reads the voucher id and binds the views and listeners.
 * fetchVoucherDetail then loads the voucher on a background thread and hands the JSON to
 * parseVoucherDetail on the main thread. That method fills the header, rebuilds voucherItems and
 * the rows, and sets isLocked. isLocked, isEditMode and voucherItems are shared state:
 * refreshItemsDisplay reads them to decide which rows react to taps, and a successful update or
 * delete calls fetchVoucherDetail again so the screen shows the server's copy. A voucher created
 * more than five minutes ago is locked, which hides the edit and add buttons.
 */
package com.synerel.two_d_online

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.synerel.two_d_online.keypad.KeypadActivity

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * All state lives in fields. The network methods run off the main thread and reach these fields
 * only through posts to the main looper.
 */
class VoucherDetailActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvVoucherNo: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvTotal: TextView
    private lateinit var itemsContainer: LinearLayout
    private lateinit var btnEdit: TextView
    private lateinit var btnCopy: TextView
    private lateinit var btnAdd: TextView

    /**
     * Every request path below is appended directly to this value, so the value it holds must end
     * with a slash for the URLs to join.
     */
    private val BASE_URL = Backend.url("https://vouchers.example/backend/")
    /**
     * Set only from isExpired in parseVoucherDetail and stays false until the first successful
     * load. The lock checks in the listeners, dialogs and network methods all read it.
     */
    private var isLocked = false
    /**
     * The server's voucher_no, kept so the clipboard text can print it with the same two-digit
     * padding as the header.
     */
    private var currentVoucherNo: Int = 0
    private var isEditMode = false
    private var voucherId: Int = 0
    private var subUserName: String = ""
    /**
     * Cleared and refilled on each successful load. Both refreshItemsDisplay and
     * copyVoucherToClipboard read it, so it holds the rows as last sent by the server.
     */
    private var voucherItems = mutableListOf<VoucherItemData>()
    /**
     * The formatted creation time, or the raw server string when it can't be parsed. The clipboard
     * text reuses it.
     */
    private var currentDate: String = ""
    /**
     * Lets onResume skip the resume that follows onCreate, because onCreate has already started a
     * fetch.
     */
    private var isFirstLoad = true
    private var createdAtRaw: String = ""

    /**
     * One voucher row. id is the server's item id that update and delete send, and isHighlighted
     * only changes the row background.
     */
    data class VoucherItemData(
        val id: Int,
        var number: String,
        var amount: Int,
        var isHighlighted: Boolean = false
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voucher_detail)

        /**
         * A missing extra yields 0, which is treated as no voucher.
         */
        voucherId = intent.getIntExtra("voucher_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""

        if (voucherId == 0) {
            Toast.makeText(this, "Voucher ID not found", Toast.LENGTH_SHORT).show()
            finish()
            // Returning here keeps initViews from running, so no lateinit view is touched after
            // finish.
            return
        }

        /**
         * Views must be bound before setupListeners attaches to them and before any fetch result
         * is posted back.
         */
        initViews()
        setupListeners()
        fetchVoucherDetail()
    }

    override fun onResume() {
        super.onResume()
        // Every resume after the first refetches, so returning from KeypadActivity reloads the
        // voucher from the server.
        if (!isFirstLoad) {
            fetchVoucherDetail()
        } else {
            isFirstLoad = false
        }
    }

    private fun initViews() {
        tvName = findViewById(R.id.tvName)
        tvDate = findViewById(R.id.tvDate)
        tvVoucherNo = findViewById(R.id.tvVoucherNo)
        tvTotal = findViewById(R.id.tvTotal)
        itemsContainer = findViewById(R.id.itemsContainer)
        btnBack = findViewById(R.id.btnBack)
        btnEdit = findViewById(R.id.btnEdit)
        btnCopy = findViewById(R.id.btnCopy)
        btnAdd = findViewById(R.id.btnAdd)
        // Both buttons stay hidden until applyLockState decides from the loaded voucher whether it
        // is locked.
        btnEdit.visibility = View.GONE
        btnAdd.visibility = View.GONE
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        btnEdit.setOnClickListener {
            // While locked, a fixed toast is shown and edit mode is not entered. applyLockState
            // also hides this button in that state.
            if (isLocked) {
                Toast.makeText(
                    this,
                    "\u101e\u1000\u103a\u1019\u103e\u1010\u103a\u1001\u103b\u102d\u1014\u103a\u1000\u103b\u1031\u102c\u103a\u101e\u103d\u102c\u1038\u1015\u102b\u1015\u102e",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            toggleEditMode()
        }

        btnCopy.setOnClickListener {
            copyVoucherToClipboard()
        }

        btnAdd.setOnClickListener {
            if (isLocked) {
                Toast.makeText(
                    this,
                    "\u101e\u1000\u103a\u1019\u103e\u1010\u103a\u1001\u103b\u102d\u1014\u103a\u1000\u103b\u1031\u102c\u103a\u101e\u103d\u102c\u1038\u1015\u102b\u1015\u102e",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            // KeypadActivity gets the voucher id plus the add flag. When the user comes back,
            // onResume reloads the voucher.
            val intent = Intent(this, KeypadActivity::class.java).apply {
                putExtra("voucher_id", voucherId)
                putExtra("sub_user_name", subUserName)
                putExtra("is_add_to_voucher", true) // Flag to indicate adding to existing voucher
                // The voucher belongs to the selected session, whose closed numbers the keypad checks.
                putExtra("session_id", getSharedPreferences("UserPrefs", MODE_PRIVATE).getInt("SELECTED_SESSION_ID", 0))
            }
            startActivity(intent)
        }
    }

    private fun toggleEditMode() {
        // Only the flag and the button's look change here. The rows must be rebuilt by
        // refreshItemsDisplay so their tap listeners match the new mode.
        isEditMode = !isEditMode

        if (isEditMode) {
            btnEdit.text = "ပြီးပြီ"
            btnEdit.setTextColor(Color.parseColor("#FFEB3B"))
            Toast.makeText(this, "တစ်ချက်နှိပ် = ပြင်ဆင်ရန်\nဖိထား = ဖျက်ရန်", Toast.LENGTH_LONG)
                .show()
        } else {
            btnEdit.text = "Edit"
            btnEdit.setTextColor(Color.WHITE)
        }

        refreshItemsDisplay()
    }

    /**
     * Each call makes its own single-thread executor, and shutdown right after execute lets the
     * one queued task finish before the thread ends. Results are posted to the main looper because
     * views can only be changed on the main thread.
     */
    private fun fetchVoucherDetail() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}get_voucher_detail.php?voucher_id=$voucherId")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000

                // Any status other than 200, including other 2xx codes, takes the error branch.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        // A blank 200 body is reported in a toast instead of being parsed.
                        if (response.isNotBlank()) parseVoucherDetail(response)
                        else Toast.makeText(this, "Server returned empty response", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // A null errorStream gives "Unknown error". If reading the stream throws, the
                    // status code is shown instead.
                    val errorResponse = try {
                        connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "Unknown error"
                    } catch (e: Exception) {
                        "Server Error: ${connection.responseCode}"
                    }
                    handler.post { Toast.makeText(this, errorResponse, Toast.LENGTH_SHORT).show() }
                }
                connection.disconnect()

            } catch (e: Exception) {
                // A failure in building the URL, connecting or reading ends here, and the
                // exception message goes into a toast.
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Runs on the main thread. voucher_no, created_at and total_amount are required: if one is
     * missing or not a number, the JSONException reaches the outer catch as a Parse Error. Header
     * fields set before that point keep their new values.
     */
    private fun parseVoucherDetail(jsonString: String) {
        try {
            if (jsonString.isBlank()) { Toast.makeText(this, "Empty response from server", Toast.LENGTH_SHORT).show(); return }

            val jsonResponse = JSONObject(jsonString)
            val df = DecimalFormat("#,###")

            // A missing status counts the same as a failure.
            if (jsonResponse.has("status") && jsonResponse.getString("status") == "success") {
                val data = jsonResponse.getJSONObject("data")

                // A missing or JSON-null sub_user_name falls back to the name passed in the
                // intent.
                tvName.text = if (data.has("sub_user_name") && !data.isNull("sub_user_name")) data.getString("sub_user_name") else subUserName
                currentVoucherNo = data.getInt("voucher_no")
                // Pads to at least two digits: 7 shows as 07 and 123 as 123.
                tvVoucherNo.text = String.format("%02d", currentVoucherNo)

                // The lock is worked out from created_at here, before the rows are rebuilt, so
                // refreshItemsDisplay already sees the new lock state when it decides which rows
                // get listeners.
                val dateRaw = data.getString("created_at")
                createdAtRaw = dateRaw

                // Lock if expired
                isLocked = isExpired(dateRaw)

                // Parsing uses the device's default time zone, so a value like yyyy-MM-dd 14:07:00
                // shows as dd.MM.yyyy (2:07 PM). If parsing fails, the raw text is shown.
                try {
                    val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    val outputFormat = SimpleDateFormat("dd.MM.yyyy (h:mm a)", Locale.US)
                    val date = inputFormat.parse(dateRaw)
                    currentDate = if (date != null) outputFormat.format(date) else dateRaw
                    tvDate.text = currentDate
                } catch (e: Exception) {
                    currentDate = dateRaw
                    tvDate.text = dateRaw
                }

                // The header total is the server's total_amount, not a sum of the items. With
                // grouping, 12500 shows as 12,500 KS in an English locale.
                val totalAmount = data.getInt("total_amount")
                tvTotal.text = "${df.format(totalAmount)} KS"

                // Cleared before the refill so a reload never duplicates rows. An absent items key
                // leaves the list empty.
                voucherItems.clear()
                if (data.has("items")) {
                    val itemsArray = data.getJSONArray("items")
                    for (i in 0 until itemsArray.length()) {
                        val itemObj = itemsArray.getJSONObject(i)
                        val id = itemObj.getInt("id")
                        val number = itemObj.getString("number")
                        val amount = itemObj.getInt("amount")
                        // Only the integer 1 highlights a row; 0 or an absent key does not. A
                        // non-numeric value fails the whole parse.
                        val isHighlighted =
                            itemObj.has("is_highlighted") && itemObj.getInt("is_highlighted") == 1
                        voucherItems.add(VoucherItemData(id, number, amount, isHighlighted))
                    }
                }
                refreshItemsDisplay()
                // Runs after the rows are built. When the voucher is locked it clears isEditMode,
                // and the rows just built have no listeners because isLocked was already true.
                applyLockState()

            } else {
                // A non-success response leaves the screen and voucherItems as they were and shows
                // the server's message or a default.
                val message = if (jsonResponse.has("message")) jsonResponse.getString("message") else "Data not found"
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Rebuilds every row from voucherItems instead of patching views, so it can be called after
     * any change to the list, isEditMode or isLocked.
     */
    private fun refreshItemsDisplay() {
        val df = DecimalFormat("#,###")
        itemsContainer.removeAllViews()

        for (item in voucherItems) {
            val rowLayout = LinearLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 16, 0, 16)

                // Highlighted rows keep their highlight color in edit mode. Other rows get the
                // list selector background so taps give feedback.
                if (item.isHighlighted) setBackgroundColor(Color.parseColor("#FFF9C4"))
                if (isEditMode && !item.isHighlighted) setBackgroundResource(android.R.drawable.list_selector_background)
                if (isEditMode) {
                    isClickable = true
                    isFocusable = true
                }
            }

            val tvNumber = TextView(this).apply {
                layoutParams =
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                text = item.number
                textSize = 15f
                setTextColor(resources.getColor(R.color.black, null))
                gravity = Gravity.CENTER
                setTypeface(null, Typeface.BOLD)
            }

            val tvAmount = TextView(this).apply {
                layoutParams =
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                text = df.format(item.amount)
                textSize = 15f
                setTextColor(resources.getColor(R.color.black, null))
                gravity = Gravity.END
            }

            rowLayout.addView(tvNumber)
            rowLayout.addView(tvAmount)

            // Listeners are attached only in edit mode on an unlocked voucher. Otherwise the rows
            // don't react to taps.
            if (isEditMode && !isLocked) {
                rowLayout.setOnClickListener { showEditItemDialog(item) }
                // Returning true consumes the long press, so the click listener doesn't also open
                // the edit dialog.
                rowLayout.setOnLongClickListener {
                    showDeleteItemConfirmation(item)
                    true
                }
            }

            itemsContainer.addView(rowLayout)

            // A 1-pixel divider follows every row, including the last.
            val divider = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1
                )
                setBackgroundColor(Color.parseColor("#E0E0E0"))
            }
            itemsContainer.addView(divider)
        }
    }

    /**
     * Prefills the dialog with the row's current values. Nothing changes locally; an edit takes
     * effect only through updateVoucherItem and the reload after it.
     */
    private fun showEditItemDialog(item: VoucherItemData) {
        if (isLocked) {
            Toast.makeText(this, "\u101e\u1000\u103a\u1019\u103e\u1010\u103a\u1001\u103b\u102d\u1014\u103a\u1000\u103b\u1031\u102c\u103a\u101e\u103d\u102c\u1038\u1015\u102b\u1015\u102e", Toast.LENGTH_SHORT).show()
            return
        }

        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_item, null)

        val etNumber = dialogView.findViewById<EditText>(R.id.etNumber)
        val etAmount = dialogView.findViewById<EditText>(R.id.etAmount)

        etNumber.setText(item.number)
        etAmount.setText(item.amount.toString())

        AlertDialog.Builder(this)
            .setTitle("အချက်အလက် ပြင်ဆင်ရန်")
            .setView(dialogView)
            .setPositiveButton("သိမ်းမည်") { _, _ ->
                val number = etNumber.text.toString().trim()
                // Non-numeric input, or a value beyond Int range, becomes 0. It then fails the
                // amount > 0 check just like an entered zero or a negative number.
                val amount = etAmount.text.toString().toIntOrNull() ?: 0

                if (number.isNotEmpty() && amount > 0) {
                    updateVoucherItem(item.id, number, amount)
                } else {
                    Toast.makeText(this, "အချက်အလက် မှန်ကန်စွာ ထည့်ပါ", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    /**
     * The confirmation text shows the raw amount without grouping. Confirming sends only the item
     * id.
     */
    private fun showDeleteItemConfirmation(item: VoucherItemData) {
        if (isLocked) {
            Toast.makeText(this, "\u101e\u1000\u103a\u1019\u103e\u1010\u103a\u1001\u103b\u102d\u1014\u103a\u1000\u103b\u1031\u102c\u103a\u101e\u103d\u102c\u1038\u1015\u102b\u1015\u102e", Toast.LENGTH_SHORT).show()
            return
        }

        AlertDialog.Builder(this)
            .setTitle("စာရင်းဖျက်မည်")
            .setMessage("${item.number} - ${item.amount} ကို ဖျက်မှာ သေချာပါသလား?")
            .setPositiveButton("ဖျက်မည်") { _, _ ->
                deleteVoucherItem(item.id)
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    /**
     * Sends a form body to the server. On success it reloads the whole voucher instead of editing
     * voucherItems, so totals and highlights come from the server.
     */
    private fun updateVoucherItem(itemId: Int, number: String, amount: Int) {
        if (isLocked) {
            Toast.makeText(this, "\u101e\u1000\u103a\u1019\u103e\u1010\u103a\u1001\u103b\u102d\u1014\u103a\u1000\u103b\u1031\u102c\u103a\u101e\u103d\u102c\u1038\u1015\u102b\u1015\u102e", Toast.LENGTH_SHORT).show()
            return
        }

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}update_voucher_item.php")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 5000
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Only number is URL-encoded, because itemId and amount are Ints whose text needs
                // no escaping. For example, item 12, number 05 and amount 1000 send
                // item_id=12&number=05&amount=1000.
                val data = "item_id=$itemId&number=${
                    java.net.URLEncoder.encode(
                        number,
                        "UTF-8"
                    )
                }&amount=$amount"

                // Closing the writer completes the request body, and reading responseCode
                // afterwards waits for the server's reply.
                val writer = OutputStreamWriter(connection.outputStream)
                writer.write(data)
                writer.flush()
                writer.close()

                val responseCode = connection.responseCode

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            // A 200 body that isn't JSON ends in Response Error. JSON without a
                            // success status shows the server message or the default text.
                            val jsonResponse = JSONObject(response)
                            if (jsonResponse.has("status") && jsonResponse.getString("status") == "success") {
                                Toast.makeText(
                                    this,
                                    "ပြင်ဆင်ပြီးပါပြီ",
                                    Toast.LENGTH_SHORT
                                ).show()
                                fetchVoucherDetail()
                            } else {
                                val message = if (jsonResponse.has("message")) jsonResponse.getString("message") else "ပြင်ဆင်၍မရပါ"
                                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    handler.post {
                        Toast.makeText(
                            this,
                            "Server Error: $responseCode",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                connection.disconnect()

            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(
                        this,
                        "Network Error: ${e.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Follows the same request flow as updateVoucherItem, with only item_id in the body. On
     * success the row disappears through the reload, not by being removed from voucherItems.
     */
    private fun deleteVoucherItem(itemId: Int) {
        if (isLocked) {
            Toast.makeText(this, "\u101e\u1000\u103a\u1019\u103e\u1010\u103a\u1001\u103b\u102d\u1014\u103a\u1000\u103b\u1031\u102c\u103a\u101e\u103d\u102c\u1038\u1015\u102b\u1015\u102e", Toast.LENGTH_SHORT).show()
            return
        }

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}delete_voucher_item.php")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 5000
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val data = "item_id=$itemId"
                val writer = OutputStreamWriter(connection.outputStream)
                writer.write(data)
                writer.flush()
                writer.close()

                val responseCode = connection.responseCode

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val jsonResponse = JSONObject(response)
                            if (jsonResponse.has("status") && jsonResponse.getString("status") == "success") {
                                Toast.makeText(
                                    this,
                                    "ဖျက်ပြီးပါပြီ",
                                    Toast.LENGTH_SHORT
                                ).show()
                                fetchVoucherDetail()
                            } else {
                                val message = if (jsonResponse.has("message")) jsonResponse.getString("message") else "ဖျက်၍မရပါ"
                                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    handler.post {
                        Toast.makeText(this, "Server Error: $responseCode", Toast.LENGTH_SHORT).show()
                    }
                }
                connection.disconnect()

            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }

    // A voucher becomes locked five minutes after it was created
    private fun isExpired(created: String): Boolean {
        // The threshold is 5 * 60 * 1000 = 300,000 ms. A voucher created at 10:00:00 is still open
        // at 10:04:59 (299,000 ms) and locked at 10:05:01 (301,000 ms). Parsing uses the device's
        // default time zone, and an unparseable string leaves the voucher unlocked.
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val date = sdf.parse(created)
            date != null && System.currentTimeMillis() - date.time > 5 * 60 * 1000
        } catch (_: Exception) {
            false
        }
    }
    /**
     * Runs after each successful load. The add button always copies the edit button's visibility.
     */
    private fun applyLockState() {
        // Edit and add are offered only while the voucher is not locked.
        btnEdit.visibility = if (isLocked) View.GONE else View.VISIBLE
        btnAdd.visibility = btnEdit.visibility
        if (isLocked) {
            isEditMode = false // exit edit mode
            // Resets the label and color in case the lock arrives while edit mode was on.
            btnEdit.text = "ပြင်ဆင်"
            btnEdit.setTextColor(Color.WHITE)
        }
    }

    /**
     * Builds plain text from the header fields and voucherItems and puts it on the clipboard under
     * the label Voucher.
     */
    private fun copyVoucherToClipboard() {

        val sb = StringBuilder()

        // The name is read from the displayed view. The date and voucher number come from fields
        // set by parseVoucherDetail.
        sb.append("အမည် : ${tvName.text}\n")
        sb.append("နေ့စွဲ : $currentDate\n")
        sb.append("ဘောင်ချာ နံပတ် : ${String.format("%02d", currentVoucherNo)}\n\n")
        sb.append("\u1002\u100f\u1014\u103a\u1038\u1019\u103b\u102c\u1038     \u1004\u103d\u1031\u1015\u1019\u102c\u100f\n")
        // The same fixed line is appended before and after the item rows.
        sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n")

        // This total is summed from the local items and printed without grouping: items of 1000
        // and 500 give 1500 KS. The header instead shows the server's total_amount.
        var total = 0

        for (item in voucherItems) {
            // Each row is three spaces, the number, two spaces, then = and the amount, for example
            // "   05  =1000".
            sb.append("   ${item.number}  =${item.amount}\n")
            total += item.amount
        }

        sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n")
        sb.append("စုစုပေါင်း     $total KS\n")

        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Voucher", sb.toString())
        clipboard.setPrimaryClip(clip)

        Toast.makeText(this, "ဘောင်ချာ ကော်ပီယူပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }
}
