/*
 * Turns pasted slip text into two-digit numbers with amounts, plus the lines it could and could
 * not read. parse first converts Myanmar digits to ASCII and drops blank lines and lines matching
 * the metadata patterns. If only one line is left, it splits that line into one piece per price.
 * It then walks the lines once, trying the grid rules, the keyword sets, the quick-slip rules and
 * the group and reverse rules in a fixed order; the first rule that sets matched for a line wins.
 * Two pieces of state carry across lines: a queue of lone two-digit numbers waiting for a price,
 * and a lone digit group waiting for a ခွေ line. All items are collected raw and then merged per
 * number by aggregateAndSort.
 */
package com.synerel.two_d_online.utils

/**
 * Handles parsing and transformation of Burmese/Myanglish betting slips lines.
 */

object CopyLogic {

    // ── Generators ──────────────────────────────────────────────────────────

    private val ALL_DIGITS = (0..9).map { it.toString() }
    /**
     * Parity pools, used by the fixed sets below and as the pool that rule 8 passes to attachFront
     * and attachBack.
     */
    private val EVEN_DIGITS = listOf("0", "2", "4", "6", "8")
    private val ODD_DIGITS = listOf("1", "3", "5", "7", "9")

    /**
     * In each entry the second digit is the first plus five, modulo 10 (05, 16, …, 50, …, 94).
     * Rule 9 picks this set for ပါဝါ, Power or P when no digit group comes before the keyword.
     */
    private val POWER_NUMBERS = listOf("05", "16", "27", "38", "49", "50", "61", "72", "83", "94")
    /**
     * Five pairs of mutual reverses (07/70, 18/81, 24/42, 35/53, 69/96), so reversing every entry
     * gives back the same set.
     */
    private val NAKHAT_NUMBERS = listOf("07", "18", "24", "35", "42", "53", "69", "70", "81", "96")
    /**
     * The second digit is the first plus one, modulo 10, which is why the list ends with 89 and
     * 90.
     */
    private val NYI_NUMBERS = listOf("01", "12", "23", "34", "45", "56", "67", "78", "89", "90")
    /**
     * Exactly the reverses of NYI_NUMBERS in the same order, so the union on the next line holds
     * 20 distinct numbers; no entry can be in both lists.
     */
    private val KO_NUMBERS = listOf("10", "21", "32", "43", "54", "65", "76", "87", "98", "09")
    private val NYI_KO_NUMBERS = NYI_NUMBERS + KO_NUMBERS

    /**
     * The ten doubles 00, 11, …, 99. SON_PUU_NUMBERS holds the five even ones, and the inline list
     * at the end of rule 9 holds the five odd ones.
     */
    private val DOUBLES_NUMBERS = ALL_DIGITS.map { "$it$it" }
    /**
     * Each of these four lists is a product of two parity pools with 25 entries, e.g. SON_MA
     * starts 01, 03, 05. Every pair is already distinct, so the toSet() step drops nothing.
     */
    private val SON_SON_NUMBERS = EVEN_DIGITS.flatMap { s1 -> EVEN_DIGITS.map { s2 -> "$s1$s2" } }.toSet().toList()
    private val MA_MA_NUMBERS = ODD_DIGITS.flatMap { s1 -> ODD_DIGITS.map { s2 -> "$s1$s2" } }.toSet().toList()
    private val SON_MA_NUMBERS = EVEN_DIGITS.flatMap { s1 -> ODD_DIGITS.map { s2 -> "$s1$s2" } }.toSet().toList()
    private val MA_SON_NUMBERS = ODD_DIGITS.flatMap { s1 -> EVEN_DIGITS.map { s2 -> "$s1$s2" } }.toSet().toList()
    private val SON_PUU_NUMBERS = EVEN_DIGITS.map { "$it$it" }

    // ── Util ──────────────────────────────────────────────────────────────────

    private val REVERSE_MARKERS = "[Rr®]|\\(r\\)|အာ|@"

