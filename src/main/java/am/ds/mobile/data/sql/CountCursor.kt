package am.ds.mobile.data.sql

import java.math.BigDecimal

/**
 * The opis line addCount adds to, read under its lock; counted and remaining use BigDecimal for
 * exact quantities.
 */
class CountCursor(
    val itemId: Int,
    val counted: BigDecimal,
    val remaining: BigDecimal
)
