/*
 * Keeps one lazily opened jTDS SQL Server connection behind a coroutine mutex, so blocks run one
 * at a time on the IO dispatcher. use reuses or opens the shared connection, retries once when an
 * already open connection fails with a connection-class SQL state, and maps SQL errors to
 * DsException. transaction builds on use with retry off. Top-level extensions bind positional
 * arguments, run queries, updates and statement batches, and read optional columns.
 */
package am.ds.mobile.data.sql

import am.ds.mobile.data.DbConfig
import am.ds.mobile.data.DsException
import java.io.Closeable
import java.math.BigDecimal
import java.sql.Connection
import java.sql.Date
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types
import java.time.LocalDate
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class Db(
    private val config: DbConfig,
    private val user: String,
    private val password: String
) : Closeable {

    private val mutex = Mutex()
    private var conn: Connection? = null

    /**
     * A retry needs three things: retry is set, a connection existed before the call, and the SQL
     * state starts with "08". The block then runs a second time on a fresh connection, so its side
     * effects may happen twice.
     */
    suspend fun <T> use(retry: Boolean = true, block: (Connection) -> T): T = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                // Only retry when an already open connection turned out to be broken
                val had = conn
                try {
                    block(connection())
                } catch (e: SQLException) {
                    if (retry && had != null && isBroken(e)) {
                        drop()
                        block(connection())
                    } else throw e
                }
            } catch (e: SQLException) {
                // A broken connection is dropped before rethrowing, so the next call reopens it.
                // Only SQLException is mapped to DsException; other exceptions pass through
                // unchanged.
                if (isBroken(e)) drop()
                throw map(e)
            }
        }
    }

    /**
     * Retry is off, so a failed transaction block is never rerun on a new connection.
     */
    suspend fun <T> transaction(block: (Connection) -> T): T = use(retry = false) { c ->
        c.autoCommit = false
        try {
            val r = block(c)
            c.commit()
            r
        } catch (e: Throwable) {
            // Rollback and autoCommit failures are swallowed, so the block's exception is the one
            // rethrown. autoCommit is restored because the same connection serves later
            // non-transactional calls.
            runCatching { c.rollback() }
            throw e
        } finally {
            runCatching { c.autoCommit = true }
        }
    }

    private fun connection(): Connection {
        conn?.let { return it }
        val c = open()
        conn = c
        return c
    }

    private fun open(): Connection {
        Class.forName("net.sourceforge.jtds.jdbc.Driver")
        val props = Properties().apply {
            put("user", user)
            put("password", password)
        }
        val c = DriverManager.getConnection(url(config), props)
        // Every newly opened connection gets a 10000 ms lock wait limit before it is cached.
        c.createStatement().use { it.execute("set lock_timeout 10000") }
        return c
    }

    private fun drop() {
        runCatching { conn?.close() }
        conn = null
    }

    override fun close() = drop()

    companion object {
        fun url(c: DbConfig): String = buildString {
            append("jdbc:jtds:sqlserver://").append(c.host.trim())
            if (c.port > 0) append(':').append(c.port)
            append('/').append(c.database.trim())
            append(";loginTimeout=10;socketTimeout=60;appName=DS_Mobile;ssl=")
            append(if (c.ssl) "request" else "off")
        }

        // SQL state class 08 is the standard connection-exception class.
        private fun isBroken(e: SQLException): Boolean = e.sqlState?.startsWith("08") == true

        fun map(e: SQLException): DsException = when {
            // Login failures are checked first, by SQL Server error 18456 or SQL state 28000.
            e.errorCode == 18456 || e.sqlState == "28000" -> DsException(DsException.Kind.WrongLogin, e.message)
            isBroken(e) -> DsException(DsException.Kind.NoConnection, e.message)
            else -> DsException(DsException.Kind.Other, e.message)
        }
    }
}

/**
 * JDBC parameters are 1-based, so list index 0 binds parameter 1. Nulls are bound as VARCHAR, and
 * a LocalDate is converted through its ISO string.
 */
fun PreparedStatement.bind(args: List<Any?>) {
    args.forEachIndexed { i, a ->
        val p = i + 1
        when (a) {
            null -> setNull(p, Types.VARCHAR)
            is Int -> setInt(p, a)
            is Long -> setLong(p, a)
            is String -> setString(p, a)
            is BigDecimal -> setBigDecimal(p, a)
            is Boolean -> setBoolean(p, a)
            is LocalDate -> setDate(p, Date.valueOf(a.toString()))
            else -> setObject(p, a)
        }
    }
}

fun <T> Connection.query(sql: String, args: List<Any?> = emptyList(), map: (ResultSet) -> T): List<T> =
    prepareStatement(sql).use { st ->
        st.bind(args)
        st.executeQuery().use { rs ->
            buildList { while (rs.next()) add(map(rs)) }
        }
    }

fun Connection.update(sql: String, args: List<Any?> = emptyList()): Int =
    prepareStatement(sql).use { st ->
        st.bind(args)
        st.executeUpdate()
    }

/** Runs a statement batch and maps the first row of its first result set, skipping update counts. */
fun <T> Connection.batchFirst(sql: String, args: List<Any?>, map: (ResultSet) -> T): T? =
    prepareStatement(sql).use { st ->
        st.bind(args)
        // A true result means the current result is a result set. False with an update count of -1
        // means no results remain. Update counts are skipped by calling moreResults.
        var has = st.execute()
        while (true) {
            if (has) {
                // Returning inside use closes the result set and then the statement. Only the
                // first result set is read.
                st.resultSet.use { rs -> return if (rs.next()) map(rs) else null }
            } else if (st.updateCount == -1) break
            has = st.moreResults
        }
        null
    }

/**
 * For example, marks(3) gives "?,?,?" for an IN list of three arguments.
 */
fun marks(n: Int): String = List(n) { "?" }.joinToString(",")

/**
 * Labels are lowercased so that flag can test for a column without regard to case.
 */
fun ResultSet.columns(): Set<String> =
    (1..metaData.columnCount).map { metaData.getColumnLabel(it).lowercase() }.toSet()

/** SQL BIT flag; null when the column is absent or NULL. */
fun ResultSet.flag(cols: Set<String>, name: String): Boolean? {
    // Calling wasNull after getBoolean tells a NULL apart from false.
    if (name.lowercase() !in cols) return null
    val v = getBoolean(name)
    return if (wasNull()) null else v
}