    /**
     * Swaps each Myanmar digit for its ASCII digit and leaves other characters as they are. This
     * lets every later regex and toInt call rely on 0–9 alone.
     */
    private fun convertBurmeseToArabic(str: String): String {
        var s = str
        val map = mapOf('၀' to '0', '၁' to '1', '၂' to '2', '၃' to '3', '၄' to '4', '၅' to '5', '၆' to '6', '၇' to '7', '၈' to '8', '၉' to '9')
        for ((b, a) in map) {
            s = s.replace(b, a)
        }
        return s
    }

    /**
     * Merges raw items by number: amounts are summed and the first item's originalText is kept, so
     * 12@500 and 12@300 become 12@800. The map keeps insertion order and sortedByDescending is
     * stable, so numbers with equal totals stay in first-seen order.
     */
    private fun aggregateAndSort(entries: List<ParsedItem>): List<ParsedItem> {
        val map = mutableMapOf<String, MutableList<ParsedItem>>()
        for (entry in entries) {
            map.getOrPut(entry.number) { mutableListOf() }.add(entry)
        }
        
        val results = map.map { (number, items) ->
            ParsedItem(
                number = number,
                amount = items.sumOf { it.amount },
                originalText = items.first().originalText
            )
        }
        
        return results.sortedByDescending { it.amount }
    }

    /**
     * Left-pads with '0' to two characters, so "5" becomes "05". Strings of two or more characters
     * come back unchanged.
     */
    private fun pad2(n: String): String = n.padStart(2, '0')

    /**
     * Keeps only the digit characters of a rule's digit group, as a set. Separators are ignored
     * and repeats collapse: "1,2.2 3" gives {1, 2, 3}.
     */
    private fun distinctDigits(s: String): Set<Char> {
        return s.filter { it.isDigit() }.toSet()
    }

    // ── Main Parser ───────────────────────────────────────────────────────────

