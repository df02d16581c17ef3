package am.ds.mobile.data

/** How to reach the shop database. */
data class DbConfig(
    val host: String,
    val port: Int,
    val database: String,
    val ssl: Boolean,
)
