/*
 * Turns a typed number, an optional keyword and stake amounts into an ordered list of
 * two-character numbers, each paired with a stake. With no keyword, only a two-character input is
 * used, optionally with its reversed form. With a keyword, a matching rule builds the numbers from
 * fixed tables, digit-class combinations, or the digits the user typed. The list keeps the order
 * in which entries were added, and repeated numbers are not merged.
 */
package com.synerel.two_d_online.keypad

// Expand number + keyword + amount into list of (number, amount) pairs for storage
internal fun expandToEntries(numberInput: String, selectedKeyword: String?, amount: Int, reverseAmount: Int, isReverse: Boolean, useSlash: Boolean): List<Pair<String, Int>> {
    // Every branch appends to this one list, so the order of appends is the order callers receive.
    val entries = mutableListOf<Pair<String, Int>>()

    // Exit early if no amount is set
    if (amount <= 0 && reverseAmount <= 0) return entries

    // Without a keyword, any input that is not exactly two characters yields an empty list.
    if (selectedKeyword == null) {
        // If numberInput is 2 digits, handle reverse and slash modes
        if (numberInput.length == 2) {
            if (reverseAmount > 0) {
                // Reverse mode: the reversed number always gets reverseAmount
                val reversed = numberInput.reversed()
                // The original number uses amount when set, otherwise reverseAmount
                val secondAmount = if (useSlash) reverseAmount else {if (reverseAmount > 0) reverseAmount else amount}
                // Within this branch reverseAmount is positive, so the reversed number always
                // takes it. For example, input "12" with amount 100 and reverseAmount 50 gives
                // ("12",100) and ("21",50). A palindrome such as "11" gives two entries for the
                // same number.
                val firstAmount = if (amount > 0) amount else reverseAmount
                entries.add(numberInput to firstAmount)
                entries.add(reversed to secondAmount)
            } else if (isReverse && amount > 0) {
                // Reverse mode without reverseAmount: same amount for both
                val reversed = numberInput.reversed()
                entries.add(numberInput to amount)
                entries.add(reversed to amount)
            } else if (amount > 0) {
                // Regular mode
                entries.add(numberInput to amount)
            }
        }
        return entries
    }

    // Library of keyword rules producing pairs
    when (selectedKeyword) {
        "အပူးစုံ" -> {
            // pairs: 00,11,22,33,44,55,66,77,88,99
            for (i in 0..9) entries.add("$i$i" to amount)
        }
        "မရှေ့နောက်" -> {
            // odd digits placed before and after the last digit of the input
            val last = numberInput.takeLast(1).firstOrNull()
            // Takes the last character, which is null for empty input. When that digit is odd, its
            // double is added twice: input "5" adds "55" from both appends.
            if (last != null && last.isDigit()) {
                for (b in listOf('1','3','5','7','9')) {
                    entries.add("$b$last" to amount)
                    entries.add("$last$b" to amount)
                }
            }
        }
        "မရှေ့ကပ်" -> {
            // last digit of source appended to odd digits
            val last = numberInput.takeLast(1).firstOrNull()
            if (last != null && last.isDigit()) {
                for (b in listOf('1','3','5','7','9')) {
                    entries.add("$b$last" to amount)
                }
            }
        }
        "ညီကို" -> {
            // Holds the ten pairs of the branch at 94 and the ten of the branch at 106 in one list
            // of twenty.
            val pairs = listOf("01","12","23","34","45","56","67","78","89","90","10","21","32","43","54","65","76","87","98","09")
            for (p in pairs) entries.add(p to amount)
        }
        "နောက်" -> {
            // This returns the still-empty list from the whole function, not just this branch,
            // when the input is empty or ends in a non-digit.
            val last = numberInput.takeLast(1).takeIf { it.isNotEmpty() } ?: return entries
            val c = last[0]
            if (!c.isDigit()) return entries
            // every digit placed before the existing digit
            for (d in '0'..'9') {
                entries.add("$d$c" to amount)
            }
        }
        "ဘရိတ်" -> {
            // two-digit entries whose digit sum ends in the last entered digit
            val last = numberInput.filter { it.isDigit() }.lastOrNull()
            // Unlike the other last-digit rules, non-digits are stripped first, so a trailing
            // separator is skipped. For a target of 3 this yields ten numbers: 03, 12, 21, 30, 49,
            // 58, 67, 76, 85, 94.
            if (last != null && last.isDigit()) {
                val target = last.digitToInt()
                for (n in 0..99) {
                    val s = n.toString().padStart(2, '0')
                    if ((s[0].digitToInt() + s[1].digitToInt()) % 10 == target) entries.add(s to amount)
                }
            }
        }
        "မနောက်ကပ်" -> {
            // last digit of source number forms first digit; combine with odd digits
            val last = numberInput.takeLast(1).firstOrNull()
            if (last != null && last.isDigit()) {
                for (b in listOf('1','3','5','7','9')) {
                    entries.add("$last$b" to amount)
                }
            }
        }
        "ညီ" -> {
            val pairs = listOf("01","12","23","34","45","56","67","78","89","90")
            for (p in pairs) entries.add(p to amount)
        }
        "မမ" -> {
            // Every odd digit followed by every odd digit gives 25 entries, doubles included.
            val digits = listOf('1','3','5','7','9')
            for (a in digits) {
                for (b in digits) {
                    entries.add("$a$b" to amount)
                }
            }
        }
        "ကို" -> {
            val pairs = listOf("10","21","32","43","54","65","76","87","98","09")
            for (p in pairs) entries.add(p to amount)
        }
        "ခွေ" -> {
            val normalized = numberInput.filter { it.isDigit() }
            // The set keeps first-appearance order, so "1231" gives the digits 1, 2, 3 and the
            // entries 12, 13, 21, 23, 31, 32. Any n distinct digits give n×(n−1) entries.
            val uniq = normalized.toSet()
            for (a in uniq) {
                for (b in uniq) {
                    if (a != b) entries.add("$a$b" to amount)
                }
            }
        }
        "အပါ" -> {
            val last = numberInput.takeLast(1).takeIf { it.isNotEmpty() } ?: return entries
            val c = last[0]
            if (!c.isDigit()) return entries
            // The two passes below produce twenty candidates, and the double "cc" appears in both.
            // For c = 4 this gives 04..94 and then 40..49.
            val candidates = mutableListOf<String>()
            // digits before the existing digit
            for (d in '0'..'9') {
                candidates.add("$d$c")
            }
            // digits after the existing digit
            for (d in '0'..'9') {
                candidates.add("$c$d")
            }
            // preserve order, remove duplicates
            val seen = mutableSetOf<String>()
            for (s in candidates) {
                // The set's add returns false for a number already seen, so the second "44" is
                // dropped and 19 entries remain.
                if (seen.add(s)) entries.add(s to amount)
            }
        }
        "စုံမ" -> {
            // Even first digit and odd second digit give 25 entries.
            val digits = listOf('0','2','4','6','8')
            for (a in digits) {
                for (b in listOf('1','3','5','7','9')) {
                    entries.add("$a$b" to amount)
                }
            }
        }
        "ထိပ်" -> {
            // Empty or non-digit input ends the function with an empty list, as at 65.
            val last = numberInput.takeLast(1).takeIf { it.isNotEmpty() } ?: return entries
            val c = last[0]
            if (!c.isDigit()) return entries
            // every digit placed after the existing digit
            for (d in '0'..'9') {
                entries.add("$c$d" to amount)
            }
        }
        "ပါဝါ" -> {
            // A fixed table of ten numbers, independent of the input.
            val pairs = listOf("05","16","27","38","49","50","61","72","83","94")
            for (p in pairs) entries.add(p to amount)
        }
        "မစုံ" -> {
            val digits = listOf('1','3','5','7','9')
            for (a in digits) {
                for (b in listOf('0','2','4','6','8')) {
                    entries.add("$a$b" to amount)
                }
            }
        }
        "မပူး" -> {
            val digits = listOf('1','3','5','7','9')
            for (a in digits) {
                entries.add("$a$a" to amount)
            }
        }
        "အကပ်" -> {
            // input "x/y": combine digits of x with digits of y in both orders
            val parts = numberInput.split('/')
            // Input with no slash, or with more than one, matches nothing and adds no entries.
            // Example: "12/3" yields 13, 31, 23, 32.
            if (parts.size == 2) {
                val left = parts[0].filter { it.isDigit() }.toSet()
                val right = parts[1].filter { it.isDigit() }.toSet()
                if (left.isNotEmpty() && right.isNotEmpty()) {
                    for (a in left) {
                        for (b in right) {
                            if (a != b) {
                                entries.add("$a$b" to amount)
                                entries.add("$b$a" to amount)
                                // Skips the single append below, so a digit that appears on both
                                // sides is added only once as a double.
                                continue
                            }
                            entries.add("$a$b" to amount)
                        }
                    }
                }
            }
        }
        "ခွေပူး" -> {
            // all pairs of the entered digits, doubles included
            val normalized = numberInput.filter { it.isDigit() }
            // Same ordering as at 111, but doubles are kept, so n distinct digits give n² entries.
            val uniq = normalized.toSet()
            for (a in uniq) {
                for (b in uniq) {
                    entries.add("$a$b" to amount)
                }
            }
        }
        "စုံရှေ့နောက်" -> {
            // even digits placed before and after the last digit of the input
            val last = numberInput.takeLast(1).firstOrNull()
            // Mirrors the odd rule at 44 with even digits, so an even last digit adds its double
            // twice.
            if (last != null && last.isDigit()) {
                for (b in listOf('0','2','4','6','8')) {
                    entries.add("$b$last" to amount)
                    entries.add("$last$b" to amount)
                }
            }
        }
        "စုံစုံ" -> {
            // Every even digit followed by every even digit gives 25 entries.
            val digits = listOf('0','2','4','6','8')
            for (a in digits) {
                for (b in digits) {
                    entries.add("$a$b" to amount)
                }
            }
        }
        "စုံပူး" -> {
            // The five even doubles, 00 through 88.
            val digits = listOf('0','2','4','6','8')
            for (a in digits) {
                entries.add("$a$a" to amount)
            }
        }
        "နက္ခတ်" -> {
            // Another fixed ten-number table.
            val pairs = listOf("07","18","24","35","42","53","69","70","81","96")
            for (p in pairs) entries.add(p to amount)
        }
        "စုံနောက်ကပ်" -> {
            // The last digit is followed by each even digit, giving five entries.
            val last = numberInput.takeLast(1).firstOrNull()
            if (last != null && last.isDigit()) {
                for (b in listOf('0','2','4','6','8')) {
                    entries.add("$last$b" to amount)
                }
            }
        }
        "စုံရှေ့ကပ်" -> {
            // Each even digit is followed by the last digit, giving five entries.
            val last = numberInput.takeLast(1).firstOrNull()
            if (last != null && last.isDigit()) {
                for (b in listOf('0','2','4','6','8')) {
                    entries.add("$b$last" to amount)
                }
            }
        }
        else -> {
            // default: if numberInput is 2 digits, enter it
            if (numberInput.length == 2 && amount > 0) {
                // An unrecognised keyword falls back to a plain two-character entry, but only when
                // amount is positive. reverseAmount is ignored here.
                entries.add(numberInput to amount)
            }
        }
    }

    // Keyword branches stake every entry with amount alone. reverseAmount, isReverse and useSlash
    // only affect the no-keyword path.
    return entries
}
