package am.ds.mobile.data.sql

import java.math.BigDecimal

/**
 * Plain value holder; counted and remaining use BigDecimal for exact quantities.
 */
class AddCountCur (
    val itemId: Int,
    val counted: BigDecimal,
    val remaining: BigDecimal
)
