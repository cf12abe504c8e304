/*
 * Hosts the keypad screen where number and amount pairs are entered, and sends accepted entries to
 * the backend. onCreate reads the intent extras and starts two background GET requests. These fill
 * closedNumbers and frontNumbers on the main thread. It then connects the screen's callbacks to
 * the checking, clipboard and submission methods. Each network method runs its request on a new
 * single-thread executor and posts the outcome back through a main-looper Handler, so the lists
 * and all UI work stay on the main thread. A successful save or add plays a tone, shows a toast
 * and finishes the activity, while a failed one shows a toast and leaves the screen open.
 */
package com.synerel.two_d_online.keypad

import android.content.ClipData
import android.content.ClipboardManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.synerel.two_d_online.Backend
import com.synerel.two_d_online.ledger.AppState
import com.synerel.two_d_online.store.CommissionStore
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The activity holds two lists of blocked numbers filled from the server and one tone generator
 * that lives from onCreate to onDestroy.
 */
class KeypadActivity : ComponentActivity() {

    /**
     * Stays null if construction throws in onCreate, so every use goes through a safe call.
     */
    private var toneGenerator: ToneGenerator? = null
    /**
     * Each request URL is formed by appending a script name directly to this value, so it must end
     * with a path separator, as in ".../backend/" + "add_voucher.php".
     */
    private val BASE_URL = Backend.url("https://lottery-api.example/backend/")

    /**
     * Whole numbers that are rejected outright; frontNumbers holds leading digits that reject
     * two-character numbers starting with them. Both are empty until their fetch completes, so a
     * check made earlier passes every entry.
     */
    private val closedNumbers = mutableListOf<String>()
    private val frontNumbers = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppState.appContext = applicationContext

        // Absent extras fall back to 0, false or "", and the submission callback treats a zero id
        // as missing.
        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val userName = intent.getStringExtra("sub_user_name") ?: ""
        val parentUserId = intent.getIntExtra("parent_user_id", 0)
        val voucherId = intent.getIntExtra("voucher_id", 0)
        val isAddToVoucher = intent.getBooleanExtra("is_add_to_voucher", false)
        
        val sessionId = intent.getIntExtra("session_id", 0)
        val sessionName = intent.getStringExtra("session_name") ?: ""

        // Both fetches return immediately and run in parallel, so their results may arrive in
        // either order after the screen is shown.
        fetchClosedNumbers(sessionId)
        fetchFrontNumbers(sessionId)

