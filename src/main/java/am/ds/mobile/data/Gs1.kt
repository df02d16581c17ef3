package am.ds.mobile.data

object Gs1 {
    const val GS = '\u001D'   // group separator (0x1D)

    /** Parse a raw scanned string into a ScanCode. */
    fun parse(input: String): ScanCode {
        // Strip AIM code-ID prefix like "]d2" / "]C1" / "]e0" and map U+0531 to GS.
        val s = stripPrefix(input.trim().replace('Ա', GS))

        if (s.isEmpty()) return ScanCode(input.trim())

        val ai = when {
            s.startsWith("(") -> parseBracketed(s)
            looksGs1(s) -> parseRaw(s)
            else -> null
        }
        if (ai != null) {
            val gtin = ai["01"]?.takeIf { it.length == 14 && it.all(Char::isDigit) }
            if (gtin != null) {
                return ScanCode(s, gtin, ai["10"], ai["17"], ai["21"])
            }
        }
        // Plain barcode (or GS1 we couldn't decode).
        return ScanCode(stripPrefix(input.trim()).trim())
    }

    private fun stripPrefix(s: String): String = when {
        s.length > 3 && s[0] == ']' && s[1].isLetter() && s[2].isDigit() -> s.substring(3)
        else -> s
    }

    private fun looksGs1(s: String): Boolean =
        s.length >= 16 && s.startsWith("01") && s.substring(2, 16).all(Char::isDigit) &&
            checkDigitOk(s.substring(2, 16))

    /** GTIN check-digit verification (GS1 mod-10). */
    fun checkDigitOk(gtin: String): Boolean {
        val d = gtin.map { it - '0' }
        val body = d.dropLast(1).reversed()
        var sum = 0
        for ((i, v) in body.withIndex()) sum += if (i % 2 == 0) v * 3 else v
        val check = (10 - sum % 10) % 10
        return check == d.last()
    }

    /** Parse human-readable bracketed form: `(01)…(17)…(10)…(21)…`. */
    private fun parseBracketed(s: String): Map<String, String> {
        val out = mutableMapOf<String, String>()
        Regex("""\((\d{2,4})\)([^(]*)""").findAll(s).forEach { m ->
            out[m.groupValues[1]] = m.groupValues[2]
        }
        return out
    }

    /**
     * Parse raw GS1-128 scan. Uses GS (0x1D) as the variable-length separator and
     * infers fixed-length AIs from a short known-AI table; variable-length values
     * terminate at the next GS or end of string, an unknown AI stops parsing.
     */
    private fun parseRaw(s: String): Map<String, String> {
        val out = mutableMapOf<String, String>()
        var i = 0
        while (i < s.length) {
            if (s[i] == GS) { i++; continue }
            val ailen = aiLength(s, i)
            if (ailen == 0) break // unknown AI – stop
            if (i + ailen > s.length) break // truncated AI – stop
            val ai = s.substring(i, i + ailen)
            val flen = fixedLength(ai)
            val valStart = i + ailen
            val valEnd = if (flen > 0) (valStart + flen).coerceAtMost(s.length)
                         else s.indexOf(GS, valStart).let { if (it < 0) s.length else it }
            out.putIfAbsent(ai, s.substring(valStart, valEnd))
            i = valEnd
        }
        return out
    }

    /** AI length (2..4). 0 = unknown. */
    private fun aiLength(s: String, i: Int): Int {
        if (i + 2 > s.length) return 0
        val two = s.substring(i, i + 2)
        return when (two) {
            "00", "01", "02" -> 2
            "10", "11", "12", "13", "15", "16", "17", "20",
            "21", "22", "30", "37" -> 2
            "23", "24", "25", "40", "41", "42" -> 3
            "31", "32", "33", "34", "35", "36" -> 4
            "39", "70", "71", "72" -> 4
            "80", "81", "82" -> 4
            else -> {
                // 90-99 internal company-use AIs
                if (two[0] == '9' && two[1].isDigit()) 2 else 0
            }
        }
    }

    /** Returns fixed data length for known AIs (0 = variable). */
    private fun fixedLength(ai: String): Int = when (ai) {
        "01", "02" -> 14
        "00" -> 18
        "11", "12", "13", "15", "16", "17" -> 6   // YYMMDD
        "20" -> 2
        else -> when {
            ai.length == 4 && ai[0] == '3' && ai[1] in '1'..'6' -> 6
            ai.length == 3 && ai.startsWith("41") -> 13
            else -> 0
        }
    }
}
