/*
 * Runs a text-editing screen for lines of numbers: clipboard text is pasted into etContent after
 * symbol normalization, edited by token replacement or by the fill actions, and copied back out.
 * Each button handler reads etContent, works on a String copy and writes the result back with
 * setText, so nothing is kept between clicks except the views' own text. The fill actions use the
 * two regexes to find a template line such as "05 R 500" and append its suffix to the run of bare
 * number lines next to it.
 */
package com.synerel.two_d_online

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class CopyEditActivity : AppCompatActivity() {

    private lateinit var etContent: EditText
    private lateinit var etSearch: EditText
    private lateinit var etReplace: EditText

    private lateinit var btnPast: Button
    private lateinit var btnCopy: Button
    private lateinit var btnReplace: Button
    private lateinit var btnClear: Button

    private lateinit var btnFillAbove: Button
    private lateinit var btnFillBelow: Button

    /**
     * Matches a whole line that starts with digit groups separated by dots or whitespace, then a
     * marker R, r, = or -, then a digit, e.g. "05 R 500" or "1.2=300"; callers pass trimmed lines.
     */
    private val templatePattern = Regex("""^\d+(?:[.\s]+\d+)*\s*[Rr=\-]\s*\d+.*""")
    /**
     * Matches a line made only of digit groups separated by dots or whitespace, such as "12" or "1
     * 2"; a line like "12R" fails.
     */
    private val bareNumberPattern = Regex("""^\d+(?:[.\s]+\d+)*$""")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_copy_edit)

        // Views must be bound before listeners are attached, because setupListeners reads the
        // lateinit button fields.
        initializeViews()
        setupListeners()
    }

    private fun initializeViews() {
        etContent = findViewById(R.id.etContent)
        etSearch = findViewById(R.id.etSearchText)
        etReplace = findViewById(R.id.etReplaceText)

        btnPast = findViewById(R.id.btnPast)
        btnCopy = findViewById(R.id.btnCopy)

        btnReplace = findViewById(R.id.btnReplace)
        btnClear = findViewById(R.id.btnClear)

        btnFillAbove = findViewById(R.id.btnFillAbove)
        btnFillBelow = findViewById(R.id.btnFillBelow)
    }

    private fun setupListeners() {

        btnPast.setOnClickListener {
            pasteFromClipboard()
        }

        btnCopy.setOnClickListener {
            copyToClipboard()
        }

        btnReplace.setOnClickListener {
            applyReplacement()
        }

        btnClear.setOnClickListener {
            clearAllText()
        }

        btnFillAbove.setOnClickListener {
            fillAbove()
        }

        btnFillBelow.setOnClickListener {
            fillBelow()
        }
    }

    // =========================
    // Clipboard Paste
    // =========================

    private fun pasteFromClipboard() {

        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

        // Only the first clip item is read; an absent or empty clip yields null and reaches the
        // else branch.
        val item = clipboard.primaryClip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)

        val text = item?.coerceToText(this)?.toString()

        if (!text.isNullOrEmpty()) {

            val normalized = normalizeSymbols(text)

            // Pasted text replaces the current content rather than being appended, and trailing
            // whitespace and newlines are dropped.
            etContent.setText(normalized.trimEnd())

            Toast.makeText(this, "Clipboard မှ Paste လုပ်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()

        } else {

            Toast.makeText(this, "Clipboard မှာ data မရှိသေးပါ", Toast.LENGTH_SHORT).show()

        }
    }

    // =========================
    // Clipboard Copy
    // =========================

    private fun copyToClipboard() {

        val content = etContent.text.toString()

        // Content made only of spaces or newlines is not copied.
        if (content.isBlank()) {
            Toast.makeText(this, "စာသားထည့်ပြီးမှ Copy လုပ်ပါ", Toast.LENGTH_SHORT).show()
            return
        }

        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

        val clip = ClipData.newPlainText("copy_edit", content)

        clipboard.setPrimaryClip(clip)

        Toast.makeText(this, "Copy လုပ်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }

    // =========================
    // Replace
    // =========================

    private fun applyReplacement() {

        var content = etContent.text.toString()

        if (content.isEmpty()) {
            Toast.makeText(this, "စာသားထည့်ပါ", Toast.LENGTH_SHORT).show()
            return
        }

        val searchText = etSearch.text.toString()

        if (searchText.isEmpty()) {
            Toast.makeText(this, "ရှာရန်စာသား ထည့်ပါ", Toast.LENGTH_SHORT).show()
            return
        }

        val tokens = parseTokens(searchText)

        if (tokens.isEmpty()) {
            Toast.makeText(this, "ရှာရန်စာသား ထည့်ပါ", Toast.LENGTH_SHORT).show()
            return
        }

        val replaceText = etReplace.text.toString()

        // Tokens are replaced one after another on the updated text, so a later token can also
        // match text inserted by an earlier replacement; an empty replaceText deletes every match.
        for (t in tokens) {
            content = content.replace(t, replaceText)
        }

        etContent.setText(content)

        // Both fields are cleared only after a replacement has run.
        etSearch.text?.clear()
        etReplace.text?.clear()

        Toast.makeText(this, "အစားထိုးပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }

    // =========================
    // Clear
    // =========================

    private fun clearAllText() {

        etContent.setText("")

        Toast.makeText(this, "စာသားများရှင်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }

    // =========================
    // Utilities
    // =========================

    private fun normalizeSymbols(raw: CharSequence): String {

        // Each "@", "®" and the third sequence become "R", giving pasted lines the R marker that
        // templatePattern and extractSuffix look for.
        return raw.toString()
            .replace("@", "R")
            .replace("®", "R")
            .replace("အာ", "R")
    }

    private fun parseTokens(raw: String): List<String> {

        val s = raw.trim()

        if (s.isEmpty()) return emptyList()

        // Only the first delimiter found in this order is used: "a, b c" has no newline but has a
        // comma, giving "a" and "b c".
        val delimiters = listOf("\n", ",", " ", "|")

        for (d in delimiters) {
            if (s.contains(d)) {
                return s.split(d)
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
            }
        }

        // A run of symbols only is split into single-character tokens
        if (s.none { it.isLetterOrDigit() } && s.length > 1) {
            // For example "@#" becomes "@" and "#"; a single symbol, or any text with a letter or
            // digit, stays one token.
            return s.map { it.toString() }
        }

        return listOf(s)
    }

    private fun hasTemplate(line: String): Boolean {
        return templatePattern.matches(line)
    }

    private fun isBareNumber(line: String): Boolean {
        return bareNumberPattern.matches(line)
    }

    private fun extractSuffix(line: String): String? {

        val trimmed = line.trim()

        // For "05 R 500" idx is 3 and the suffix is "R 500"; the digits before the marker are left
        // out.
        val idx = trimmed.indexOfFirst { it == '=' || it == '-' || it == 'R' || it == 'r' }

        // An idx of 0 (marker first) or -1 (no marker) gives null.
        return if (idx > 0) {
            trimmed.substring(idx)
        } else {
            null
        }
    }

    // =========================
    // ⬆ အထက်
    // =========================

    private fun fillAbove() {

        val content = etContent.text.toString()

        if (content.isEmpty()) {
            Toast.makeText(this, "စာသားထည့်ပါ", Toast.LENGTH_SHORT).show()
            return
        }

        // lines() also splits on \r\n and \r, but the result is rejoined with \n only.
        val lines = content.lines().toMutableList()

        // The last template line in the text is the source; bare numbers above it are filled.
        val tIdx = lines.indexOfLast { hasTemplate(it.trim()) }

        if (tIdx == -1) {
            Toast.makeText(this, "ပုံစံ မတွေ့ပါ (ဥပမာ: 05 R 500)", Toast.LENGTH_SHORT).show()
            return
        }

        val suffix = extractSuffix(lines[tIdx].trim())

        if (suffix == null) {
            Toast.makeText(this, "Suffix ကို မဖတ်ရပါ", Toast.LENGTH_SHORT).show()
            return
        }

        // Walks upward and stops at the first blank, template or non-bare line, so only the
        // contiguous block right above the template changes; "12" above "05 R 500" becomes "12R
        // 500".
        for (i in tIdx - 1 downTo 0) {

            val l = lines[i].trim()

            if (l.isEmpty()) break
            if (hasTemplate(l)) break
            if (!isBareNumber(l)) break

            // The trimmed line is stored, so a filled line loses its leading and trailing spaces.
            lines[i] = l + suffix
        }

        etContent.setText(lines.joinToString("\n"))

        Toast.makeText(this, "အထက်မှ ဂဏန်းများကို ဖြည့်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }

    // =========================
    // ⬇ အောက်
    // =========================

    private fun fillBelow() {

        val content = etContent.text.toString()

        if (content.isEmpty()) {
            Toast.makeText(this, "စာသားထည့်ပါ", Toast.LENGTH_SHORT).show()
            return
        }

        val lines = content.lines().toMutableList()

        // The first template line in the text is the source; the block of bare numbers directly
        // below it is filled.
        val tIdx = lines.indexOfFirst { hasTemplate(it.trim()) }

        if (tIdx == -1) {
            Toast.makeText(this, "ပုံစံ မတွေ့ပါ (ဥပမာ: 05 R 500)", Toast.LENGTH_SHORT).show()
            return
        }

        val suffix = extractSuffix(lines[tIdx].trim())

        if (suffix == null) {
            Toast.makeText(this, "Suffix ကို မဖတ်ရပါ", Toast.LENGTH_SHORT).show()
            return
        }

        // Same stop rules as fillAbove, walking downward until the end of the list.
        for (i in tIdx + 1 until lines.size) {

            val l = lines[i].trim()

            if (l.isEmpty()) break
            if (hasTemplate(l)) break
            if (!isBareNumber(l)) break

            lines[i] = l + suffix
        }

        etContent.setText(lines.joinToString("\n"))

        Toast.makeText(this, "အောက်မှ ဂဏန်းများကို ဖြည့်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }
}
