package am.ds.mobile.data

/** Parsed barcode — GS1 GTIN AI (01) / lot (10) / expiry (17). */
data class ScanCode(
    val raw: String,
    val gtin: String? = null,
    val lot: String? = null,
    val expiry: String? = null,
    val serial: String? = null,
) {
    /** True if the code is GS1-parseable (GTIN detected). */
    val isGs1: Boolean get() = gtin != null

    /**
     * Candidate list for barcode→item lookup: the same code with the common
     * leading-zero offsets of 1, 2, 6 digits (a scanner may add/strip leading zeros).
     */
    val lookupCodes: List<String>
        get() {
            val out = mutableListOf<String>()
            val g = gtin
            if (g != null) {
                // The one-zero-stripped form is added before the exact GTIN, so it comes first in
                // the list.
                if (g.startsWith("0")) out.add(g.substring(1))   // 1 leading zero stripped
                out.add(g)                                       // exact
                if (g.startsWith("00")) out.add(g.substring(2))  // 2 leading zeros stripped
                if (g.startsWith("000000")) out.add(g.substring(6)) // 6 leading zeros stripped
                out.add("01$g")                                  // GTIN with AI(01) prefix
            } else {
                out.add(raw)
                if (raw.length == 12 && raw.all { it.isDigit() }) out.add("0$raw") // UPC-A → EAN-13
                if (raw.length == 13 && raw.startsWith("0")) out.add(raw.substring(1))
            }
            // distinct keeps each code at its first position, so the order built above is
            // preserved.
            return out.distinct()
        }

    /**
     * Expiry as MM.YYYY when it arrives as a 6-digit YYMMDD (GS1 AI 17).
     * Other values pass through unchanged.
     */
    val expiryText: String?
        get() {
            val e = expiry ?: return null
            return if (e.length == 6 && e.all { it.isDigit() })
                // For example, "271231" becomes "12.2027". The day is dropped and the year is
                // always read as 20YY.
                e.substring(2, 4) + "." + "20${e.substring(0, 2)}"
            else e
        }
}