    fun parse(text: String, isSingleLineCheck: Boolean = false): ParseResult {
        // Returns the merged items, the raw items, the unreadable lines, the readable lines and
        // the total. Digits are converted before anything else, so the regexes below never see
        // Myanmar digits.
        var input = convertBurmeseToArabic(text).trim()

        // 1. Remove metadata/headers
        val metadataPatterns = listOf(
            Regex("""^အမည်\s*[:：].*$""", RegexOption.IGNORE_CASE),
            Regex("""^နေ့စွဲ\s*[:：].*$""", RegexOption.IGNORE_CASE),
            Regex("""^ဘောင်ချာ\s*နံပတ်\s*[:：].*$""", RegexOption.IGNORE_CASE),
            Regex("""^ဂဏန်းများ\s*ငွေပမာဏ.*$""", RegexOption.IGNORE_CASE),
            Regex("""^[─\-=_]+$"""),
            Regex("""^စုစုပေါင်း\s*[:：]?.*$""", RegexOption.IGNORE_CASE)
        )

        // Each line is trimmed before the patterns are tested, and a pattern must match the whole
        // trimmed line. Blank lines are dropped here as well.
        val linesRaw = input.lines()
        val filteredLines = linesRaw.filter { line ->
            val t = line.trim()
            if (t.isEmpty()) return@filter false
            !metadataPatterns.any { it.matches(t) }
        }
        // The surviving lines are rejoined, so the single-line test below counts only lines that
        // passed the filter.
        input = filteredLines.joinToString("\n")

        // 2. Split compressed slips
        if (!input.contains('\n')) {
            // A slip is split only if it holds a run of three or more digits, the shape every
            // price takes in the rules below.
            val hasManyNumbers = Regex("""\d{3,}""").containsMatchIn(input)
            if (hasManyNumbers) {
                val splitMarker = "###SPLIT###"
                val regexStr = "($REVERSE_MARKERS)"
                val processed = input.replace(Regex("[\n\r]+"), " ")
                    .replace(Regex("""(\d{3,}(?:$regexStr\d{3,})?)"""), "$1$splitMarker")
                val split = processed.split(splitMarker)
                    .map { it.trim().trim('.', '-', '=', ' ') }
                    .filter { it.isNotEmpty() }
                input = split.joinToString("\n")
            }
        }

        val allParsed = mutableListOf<ParsedItem>()
        val correctLines = mutableListOf<String>()
        val unknownLines = mutableListOf<String>()
        
        // State variables
        val pendingNumbers = mutableListOf<String>()
        // Holds a lone group of three or more digits (rule 10) until a ခွေ or ခွေပူး line (rule
        // 11) uses it. A newer lone group overwrites it, and nothing else clears it.
        var quickPendingNumber: String? = null
        var quickPendingText: String? = null

        val inputLines = input.split('\n')

        // One pass over the lines. Each rule below runs only while matched is still false, so when
        // two rules could read the same line, the earlier one wins.
        for (line in inputLines) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue

            // Reset for each line. The local addGenerated sets it through its closure.
            var matched = false

            // Shared emitter for the grid rules and keyword sets: every number in the set gets the
            // full price. The line counts as matched only when the price is at least 100, so "050"
            // (50) adds nothing and leaves the line to later rules. An empty set with a valid
            // price marks the line matched but adds no items.
            fun addGenerated(sourceLine: String, numbers: Set<String>, price: Int) {
                if (price >= 100) {
                    numbers.forEach { 
                        val padded = pad2(it)
                        allParsed.add(ParsedItem(padded, price, sourceLine))
                        println("Added item: number=$it, amount=$price")
                    }
                    matched = true
                }
            }

            println("Processing line: $trimmed")

            // --- A. Grid Rules ---
            // 1. ခွေပူး: every pair of the given digits, doubles included
            val khwePuMainMatch = Regex("""^([\d.,/*\s-]+)\s*[\-=.\s]?\s*(?:ခွေပူး|ခပူး)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(trimmed)
            // Rule 1 example: "123 ခွေပူး 500" gives the 3×3 = 9 numbers 11, 12, 13, 21, 22, 23,
            // 31, 32, 33, each at 500.
            if (khwePuMainMatch != null) {
                val digits = distinctDigits(khwePuMainMatch.groupValues[1])
                // toInt throws NumberFormatException for a price beyond Int range, such as eleven
                // digits. The exception propagates out of parse.
                val price = khwePuMainMatch.groupValues[2].toInt()
                val perms = mutableSetOf<String>()
                for (d1 in digits) {
                    for (d2 in digits) {
                        perms.add("$d1$d2")
                    }
                }
                addGenerated(trimmed, perms, price)
            }
            if (!matched) {
            // 2. ခွေ: every pair of different given digits
            val khweMainMatch = Regex("""^([\d.,/*\s-]+)\s*[\-=.\s]?\s*(?:ခွေ)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(trimmed)
            // Rule 2 is rule 1 without the doubles, giving n×(n−1) numbers for n distinct digits:
            // {1, 2, 3} gives 12, 13, 21, 23, 31, 32.
            if (khweMainMatch != null) {
                val digits = distinctDigits(khweMainMatch.groupValues[1])
                val price = khweMainMatch.groupValues[2].toInt()
                val perms = mutableSetOf<String>()
                for (d1 in digits) {
                    for (d2 in digits) {
                        if (d1 != d2) {
                            perms.add("$d1$d2")
                        }
                    }
                }
                addGenerated(trimmed, perms, price)
            }
            }
            if (!matched) {
            // 3. အကပ်: digits of the first group paired with digits of the second, both ways
            val kuakMainMatch = Regex("""^(\d+)\s*[\-=.\s]?\s*(?:အကပ်|ကပ်)\s*[\-=.\s]?\s*(\d+)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(trimmed)
            // Unlike the other grid rules, both groups here must be bare digit runs. "12 ကပ် 34
            // 500" gives 13, 31, 14, 41, 23, 32, 24, 42. A digit present in both groups yields its
            // double only once, so "12 ကပ် 2 500" gives 12, 21, 22.
            if (kuakMainMatch != null) {
                val groupA = distinctDigits(kuakMainMatch.groupValues[1])
                val groupB = distinctDigits(kuakMainMatch.groupValues[2])
                val price = kuakMainMatch.groupValues[3].toInt()
                val perms = mutableSetOf<String>()
                for (d1 in groupA) {
                    for (d2 in groupB) {
                        if (d1 != d2) {
                            perms.add("$d1$d2")
                            perms.add("$d2$d1")
                        } else {
                            perms.add("$d1$d2")
                        }
                    }
                }
                addGenerated(trimmed, perms, price)
            }
            }
            if (!matched) {
            // 4. ထိပ် / ရှေ့ / T: given digits in front
            val tatMainMatch = Regex("""^([\d.,/*\s-]+)\s*[\-=.\s]?\s*(?:ထိပ်|ရှေ့|T)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(trimmed)
            // Each given digit is put in front of all ten digits. "5 ထိပ် 200" gives 50 through
            // 59, and two given digits give 20 numbers. T also matches t.
            if (tatMainMatch != null) {
                val digits = distinctDigits(tatMainMatch.groupValues[1])
                val price = tatMainMatch.groupValues[2].toInt()
                val perms = mutableSetOf<String>()
                for (d1 in digits) {
                    for (d2 in ALL_DIGITS) {
                        perms.add("$d1$d2")
                    }
                }
                addGenerated(trimmed, perms, price)
            }
            }
            if (!matched) {
            // 5. နောက် / ပိတ်: given digits at the back
            val nautMainMatch = Regex("""^([\d.,/*\s-]+)\s*[\-=.\s]?\s*(?:နောက်|ပိတ်)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(trimmed)
            // Mirror of rule 4 with the given digit in the units place: "5 ပိတ် 200" gives 05, 15,
            // …, 95.
            if (nautMainMatch != null) {
                val digits = distinctDigits(nautMainMatch.groupValues[1])
                val price = nautMainMatch.groupValues[2].toInt()
                val perms = mutableSetOf<String>()
                for (d1 in digits) {
                    for (d2 in ALL_DIGITS) {
                        perms.add("$d2$d1")
                    }
                }
                addGenerated(trimmed, perms, price)
            }
            }
            if (!matched) {
            // 6. ဘရိတ် / B: numbers whose digit sum ends in a given digit
            val briMainMatch = Regex("""^([\d.,/*\s-]+)\s*[\-=.\s]?\s*(?:ဘရိတ်|B|BK)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(trimmed)
            // Each given digit is a wanted value of (tens + units) mod 10, and each yields ten
            // numbers. For 5 these are 05, 14, 23, 32, 41, 50, 69, 78, 87, 96. The keyword also
            // accepts b and bk in either case.
            if (briMainMatch != null) {
                val digits = distinctDigits(briMainMatch.groupValues[1]).map { it.digitToInt() }
                val price = briMainMatch.groupValues[2].toInt()
                val perms = mutableSetOf<String>()
                digits.forEach { sum ->
                    for (i in 0..99) {
                        val iStr = i.toString().padStart(2, '0')
                        if ((iStr[0].digitToInt() + iStr[1].digitToInt()) % 10 == sum) {
                            perms.add(iStr)
                        }
                    }
                }
                addGenerated(trimmed, perms, price)
            }
            }
            if (!matched) {
            // 7. အပါ / ပါ / P: every number containing a given digit
            val paluMainMatch = Regex("""^([\d.,/*\s-]+)\s*[\-=.\s]?\s*(?:အပါ|ပါ|P)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(trimmed)
            // Every number from 00 to 99 that contains the digit: 19 per digit, since the double
            // is counted once. So "5 P 300" gives 05…95 and 50…59. Without a leading digit group,
            // P is not read here and reaches the power set in rule 9.
            if (paluMainMatch != null) {
                val digits = distinctDigits(paluMainMatch.groupValues[1])
                val price = paluMainMatch.groupValues[2].toInt()
                val perms = mutableSetOf<String>()
                for (d in digits) {
                    for (i in 0..99) {
                        val iStr = i.toString().padStart(2, '0')
                        if (iStr.contains(d)) {
                            perms.add(iStr)
                        }
                    }
                }
                addGenerated(trimmed, perms, price)
            }
            }
            if (!matched) {
            // 8. စုံရှေ့၊ မရှေ့ (Parity)
            val parityMainMatch = Regex("""^([\d.,/*\s-]+)\s*[\-=.\s]?\s*(စုံရှေ့ကပ်|စုံနောက်ကပ်|စုံရှေ့နောက်|မရှေ့ကပ်|မနောက်ကပ်|မရှေ့နောက်|ရှေ့နောက်)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(trimmed)
            // The keyword is captured as group 2, so the price here is group 3, unlike in the
            // other grid rules.
            if (parityMainMatch != null) {
                val digits = distinctDigits(parityMainMatch.groupValues[1])
                val price = parityMainMatch.groupValues[3].toInt()
                val prefix = parityMainMatch.groupValues[2]
                val perms = mutableSetOf<String>()

                when (prefix) {
                    "မရှေ့နောက်" -> {
                        // attachFront puts the pool digit in the tens place and attachBack puts it
                        // in the units. "3 မရှေ့နောက် 500" gives 13, 33, 53, 73, 93 and 31, 33,
                        // 35, 37, 39, with the shared 33 kept once by the set.
                        attachFront(digits, perms, ODD_DIGITS)
                        attachBack(digits, perms, ODD_DIGITS)
                    }
                    "မရှေ့ကပ်" -> attachFront(digits, perms, ODD_DIGITS)
                    "မနောက်ကပ်" -> attachBack(digits, perms, ODD_DIGITS)
                    "ရှေ့နောက်" -> {
                        // ရှေ့နောက် on its own also uses the odd pool, so it yields the same set
                        // as မရှေ့နောက်.
                        attachFront(digits, perms, ODD_DIGITS)
                        attachBack(digits, perms, ODD_DIGITS)
                    }
                    "စုံရှေ့နောက်" -> {
                        attachFront(digits, perms, EVEN_DIGITS)
                        attachBack(digits, perms, EVEN_DIGITS)
                    }
                    "စုံနောက်ကပ်" -> attachBack(digits, perms, EVEN_DIGITS)
                    "စုံရှေ့ကပ်" -> attachFront(digits, perms, EVEN_DIGITS)
                }
                addGenerated(trimmed, perms, price)
            }
            }

            // 9. Exact Number with Price (Myanglish Common)
            if (!matched) {
                // Rule 9 lines hold only a keyword and a price, with no digit group. The pairs are
                // tried in list order, and the loop stops once addGenerated accepts one.
                val exactPrefixPatterns = listOf(
                    Regex("""^(?:နက္ခတ်|နက်ခတ်|နတ်ခက်|N)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to NAKHAT_NUMBERS,
                    Regex("""^(?:ညီကို|ကိုညီ)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to NYI_KO_NUMBERS,
                    Regex("""^(?:ညီ)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to NYI_NUMBERS,
                    Regex("""^(?:ကို)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to KO_NUMBERS,
                    Regex("""^(?:ပါဝါ|Power|P)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to POWER_NUMBERS,
                    Regex("""^(?:အပူးစုံ|အပူး|ပူစုံ|ပူး|ပူးစုံ)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to DOUBLES_NUMBERS,
                    Regex("""^(?:စုံစုံ)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to SON_SON_NUMBERS,
                    Regex("""^(?:မမ)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to MA_MA_NUMBERS,
                    Regex("""^(?:စုံမ)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to SON_MA_NUMBERS,
                    Regex("""^(?:မစုံ)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to MA_SON_NUMBERS,
                    Regex("""^(?:စုံပူး)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to SON_PUU_NUMBERS,
                    Regex("""^(?:မပူး)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to ODD_DIGITS.map { "$it$it" }
                )

                for ((pattern, numbers) in exactPrefixPatterns) {
                    if (matched) break
                    val match = pattern.matchEntire(trimmed)
                    if (match != null) {
                        // A price below 100 leaves matched false, so the loop goes on with the
                        // remaining patterns and the line may end up unmatched.
                        val price = match.groupValues[1].toInt()
                        addGenerated(trimmed, numbers.toSet(), price)
                    }
                }
            }

            // 10. Quick slips: a digit group alone on a line
            if (!matched && pendingNumbers.isEmpty() && Regex("""^\d{3,}$""").matches(trimmed)) {
                // Only a quick-slip keyword line can consume this group. With no queued two-digit
                // numbers a 3+ digit line is always taken here, so later group rules never see it;
                // after queued ones it is their price (rule 17).
                quickPendingNumber = trimmed
                // The digit group adds no items on its own line; only rule 11 turns it into
                // numbers.
                quickPendingText = quickPendingNumber
                matched = true
            }

            // 11. Quick slips: ခွေပူး / ခွေ with a price following such a digit group
            if (!matched && quickPendingText != null) {
                // The keyword must be followed directly by a price, and the digits come from the
                // pending group. "123" followed by "ခွေပူး 500" gives the nine numbers 11 through
                // 33 at 500. Unlike addGenerated, this branch accepts any price, and the source
                // text joins both lines.
                val khwePuMatch = Regex("""^(?:ခွေပူး|ခပူး)\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(trimmed)
                if (khwePuMatch != null) {
                    val price = khwePuMatch.groupValues[1].toInt()
                    val ds = distinctDigits(quickPendingText!!)
                    val perms = mutableSetOf<String>()
                    ds.forEach { d1 -> ds.forEach { d2 -> perms.add("$d1$d2") } }
                    val src = "$quickPendingNumber $trimmed"
                    perms.forEach { n -> allParsed.add(ParsedItem(pad2(n), price, src)) }
                    matched = true
                    // Both fields are cleared, so the next ခွေ line needs a new lone group.
                    quickPendingNumber = null
                    quickPendingText = null
                } else {
                    val khweMatch = Regex("""^(?:ခွေ)\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(trimmed)
                    if (khweMatch != null) {
                        val price = khweMatch.groupValues[1].toInt()
                        val ds = distinctDigits(quickPendingText!!)
                        val perms = mutableSetOf<String>()
                        // Like the pending ခွေပူး branch but without doubles: "123" followed by
                        // "ခွေ 400" gives 12, 13, 21, 23, 31, 32 at 400.
                        ds.forEach { d1 -> ds.forEach { d2 -> if (d1 != d2) perms.add("$d1$d2") } }
                        val src = "$quickPendingNumber $trimmed"
                        perms.forEach { n -> allParsed.add(ParsedItem(pad2(n), price, src)) }
                        matched = true
                        quickPendingNumber = null
                        quickPendingText = null
                    }
                }
            }

            // --- B. Reverse Logic ---

            // 12. Reverse groups with separate price (Compressed strings)
            if (!matched && pendingNumbers.isEmpty()) {
                // Rule 12 reads two-digit numbers, a first price, a reverse marker and a second
                // price. "12 34 500 r 300" gives 12 and 34 at 500 and their reverses 21 and 43 at
                // 300. ဒဲ့ may appear wherever a separator can.
                val groupWithPriceSplitMatch = Regex("""^((?:\d{2}(?:[\s.,\/\-*=]|ဒဲ့)*)+?)\s*(?:[\s.,\/\-=*]|ဒဲ့)*\s*(\d{3,})\s*(?:[\s.,\/\-=*]|ဒဲ့)*($REVERSE_MARKERS)\s*(?:[\s.,\/\-=*]|ဒဲ့)*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(trimmed)
                if (groupWithPriceSplitMatch != null) {
                    val groupStr = groupWithPriceSplitMatch.groupValues[1]
                    val price1 = groupWithPriceSplitMatch.groupValues[2].toInt()
                    val price2 = groupWithPriceSplitMatch.groupValues[4].toInt()
                    // The numbers are taken again from the matched group as two-digit runs, so
                    // separators and ဒဲ့ drop out.
                    val numbers = Regex("""\d{2}""").findAll(groupStr).map { it.value }.toList()
                    numbers.forEach { n ->
                        val rev = n.reversed()
                        // A number equal to its reverse is added twice at the first price, so "11
                        // 500r300" leaves 11 with 1000 after aggregation.
                        if (rev == n) {
                            allParsed.add(ParsedItem(pad2(n), price1, trimmed))
                            allParsed.add(ParsedItem(pad2(n), price1, trimmed))
                        } else {
                            allParsed.add(ParsedItem(pad2(n), price1, trimmed))
                            allParsed.add(ParsedItem(pad2(rev), price2, trimmed))
                        }
                    }
                    matched = true
                }
            }

            // 13. Group with an optional reverse marker before the price: "16 18 20 * 200"
            if (!matched && pendingNumbers.isEmpty()) {
                // Rule 13 without a marker: "16 18 20 * 200" gives 16, 18 and 20 at 200 each. With
                // a marker: "16 18 r 200" gives 16, 61, 18 and 81 at 200.
                val groupWithPriceMatch = Regex("""^((?:\d{2}(?:[\s.,\/\-*=]|ဒဲ့)*)+?)\s*(?:[\s.,\/\-=*]|ဒဲ့)*(${REVERSE_MARKERS})?\s*(?:[\s.,\/\-=*]|ဒဲ့)*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(trimmed)
                if (groupWithPriceMatch != null) {
                    val groupStr = groupWithPriceMatch.groupValues[1]
                    val hasRev = groupWithPriceMatch.groupValues[2].isNotBlank() || REVERSE_MARKERS.toRegex().containsMatchIn(groupWithPriceMatch.groupValues[1])
                    val price = groupWithPriceMatch.groupValues[3].toInt()
                    val numbers = Regex("""\d{2}""").findAll(groupStr).map { it.value }.toList()
                    // With a marker, each number is added together with its reverse, both at the
                    // single price.
                    if (hasRev) {
                        numbers.forEach { n ->
                            val rev = n.reversed()
                            if (rev == n) {
                                allParsed.add(ParsedItem(pad2(n), price, trimmed))
                                allParsed.add(ParsedItem(pad2(n), price, trimmed))
                            } else {
                                allParsed.add(ParsedItem(pad2(n), price, trimmed))
                                allParsed.add(ParsedItem(pad2(rev), price, trimmed))
                            }
                        }
                        matched = true
                        pendingNumbers.clear()
                    } else {
                        // Without a marker, each listed number is added once at the price.
                        numbers.forEach { n -> allParsed.add(ParsedItem(pad2(n), price, trimmed)) }
                        pendingNumbers.clear()
                        matched = true
                    }
                }
            }

            // 14. Price r: "05*16*27 300 r"
            if (!matched && pendingNumbers.isEmpty()) {
                // Rule 14 takes the marker after the price: "05*16*27 300 r" gives 05, 50, 16, 61,
                // 27, 72 at 300. A marker before the price was already read by rule 13, and a
                // marker followed by a second price by rule 12.
                val groupWithPriceRevMatch = Regex("""^((?:\d{2}(?:[\s.,\/\-*=]|ဒဲ့)*)+?)\s*(?:[\s.,\/\-=*]|ဒဲ့)*(\d{3,})\s*(${REVERSE_MARKERS})$""", RegexOption.IGNORE_CASE).matchEntire(trimmed)
                if (groupWithPriceRevMatch != null) {
                    val groupStr = groupWithPriceRevMatch.groupValues[1]
                    val price = groupWithPriceRevMatch.groupValues[2].toInt()
                    val numbers = Regex("""\d{2}""").findAll(groupStr).map { it.value }.toList()
                    numbers.forEach { n ->
                        val rev = n.reversed()
                        if (rev == n) {
                            allParsed.add(ParsedItem(pad2(n), price, trimmed))
                            allParsed.add(ParsedItem(pad2(n), price, trimmed))
                        } else {
                            allParsed.add(ParsedItem(pad2(n), price, trimmed))
                            allParsed.add(ParsedItem(pad2(rev), price, trimmed))
                        }
                    }
                    matched = true
                    pendingNumbers.clear()
                }
            }

            // 15. A lone two-digit number is queued for a following price line
            if (!matched) {
                // Only exactly two digits on their own line are queued. Longer digit-only lines go
                // to rule 10 while the queue is empty and to rule 17 once something is queued.
                val groupOnlyMatch = Regex("""^(\d{2})$""").matchEntire(trimmed)
                if (groupOnlyMatch != null) {
                    pendingNumbers.add(groupOnlyMatch.groupValues[1])
                    matched = true
                }
            }

            // 16. Last queued number with a reverse marker and price: "23 r 1000"
            if (!matched && pendingNumbers.isNotEmpty()) {
                // The line's number joins the queue, and every queued number is added with its
                // reverse at this price. "12" followed by "23 r 1000" gives 12, 21, 23, 32 at
                // 1000.
                val groupNumPriceRevMatch = Regex("""^(\d{2})\s*[.=\-/*\s/]?\s*(?:$REVERSE_MARKERS)\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(trimmed)
                if (groupNumPriceRevMatch != null) {
                    val groupNum = groupNumPriceRevMatch.groupValues[1]
                    val price = groupNumPriceRevMatch.groupValues[2].toInt()
                    pendingNumbers.add(groupNum)
                    pendingNumbers.forEach { n ->
                        val padded = pad2(n)
                        val rev = padded.reversed()
                        if (rev == padded) {
                            // originalText is rebuilt as "number=price" instead of the slip line,
                            // and this is the text that aggregateAndSort keeps.
                            allParsed.add(ParsedItem(padded, price, "$padded=$price"))
                            allParsed.add(ParsedItem(padded, price, "$padded=$price"))
                        } else {
                            allParsed.add(ParsedItem(padded, price, "$padded=$price"))
                            allParsed.add(ParsedItem(rev, price, "$rev=$price"))
                        }
                    }
                    pendingNumbers.clear()
                    matched = true
                }
            }

            // Same as rule 16 without a marker: "12" followed by "34 500" gives 12 and 34 at 500,
            // with no reverses. While the queue is empty, a line like "34 500" is read by rule 13
            // instead.
            if (!matched && pendingNumbers.isNotEmpty()) {
                val groupNumPriceMatch = Regex("""^(\d{2})\s*[.=\-/*\s/]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(trimmed)
                if (groupNumPriceMatch != null) {
                    val groupNum = groupNumPriceMatch.groupValues[1]
                    val price = groupNumPriceMatch.groupValues[2].toInt()
                    pendingNumbers.add(groupNum)
                    pendingNumbers.forEach { n ->
                        allParsed.add(ParsedItem(pad2(n), price, "$n=$price"))
                    }
                    pendingNumbers.clear()
                    matched = true
                }
            }

            // 17. Price only for the queued numbers: "-900"
            if (!matched && pendingNumbers.isNotEmpty()) {
                // An optional leading - or = and a price close the queue: "12", "34", "-900" gives
                // 12 and 34 at 900. Queued numbers that never meet a price line produce no items,
                // even though their own lines were counted as matched.
                val priceOnlyMatch = Regex("""^[\-=]?\s*(\d{3,})$""").matchEntire(trimmed)
                if (priceOnlyMatch != null) {
                    val price = priceOnlyMatch.groupValues[1].toInt()
                    pendingNumbers.forEach { n ->
                        allParsed.add(ParsedItem(pad2(n), price, "$n=$price"))
                    }
                    pendingNumbers.clear()
                    matched = true
                }
            }

            // isSingleLineCheck suppresses only the list of successful lines; unmatched lines are
            // reported either way.
            if (matched) {
                if (!isSingleLineCheck) correctLines.add(trimmed)
            } else {
                unknownLines.add(trimmed)
            }
        }

        // total sums the merged amounts, which equals the sum over the raw items because merging
        // only adds amounts. rawItems is a new ArrayList, so it keeps the per-line entries as they
        // were before merging.
        val results = aggregateAndSort(allParsed)
        return ParseResult(
            successfulItems = results,
            rawItems = ArrayList(allParsed),
            invalidLines = unknownLines,
            successfulLines = correctLines,
            total = results.sumOf { it.amount }
        )
    }

    /**
     * Adds "pool digit + given digit" for each pair: digits {4} with the even pool give 04, 24,
     * 44, 64, 84. Duplicates collapse in the caller's set.
     */
    private fun attachFront(digits: Set<Char>, perms: MutableSet<String>, pool: List<String>) {
        digits.forEach { d -> pool.forEach { p -> perms.add("$p$d") } }
    }

    /**
     * Mirror of attachFront with the given digit in the tens place: {4} with the even pool gives
     * 40, 42, 44, 46, 48.
     */
    private fun attachBack(digits: Set<Char>, perms: MutableSet<String>, pool: List<String>) {
        digits.forEach { d -> pool.forEach { p -> perms.add("$d$p") } }
    }
}