        setContent {
            MaterialTheme {
                Surface {
                    KeypadScreen(
                        subUserName = userName,
                        onClose = { finish() },
                        onCommitSubmission = { itemsToSave, totalAmount ->
                            // Check if user is active
                            val prefs = getSharedPreferences("UserPrefs", android.content.Context.MODE_PRIVATE)
                            val isActive = prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)
                            
                            if (!isActive) {
                                // The active flag is read from preferences on every submit and
                                // defaults to true, so an account with no stored flag is not
                                // blocked.
                                Toast.makeText(this@KeypadActivity, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                                return@KeypadScreen
                            }

                            if (itemsToSave.isNotEmpty()) {
                                // Adding needs both the flag and a positive voucher id; for
                                // example is_add_to_voucher true with voucher_id 0 falls through
                                // to creating a new voucher, which then needs both user ids above
                                // zero.
                                if (isAddToVoucher && voucherId > 0) {
                                    addItemsToVoucher(voucherId, itemsToSave, totalAmount)
                                } else {
                                    if (subUserId > 0 && parentUserId > 0) {
                                        saveVoucher(subUserId, parentUserId, itemsToSave, totalAmount, sessionId, sessionName)
                                    } else {
                                        Toast.makeText(this@KeypadActivity, "User ID not found", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            } else {
                                Toast.makeText(this@KeypadActivity, "စာရင်းထည့်ပါ", Toast.LENGTH_SHORT).show()
                            }
                        },
                        checkClosedNumbers = { allNumbers, isReverseMode, onResult ->
                            checkForClosedNumbers(allNumbers, isReverseMode, onResult)
                        },
                        copyToClipboard = { text -> copyTextToClipboard(text) }
                    )
                }
            }
        }

        // Volume 100 is the maximum for ToneGenerator, and its constructor throws a
        // RuntimeException when the audio system cannot create it.
        try {
            toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
        } catch (e: Exception) {
            toneGenerator = null
        }
    }

    /**
     * Uses today's date from the device clock, and Locale.US keeps the formatted digits ASCII
     * whatever the device language.
     */
    private fun fetchClosedNumbers(sessionId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val dateStr = sdf.format(Date())

        executor.execute {
            try {
                val url = URL("${BASE_URL}get_closed_numbers.php?date=$dateStr&session_id=$sessionId")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                
                // Any non-200 status shows only the code; the response body is not read.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    // Parsing is posted to the main thread so closedNumbers is mutated on the same
                    // thread that checkForClosedNumbers reads it from.
                    handler.post { parseClosedNumbers(response) }
                } else {
                    handler.post { Toast.makeText(this@KeypadActivity, "Server Error: ${connection.responseCode}", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this@KeypadActivity, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        // shutdown does not cancel the queued task; it lets that task finish and then lets the
        // thread end.
        executor.shutdown()
    }

    /**
     * Clearing happens after the JSON parses but before the status check, so a reply without
     * status "success" empties the list, while unparseable text keeps the previous contents. If an
     * entry lacks "number", the entries before it stay and the rest are skipped.
     */
    private fun parseClosedNumbers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            closedNumbers.clear()
            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataArray = json.getJSONArray("data")
                for (i in 0 until dataArray.length()) {
                    val obj = dataArray.getJSONObject(i)
                    closedNumbers.add(obj.getString("number"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same flow as fetchClosedNumbers, against a different script, with results going to
     * parseFrontNumbers.
     */
    private fun fetchFrontNumbers(sessionId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val dateStr = sdf.format(Date())

        executor.execute {
            try {
                val url = URL("${BASE_URL}get_front_numbers.php?date=$dateStr&session_id=$sessionId")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    handler.post { parseFrontNumbers(response) }
                } else {
                    handler.post { Toast.makeText(this@KeypadActivity, "Server Error: ${connection.responseCode}", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this@KeypadActivity, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Mirrors parseClosedNumbers, including the clear-then-fill order, but fills frontNumbers.
     */
    private fun parseFrontNumbers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            frontNumbers.clear()
            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataArray = json.getJSONArray("data")
                for (i in 0 until dataArray.length()) {
                    val obj = dataArray.getJSONObject(i)
                    frontNumbers.add(obj.getString("number"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Splits the entries in their original order into blocked and allowed lists, and passes a flag
     * that is true when at least one entry is blocked. For example, with closed ["25"] and front
     * ["7"], "25" is blocked as closed and "73" is blocked by its first digit. "7" and "712" are
     * allowed because the front check applies only to two-character numbers.
     */
    fun checkForClosedNumbers(expandedItems: List<Pair<String, Int>>, isReverseInput: Boolean, onResult: (List<Pair<String, Int>>, List<Pair<String, Int>>, Boolean) -> Unit) {
        val invalidItems = mutableListOf<Pair<String, Int>>()
        val validItems = mutableListOf<Pair<String, Int>>()

        expandedItems.forEach { item ->
            val num = item.first
            val isClosed = closedNumbers.contains(num)
            
            // Checks only the first character, and only when the exact match has not already
            // blocked the number.
            val isFrontClosed = if (!isClosed && num.length == 2) {
                frontNumbers.contains(num.substring(0, 1))
            } else {
                false
            }

            if (isClosed || isFrontClosed) {
                invalidItems.add(item)
            } else {
                validItems.add(item)
            }
        }

        onResult(invalidItems, validItems, invalidItems.isNotEmpty())
    }

    /**
     * Replaces the current primary clip with plain text under the label "closed_numbers" and
     * confirms with a toast.
     */
    fun copyTextToClipboard(text: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("closed_numbers", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "ကော်ပီယူပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }

    /**
     * Sends items to an existing voucher as form fields. The items are serialized to a JSON array
     * such as [{"number":"12","amount":500}], which is then URL-encoded into a single field.
     */
    fun addItemsToVoucher(voucherId: Int, items: List<Pair<String, Int>>, totalAmount: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}add_voucher_items.php")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 5000
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                
                val itemsArray = JSONArray()
                for (item in items) {
                    val obj = JSONObject()
                    obj.put("number", item.first)
                    obj.put("amount", item.second)
                    itemsArray.put(obj)
                }
                
                // voucher_id is an Int and needs no escaping, while the JSON contains quotes and
                // braces that must be encoded.
                val postData = "voucher_id=$voucherId" +
                        "&items=" + URLEncoder.encode(itemsArray.toString(), "UTF-8")

                // After encoding, the body holds only ASCII characters, so the writer's default
                // charset leaves it unchanged.
                val writer = OutputStreamWriter(connection.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // Reading responseCode after the body is closed sends the request and blocks this
                // worker thread until the reply arrives.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    handler.post { handleAddItemsResponse(response, items.size) }
                } else {
                    handler.post {
                        Toast.makeText(this@KeypadActivity, "Server Error: ${connection.responseCode}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this@KeypadActivity, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The count in the toast is the number of items sent, not a value returned by the server.
     */
    private fun handleAddItemsResponse(jsonString: String, itemCount: Int) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                Toast.makeText(this, "စာရင်း $itemCount ခု ထပ်တိုးပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                try {
                    // An exception from the tone is swallowed so that finish still runs after a
                    // successful add.
                    toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200)
                } catch (e: Exception) {}
                finish()
            } else {
                // The server's message is shown when one is present, otherwise a fixed fallback
                // text.
                val message = if (json.has("message")) json.getString("message") else "Error adding items"
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Creates a new voucher for the sub-user under the parent user, attaching the total, the
     * session and the items encoded the same way as in addItemsToVoucher.
     */
    fun saveVoucher(
        subUserId: Int,
        parentUserId: Int,
        items: List<Pair<String, Int>>,
        totalAmount: Int,
        sessionId: Int,
        sessionName: String
    ) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}add_voucher.php")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 5000
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val itemsArray = JSONArray()
                for (item in items) {
                    val obj = JSONObject()
                    obj.put("number", item.first)
                    obj.put("amount", item.second)
                    itemsArray.put(obj)
                }

                val postData = "sub_user_id=$subUserId" +
                        "&parent_user_id=$parentUserId" +
                        "&total_amount=$totalAmount" +
                        "&session_id=$sessionId" +
                        "&session_name=" + URLEncoder.encode(sessionName, "UTF-8") +
                        "&items=" + URLEncoder.encode(itemsArray.toString(), "UTF-8")

                val writer = OutputStreamWriter(connection.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    // The total and items are passed to the handler so a successful save can
                    // record them locally.
                    handler.post { handleSaveResponse(response, totalAmount, items) }
                } else {
                    handler.post {
                        Toast.makeText(this@KeypadActivity, "Server Error: ${connection.responseCode}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this@KeypadActivity, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * A missing voucher_no is shown as 0. A non-numeric one makes getInt throw, and that case ends
     * in the "Invalid Response" toast.
     */
    private fun handleSaveResponse(jsonString: String, totalAmount: Int, items: List<Pair<String, Int>>) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                val voucherNo = if (json.has("voucher_no")) json.getInt("voucher_no") else 0

                // The ids are read again from the intent, and the date comes from the device clock
                // at the time of the response.
                CommissionStore.addSubmission(intent.getIntExtra("sub_user_id", 0).toString(), items, totalAmount, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), intent.getIntExtra("session_id", 0).toString())
                Toast.makeText(this, "စာရင်းတင်ပြီးပါပြီ - Voucher #$voucherNo (စုစုပေါင်း: $totalAmount)", Toast.LENGTH_SHORT).show()
                try {
                    toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200)
                } catch (e: Exception) {}
                finish()
            } else {
                val message = if (json.has("message")) json.getString("message") else "Error saving voucher"
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clearing the field after release matters because network callbacks posted before destruction
     * can still run. The safe calls then skip the released generator.
     */
    override fun onDestroy() {
        super.onDestroy()
        toneGenerator?.release()
        toneGenerator = null
    }
}
