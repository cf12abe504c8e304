/*
 * Shows the original text next to an editable list of parsed items and keeps a running total of
 * their amounts. Each item from the launching intent is copied into editingItems. The inner
 * adapter writes every edit straight back into that shared list through text watchers, and each
 * amount change or deletion calls back to refresh the total. Save returns a snapshot of the edited
 * list plus the group index as the result, while back and cancel finish without calling setResult.
 * Unsaved edits survive recreation through onSaveInstanceState.
 */
package com.synerel.two_d_online

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.synerel.two_d_online.utils.ParsedItem
import java.text.DecimalFormat

class ClipboardDetailActivity : AppCompatActivity() {

    private lateinit var rvDetailItems: RecyclerView
    private lateinit var tvTotal: TextView
    private lateinit var tvOriginalText: TextView
    private lateinit var btnSave: Button
    private lateinit var btnCancel: Button
    private lateinit var btnBack: ImageView

    /**
     * The adapter changes this same list, so it is the single source for the total, the saved
     * state and the returned result.
     */
    private val editingItems = mutableListOf<ParsedItem>()
    private var originalText: String = ""
    /**
     * Stays -1 when the intent carries no group index, and is passed back unchanged on save.
     */
    private var groupIndex: Int = -1

    private lateinit var adapter: DetailItemAdapter

    companion object {
        const val EXTRA_ORIGINAL_TEXT = "original_text"
        const val EXTRA_ITEMS = "items"
        const val EXTRA_GROUP_INDEX = "group_index"
        const val RESULT_ITEMS = "result_items"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clipboard_detail)

        // Resize the window when the keyboard is shown
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Init views
        rvDetailItems = findViewById(R.id.rvDetailItems)
        tvTotal = findViewById(R.id.tvTotal)
        tvOriginalText = findViewById(R.id.tvOriginalText)
        btnSave = findViewById(R.id.btnSave)
        btnCancel = findViewById(R.id.btnCancel)
        btnBack = findViewById(R.id.btnBack)

        // Get data from intent
        originalText = intent.getStringExtra(EXTRA_ORIGINAL_TEXT) ?: ""
        groupIndex = intent.getIntExtra(EXTRA_GROUP_INDEX, -1)
        // A recreated screen takes back its unsaved edits from the saved state, not the intent.
        @Suppress("UNCHECKED_CAST")
        val items = (savedInstanceState?.getSerializable(EXTRA_ITEMS) ?: intent.getSerializableExtra(EXTRA_ITEMS)) as? ArrayList<ParsedItem>
        // A missing or wrongly typed extra leaves the list empty, because the as? cast yields null
        // and forEach is skipped.
        items?.forEach { editingItems.add(it.copy()) } // copy each item

        tvOriginalText.text = originalText

        // Setup RecyclerView
        setupRecyclerView()
        // Computes the total once for the initial list; later updates come only from the adapter
        // callback.
        updateTotal()

        // Back button
        btnBack.setOnClickListener { finish() }

        // Cancel button
        btnCancel.setOnClickListener { finish() }

        // Save button
        btnSave.setOnClickListener {
            val resultIntent = Intent()
            // A new ArrayList gives a serializable snapshot rather than handing out the live list.
            resultIntent.putExtra(RESULT_ITEMS, ArrayList(editingItems))
            // Echoes the incoming index so the caller can tell which group these items belong to.
            resultIntent.putExtra(EXTRA_GROUP_INDEX, groupIndex)
            setResult(RESULT_OK, resultIntent)
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses the same key that onCreate checks before the intent, so a recreated screen restores
        // these edits instead of the intent's originals.
        outState.putSerializable(EXTRA_ITEMS, ArrayList(editingItems))
    }

    private fun setupRecyclerView() {
        // The adapter holds editingItems by reference, and its callback recomputes the total after
        // amount edits and deletions.
        adapter = DetailItemAdapter(editingItems) {
            updateTotal()
        }
        rvDetailItems.layoutManager = LinearLayoutManager(this)
        rvDetailItems.adapter = adapter
    }

    private fun updateTotal() {
        // An empty list sums to 0 and shows "Total: 0"; amounts 1500 and 250 give "Total: 1,750"
        // under the #,### grouping in a locale that uses commas.
        val total = editingItems.sumOf { it.amount }
        tvTotal.text = "Total: ${DecimalFormat("#,###").format(total)}"
    }

    inner class DetailItemAdapter(
        private val items: MutableList<ParsedItem>,
        private val onChange: () -> Unit
    ) : RecyclerView.Adapter<DetailItemAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val etNumber: EditText = view.findViewById(R.id.etNumber)
            val etAmount: EditText = view.findViewById(R.id.etAmount)
            val btnDelete: ImageView = view.findViewById(R.id.btnDelete)
            /**
             * Kept on the holder so that a rebind can detach the previous watchers before the
             * views are reused.
             */
            var numberWatcher: TextWatcher? = null
            var amountWatcher: TextWatcher? = null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_detail_row, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]

            // Clear old watchers
            holder.etNumber.removeTextChangedListener(holder.numberWatcher)
            holder.etAmount.removeTextChangedListener(holder.amountWatcher)

            // Set values
            holder.etNumber.setText(item.number)
            // The amount is shown as its plain integer string, so 0 appears as "0".
            holder.etAmount.setText(item.amount.toString())

            // Force keyboard to show when tapping on EditText
            holder.etNumber.setOnClickListener {
                it.requestFocus()
                showKeyboard(it)
            }
            holder.etAmount.setOnClickListener {
                it.requestFocus()
                showKeyboard(it)
            }

            // Show keyboard when EditText gets focus
            holder.etNumber.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) showKeyboard(v)
            }
            holder.etAmount.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) showKeyboard(v)
            }

            // Number watcher
            holder.numberWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // The position is read at edit time, not captured at bind, so it stays correct
                    // after rows above have been deleted.
                    val pos = holder.adapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        // Number edits do not call onChange, since the total depends only on
                        // amounts.
                        items[pos] = items[pos].copy(number = s.toString())
                    }
                }
            }
            holder.etNumber.addTextChangedListener(holder.numberWatcher)

            // Amount watcher
            holder.amountWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val pos = holder.adapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        // Empty, non-numeric or out-of-range text counts as 0, so clearing the
                        // field drops that row's share from the total.
                        val amountVal = s.toString().toIntOrNull() ?: 0
                        items[pos] = items[pos].copy(amount = amountVal)
                        onChange()
                    }
                }
            }
            holder.etAmount.addTextChangedListener(holder.amountWatcher)

            // Delete button
            holder.btnDelete.setOnClickListener {
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    // Removing from the shared list takes the item out of both the total and the
                    // saved result.
                    items.removeAt(pos)
                    notifyItemRemoved(pos)
                    // Rebinding every row after the removed one updates them once their positions
                    // have shifted.
                    notifyItemRangeChanged(pos, items.size)
                    onChange()
                }
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * SHOW_IMPLICIT requests the keyboard as a hint rather than forcing it open.
         */
        private fun showKeyboard(view: View) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
