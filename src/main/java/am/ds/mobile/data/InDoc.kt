package am.ds.mobile.data

import java.math.BigDecimal
import java.time.LocalDate

/**
 * Incoming document.
 */
data class InDoc(
    val id: Long,
    val number: String,
    val date: LocalDate?,
    val supplier: String,
    val invoice: String?,
    val closed: Boolean,
    val total: BigDecimal,
    val lines: Int,
    val vat: Int,
    val vatIncluded: Boolean,
)
