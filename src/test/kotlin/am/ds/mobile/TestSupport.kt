package am.ds.mobile

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.ComposeTestRule

/**
 * Robolectric gives each test a new DsApp, but AndroidViewModelFactory keeps the first one in a
 * static, so later tests' view models would read an old app: this rule forgets it before a test.
 */
class FreshAppRule : org.junit.rules.ExternalResource() {
    override fun before() {
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java
            .getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}

/**
 * Under Robolectric waitUntil counts the paused clock's time, so work on real threads (sockets,
 * the IO dispatcher) may not finish within it: this waits in wall-clock time instead.
 */
fun ComposeTestRule.waitFor(seconds: Int = 60, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) {
            "condition still false after $seconds s\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE)
        }
        Thread.sleep(20)
    }
}

/** Waits until some node shows [text]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/**
 * The database stand-in (stubs/TdsServer) with what most jobs need: locations, a user with rights
 * on them, and direct SQL for a test's own rows.
 */
class TestDb : java.io.Closeable {
    val server = stubs.TdsServer()
    val config get() = am.ds.mobile.data.DbConfig("127.0.0.1", server.port, "shop", false)

    /** Runs one statement on the stand-in's database, bypassing the app. */
    fun sql(sql: String, vararg args: Any?): Int =
        server.jdbc().use { c ->
            c.prepareStatement(sql).use { st ->
                args.forEachIndexed { i, a -> st.setObject(i + 1, a) }
                st.executeUpdate()
            }
        }

    fun location(id: Int, name: String) = sql("insert into locations (ID, location_name) values (?, ?)", id, name)

    /** A login of the database with stock and stocktake rights and stock-in at every location. */
    fun user(name: String, password: String, stockIn: Boolean = true) {
        server.addLogin(name, password)
        sql("insert into users (ds_username, rep_nal, rep_inv, s_in) values (?, 1, 1, ?)", name, stockIn)
    }

    fun item(id: Int, name: String, barcode: String?, inPack: Int = 1) =
        sql("insert into items (ID, name, barcode, quant_in_pack) values (?, ?, ?, ?)", id, name, barcode, inPack)

    /** A stock (nal) row of an item, named as the item unless [name] is given; nal's key is an identity. */
    fun nal(item: Int, loc: Int, name: String?, quant: Any, lot: String? = null, exp: String? = null, producer: String? = null) =
        sql(
            "insert into nal (item_id, location_id, full_name, barcode, lot, exp_date, producer, quant) " +
                "select ID, ?, isnull(?, name), barcode, ?, ?, ?, ? from items where ID = ?",
            loc, name, lot, exp?.let(java.sql.Date::valueOf), producer, quant, item,
        )

    /** Logs in through the app's own repository and picks [locationId]. */
    fun session(user: String, password: String, locationId: Int): Session {
        val (repo, account) = kotlinx.coroutines.runBlocking {
            am.ds.mobile.data.sql.SqlRepository.login(config, user, password)
        }
        return Session(repo, account, account.locations.first { it.id == locationId })
    }

    override fun close() = server.close()
}
