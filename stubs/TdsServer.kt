// Stands in for the shop's MS SQL Server: a TDS 7.1 front end (the protocol jTDS 1.3.1 speaks) on
// a loopback port that runs the T-SQL it receives on an in-memory H2 database in MSSQLServer mode.
package stubs

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement
import java.sql.Types
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.text.Charsets.UTF_16LE

/**
 * One instance owns one in-memory database loaded from [schema]. Each TDS connection gets its own
 * H2 connection, so transactions and row locks are per connection as on the real server.
 */
class TdsServer(port: Int = 0, schema: File = File("stubs/schema.sql")) : Closeable {
    private val url = "jdbc:h2:mem:tds${seq.incrementAndGet()};MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;" +
        "CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE"

    // Keeps the in-memory database alive while no client is connected.
    private val keeper = jdbc()
    private val logins = ConcurrentHashMap(mapOf("sa" to "sa"))
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val clients = ConcurrentHashMap.newKeySet<Socket>()
    val port: Int = server.localPort

    init {
        keeper.createStatement().use { it.execute("runscript from '${schema.absolutePath.replace("'", "''")}'") }
        thread(isDaemon = true, name = "tds-${this.port}") {
            while (true) {
                val s = try { server.accept() } catch (_: IOException) { break }
                clients.add(s)
                thread(isDaemon = true, name = "tds-${this.port}-client") { Session(s).run() }
            }
        }
    }

    /** Adds a login or changes its password; `sa` starts with the password "sa". Names ignore case, as on the server. */
    fun addLogin(user: String, password: String) {
        logins[user.lowercase()] = password
    }

    /** A direct H2 connection to the same database, e.g. for a test to insert its rows. */
    fun jdbc(): Connection = org.h2.Driver().connect(url, Properties())

    override fun close() {
        server.close()
        clients.forEach { runCatching { it.close() } }
        runCatching { keeper.createStatement().execute("shutdown") }
        keeper.close()
    }

    private class Param(val name: String, val value: Any?)

    private class Prepared(val sql: String, val names: List<String>)

    private inner class Session(private val sock: Socket) {
        private val input = DataInputStream(BufferedInputStream(sock.getInputStream()))
        private val output = BufferedOutputStream(sock.getOutputStream())
        private var packetSize = 4096
        private lateinit var h2: Connection
        private var nocount = false
        private val prepared = HashMap<Int, Prepared>()
        private var nextHandle = 1

        // SCOPE_IDENTITY(): SQL Server scopes it to one batch or RPC, H2 to the session.
        private var identity: Any? = null

        fun run() {
            try {
                while (true) {
                    val (type, body) = read() ?: break
                    val out = Tokens()
                    when (type) {
                        // The pre-login reply is the same fixed answer whatever the client asks
                        // for. Encryption always comes back as not supported, so no TLS is ever
                        // negotiated, unlike SQL Server, which negotiates encryption with the
                        // client.
                        PRELOGIN -> out.bytes(PRELOGIN_REPLY)
                        LOGIN7 -> if (!login(ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN), out)) {
                            send(out)
                            break
                        }
                        SQL_BATCH -> request(out, DONE) { batch(String(body, UTF_16LE), out) }
                        RPC -> request(out, DONEPROC) { rpc(ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN), out) }
                        // An attention is only acknowledged and cancels nothing, since each
                        // request has already run to its end before the next packet is read. On
                        // SQL Server an attention stops the running batch.
                        ATTENTION -> out.done(DONE, DONE_ATTN, 0, 0)
                        else -> throw IOException("TDS packet type $type")
                    }
                    send(out)
                }
            } catch (_: IOException) {
            } finally {
                if (::h2.isInitialized) runCatching { h2.close() }
                runCatching { sock.close() }
                clients.remove(sock)
            }
        }

        private fun read(): Pair<Int, ByteArray>? {
            val body = ByteArrayOutputStream()
            val head = ByteArray(8)
            do {
                val first = input.read()
                if (first < 0) return null
                head[0] = first.toByte()
                input.readFully(head, 1, 7)
                val len = ((head[2].toInt() and 0xff) shl 8) or (head[3].toInt() and 0xff)
                body.write(ByteArray(len - 8).also { input.readFully(it) })
            } while (head[1].toInt() and 1 == 0)
            return (head[0].toInt() and 0xff) to body.toByteArray()
        }

        private fun send(t: Tokens) {
            val data = t.toByteArray()
            var off = 0
            var id = 1
            do {
                val n = minOf(packetSize - 8, data.size - off)
                val last = off + n == data.size
                // Bytes 4 and 5 of every packet header, the session id, are always 0 here, unlike
                // SQL Server, which sends the id of the session.
                output.write(byteArrayOf(4, if (last) 1 else 0, ((n + 8) shr 8).toByte(), (n + 8).toByte(), 0, 0, id++.toByte(), 0))
                output.write(data, off, n)
                off += n
            } while (!last)
            output.flush()
        }

        private fun login(b: ByteBuffer, out: Tokens): Boolean {
            fun bytes(at: Int): ByteArray {
                val off = b.getShort(at).toInt() and 0xffff
                return ByteArray((b.getShort(at + 2).toInt() and 0xffff) * 2) { b.get(off + it) }
            }
            val user = String(bytes(40), UTF_16LE)
            // Each password byte has its nibbles swapped and is XORed with 0xA5.
            val password = bytes(44).map { x -> ((x.toInt() xor 0xA5) and 0xff).let { (it shl 4) or (it shr 4) }.toByte() }
                .toByteArray().toString(UTF_16LE)
            // Any database name is accepted and reported back as the current database, and all
            // logins use the one H2 database. SQL Server fails the login when the named database
            // does not exist.
            val database = String(bytes(68), UTF_16LE).ifEmpty { "master" }
            if (logins[user.lowercase()] != password) {
                out.error(18456, 1, 14, "Login failed for user '$user'.")
                out.done(DONE, DONE_ERROR, 0, 0)
                return false
            }
            h2 = jdbc()
            // Any positive packet size the client asks for is taken as it is. SQL Server keeps the
            // network packet size within 512 to 32767 bytes.
            b.getInt(8).takeIf { it > 0 }?.let { packetSize = it }
            out.envChange(1, database, "master")
            out.envChange(7, COLLATION, ByteArray(0))
            out.loginAck()
            out.envChange(4, packetSize.toString(), "4096")
            out.done(DONE, 0, 0, 0)
            return true
        }

        /** Runs one request; a failure ends it with an ERROR token and an error DONE, as the server does. */
        private fun request(out: Tokens, doneToken: Int, block: () -> Unit) {
            try {
                block()
            } catch (e: Exception) {
                if (e !is SQLException) e.printStackTrace()
                val number = when (e) {
                    is TdsError -> e.errorCode
                    is SQLException -> H2_ERRORS[e.errorCode] ?: 50000
                    else -> 50000
                }
                // Every failed statement is reported with state 1 and class 16, whatever the
                // cause. SQL Server sends the severity and state that belong to each error.
                out.error(number, 1, 16, (e.message ?: e.toString()).take(4000))
                out.done(doneToken, DONE_ERROR, 0, 0)
            }
        }

        private fun batch(sql: String, out: Tokens) {
            identity = null
            // The first failing statement ends the whole batch through request(), so the
            // statements after it never run. On SQL Server many errors, such as a constraint
            // violation, end only that statement, and the batch goes on.
            for (s in statements(sql)) statement(s, emptyMap(), out, DONE)
            out.done(DONE, 0, 0, 0)
        }

        private fun rpc(b: ByteBuffer, out: Tokens) {
            val nameLen = b.short.toInt() and 0xffff
            // TDS 8 names the system procedures by number.
            val proc = if (nameLen != 0xffff) ByteArray(nameLen * 2).also { b.get(it) }.toString(UTF_16LE)
            else b.short.toInt().let { PROC_IDS[it] ?: "#$it" }
            b.short // option flags
            val params = ArrayList<Param>()
            // A 0x80 byte would start the next RPC of a batch; jTDS sends those only for executeBatch.
            while (b.hasRemaining() && b.get(b.position()).toInt() and 0xff != 0x80) {
                val name = String(ByteArray((b.get().toInt() and 0xff) * 2).also { b.get(it) }, UTF_16LE)
                b.get() // status: output or by value
                params += Param(name.lowercase(), readValue(b))
            }
            var handle: Int? = null
            when (proc.lowercase()) {
                // sp_prepare only stores the statement; it is compiled by H2 when it is executed.
                "sp_prepare" -> {
                    handle = nextHandle++
                    prepared[handle] = Prepared(params[2].value as String, names(params[1].value as String?))
                }
                "sp_execute" -> {
                    val p = prepared[params[0].value as Int]
                        ?: throw TdsError(8179, "Could not find prepared statement with handle ${params[0].value}.")
                    execute(p.sql, p.names, params.drop(1), out)
                }
                "sp_executesql" -> execute(params[0].value as String, names(params[1].value as String?), params.drop(2), out)
                else -> throw TdsError(2812, "Could not find stored procedure '$proc'.")
            }
            out.returnStatus()
            handle?.let { out.returnValue(it) }
            out.done(DONEPROC, 0, 0, 0)
        }

        private fun names(defs: String?): List<String> =
            Regex("@\\w+").findAll(defs.orEmpty()).map { it.value.lowercase() }.toList()

        private fun execute(sql: String, names: List<String>, values: List<Param>, out: Tokens) {
            val args = HashMap<String, Any?>()
            values.forEachIndexed { i, p -> args[p.name.ifEmpty { names[i] }] = p.value }
            identity = null
            // SET options changed inside a procedure end with it.
            val saved = nocount
            try {
                for (s in statements(sql)) statement(s, args, out, DONEINPROC)
            } finally {
                nocount = saved
            }
        }

        private fun statement(text: String, args: Map<String, Any?>, out: Tokens, doneToken: Int) {
            if (session(text)) return out.done(doneToken, DONE_MORE, 0, 0)
            val q = H2Sql(text, identity)
            val part = Tokens()
            val keys = if (q.cmd == CMD_INSERT) Statement.RETURN_GENERATED_KEYS else Statement.NO_GENERATED_KEYS
            h2.prepareStatement(q.sql, keys).use { ps ->
                q.params.forEachIndexed { i, (name, like) ->
                    if (name !in args) throw TdsError(137, "Must declare the scalar variable \"$name\".")
                    val v = args[name]
                    ps.setObject(i + 1, if (like && v is String) likePattern(v) else v)
                }
                if (ps.execute()) {
                    // A SELECT always carries DONE_COUNT with its row count, even after SET
                    // NOCOUNT ON. On SQL Server, NOCOUNT ON drops the count for selects too.
                    ps.resultSet.use { rs -> part.done(doneToken, DONE_MORE or DONE_COUNT, CMD_SELECT, part.resultSet(rs)) }
                } else {
                    val n = ps.updateCount
                    if (q.cmd == CMD_INSERT) ps.generatedKeys.use { k -> while (k.next()) identity = k.getObject(1) }
                    part.done(doneToken, DONE_MORE or (if (nocount || q.cmd == 0) 0 else DONE_COUNT), q.cmd, n)
                }
            }
            out.append(part)
        }

        /** SET options and the transaction commands jTDS sends; false for anything else. */
        private fun session(text: String): Boolean {
            val w = text.trim().replace(Regex("\\s+"), " ").lowercase()
            when {
                w.startsWith("set nocount ") -> nocount = w.endsWith(" on")
                w.startsWith("set implicit_transactions ") -> h2.autoCommit = !w.endsWith(" on")
                w.startsWith("set lock_timeout ") -> h2.createStatement().use { it.execute(w) }
                // These three SET commands are accepted and have no effect here. SQL Server
                // applies the isolation level, QUOTED_IDENTIFIER and TEXTSIZE to the session.
                w.startsWith("set transaction isolation level ") || w.startsWith("set quoted_identifier ") ||
                    w.startsWith("set textsize ") -> Unit
                w.matches(Regex("if @@trancount ?> ?0 commit( tran(saction)?)?")) -> if (!h2.autoCommit) h2.commit()
                w.matches(Regex("if @@trancount ?> ?0 rollback( tran(saction)?)?")) -> if (!h2.autoCommit) h2.rollback()
                w.matches(Regex("exec(ute)? sp_unprepare \\d+")) -> prepared.remove(w.substringAfterLast(' ').toInt())
                else -> return false
            }
            return true
        }
    }

    private class TdsError(number: Int, message: String) : SQLException(message, "S1000", number)

    /**
     * One T-SQL statement rewritten for H2, only where H2 lacks the form: table hints (an update lock
     * becomes FOR UPDATE), `update … from`, SCOPE_IDENTITY() per request, `@@MAX_PRECISION`; and the
     * @parameters become ? marks in order, remembering which ones are LIKE patterns.
     */
    private class H2Sql(text: String, identity: Any?) {
        val params = ArrayList<Pair<String, Boolean>>()
        val cmd: Int
        val sql: String

        init {
            val lits = ArrayList<String>()
            var s = mask(text, lits).trim()
            cmd = when (s.takeWhile { it.isLetter() }.lowercase()) {
                "select" -> CMD_SELECT
                "insert" -> CMD_INSERT
                "update", "merge" -> CMD_UPDATE
                "delete" -> CMD_DELETE
                else -> 0
            }
            s = s.replace(Regex("@@max_precision", RegexOption.IGNORE_CASE), "38")
            // Table hints go; an update lock becomes FOR UPDATE, which H2 honours with row locks.
            var lock = false
            s = HINTS.replace(s) { m ->
                if (Regex("updlock|xlock", RegexOption.IGNORE_CASE).containsMatchIn(m.value)) lock = true
                ""
            }
            if (lock && cmd == CMD_SELECT) s += " for update"
            s = updateFrom(s)
            s = Regex("scope_identity\\s*\\(\\s*\\)", RegexOption.IGNORE_CASE).replace(s, "cast(${identity ?: "null"} as numeric(38,0))")
            val src = s
            s = Regex("(?<![@\\w])@(\\w+)").replace(src) { m ->
                val before = src.substring(0, m.range.first).trimEnd()
                val like = before.endsWith("like", ignoreCase = true) && !isWord(before.getOrNull(before.length - 5))
                params += "@${m.groupValues[1].lowercase()}" to like
                "?"
            }
            sql = unmask(s, lits)
        }

        /** `update t set … from src where …` (no FROM in H2) as `merge into t using src on (…) … update set …`. */
        private fun updateFrom(s: String): String {
            if (cmd != CMD_UPDATE || !s.startsWith("update", ignoreCase = true)) return s
            val set = topLevel(s, "set", 0) ?: return s
            val from = topLevel(s, "from", set) ?: return s
            val where = topLevel(s, "where", from)
            return "merge into ${s.substring(6, set).trim()} using ${s.substring(from + 4, where ?: s.length).trim()}" +
                " on (${where?.let { s.substring(it + 5).trim() } ?: "1 = 1"})" +
                " when matched then update set ${s.substring(set + 3, from).trim()}"
        }

        private fun topLevel(s: String, word: String, start: Int): Int? {
            var depth = 0
            for (i in start until s.length) {
                when (s[i]) {
                    '(' -> depth++
                    ')' -> depth--
                    else -> if (depth == 0 && s.startsWith(word, i, ignoreCase = true) && !isWord(s.getOrNull(i - 1)) &&
                        !isWord(s.getOrNull(i + word.length))
                    ) return i
                }
            }
            return null
        }

        private fun isWord(c: Char?) = c != null && (c.isLetterOrDigit() || c == '_')
    }

    /** Response token stream (little-endian, strings in UTF-16LE). */
    private class Tokens : ByteArrayOutputStream() {
        fun u8(v: Int) = write(v)
        fun u16(v: Int) { write(v); write(v shr 8) }
        fun i32(v: Int) { u16(v); u16(v ushr 16) }
        fun i64(v: Long) { i32(v.toInt()); i32((v ushr 32).toInt()) }
        fun bytes(b: ByteArray) = write(b, 0, b.size)
        fun bVarchar(s: String) { u8(s.length); bytes(s.toByteArray(UTF_16LE)) }
        fun append(t: Tokens) = t.writeTo(this)

        private fun token(type: Int, body: Tokens.() -> Unit) {
            val t = Tokens().apply(body)
            u8(type); u16(t.size()); t.writeTo(this)
        }

        fun done(type: Int, status: Int, cmd: Int, count: Int) { u8(type); u16(status); u16(cmd); i32(count) }

        fun error(number: Int, state: Int, cls: Int, msg: String) = token(0xAA) {
            i32(number); u8(state); u8(cls)
            u16(msg.length); bytes(msg.toByteArray(UTF_16LE))
            bVarchar(SERVER_NAME); bVarchar(""); u16(1) // server, procedure, line
        }

        fun envChange(type: Int, new: String, old: String) = token(0xE3) { u8(type); bVarchar(new); bVarchar(old) }

        fun envChange(type: Int, new: ByteArray, old: ByteArray) =
            token(0xE3) { u8(type); u8(new.size); bytes(new); u8(old.size); bytes(old) }

        // TDS 7.1 and SQL Server 2008 R2 (10.50.1600).
        fun loginAck() = token(0xAD) {
            u8(1); bytes(byteArrayOf(0x71, 0, 0, 1)); bVarchar("Microsoft SQL Server"); bytes(byteArrayOf(10, 50, 6, 0x40))
        }

        fun returnStatus() { u8(0x79); i32(0) }

        fun returnValue(v: Int) { u8(0xAC); u16(0); bVarchar("@handle"); u8(1); u16(0); u16(0); u8(INTN); u8(4); u8(4); i32(v) }

        /** COLMETADATA and ROW tokens; returns the row count. */
        fun resultSet(rs: ResultSet): Int {
            val md = rs.metaData
            val cols = (1..md.columnCount).map { column(md.getColumnLabel(it), md.getColumnType(it), md.getPrecision(it), md.getScale(it)) }
            u8(0x81); u16(cols.size)
            for (c in cols) {
                // Every column is sent as nullable, whatever the real column allows. SQL Server
                // reports each column's actual nullability.
                u16(0); u16(1) // user type; flags: nullable
                u8(c.type)
                when (c.type) {
                    DECIMALN -> { u8(c.size); u8(c.precision); u8(c.scale) }
                    NVARCHAR -> { u16(c.size); bytes(COLLATION) }
                    NTEXT -> { i32(Int.MAX_VALUE - 1); bytes(COLLATION); u16(0) }
                    else -> u8(c.size)
                }
                bVarchar(c.name)
            }
            var n = 0
            while (rs.next()) {
                u8(0xD1)
                cols.forEachIndexed { i, c -> value(c, rs, i + 1) }
                n++
            }
            return n
        }

        private fun value(c: Col, rs: ResultSet, i: Int) {
            when (c.type) {
                INTN -> if (c.size == 8) rs.getLong(i).let { if (rs.wasNull()) u8(0) else { u8(8); i64(it) } }
                    else rs.getInt(i).let { if (rs.wasNull()) u8(0) else { u8(4); i32(it) } }
                BITN -> rs.getBoolean(i).let { if (rs.wasNull()) u8(0) else { u8(1); u8(if (it) 1 else 0) } }
                FLTN -> rs.getDouble(i).let { if (rs.wasNull()) u8(0) else { u8(8); i64(it.toRawBits()) } }
                DECIMALN -> rs.getBigDecimal(i)?.let { d ->
                    val unscaled = d.setScale(c.scale, RoundingMode.HALF_UP).unscaledValue()
                    val mag = unscaled.abs().toByteArray().dropWhile { it == 0.toByte() }.reversed()
                    u8(c.size); u8(if (unscaled.signum() < 0) 0 else 1)
                    for (k in 0 until c.size - 1) u8(mag.getOrElse(k) { 0 }.toInt())
                } ?: u8(0)
                DATETIMN -> rs.getObject(i, LocalDateTime::class.java)?.let { t ->
                    var days = ChronoUnit.DAYS.between(EPOCH, t.toLocalDate()).toInt()
                    // Time is counted in 1/300 s; rounding can reach the next day.
                    var ticks = ((t.toLocalTime().toNanoOfDay() * 3 + 5_000_000) / 10_000_000).toInt()
                    if (ticks == 300 * 86400) { days++; ticks = 0 }
                    u8(8); i32(days); i32(ticks)
                } ?: u8(0)
                NVARCHAR -> rs.getString(i)?.toByteArray(UTF_16LE)?.let { u16(it.size); bytes(it) } ?: u16(0xffff)
                else -> rs.getString(i)?.toByteArray(UTF_16LE)?.let { u8(16); bytes(ByteArray(24)); i32(it.size); bytes(it) } ?: u8(0)
            }
        }
    }

    private class Col(val name: String, val type: Int, val size: Int, val precision: Int = 0, val scale: Int = 0)

    companion object {
        private val seq = AtomicInteger()

        private const val SQL_BATCH = 1
        private const val RPC = 3
        private const val ATTENTION = 6
        private const val LOGIN7 = 16
        private const val PRELOGIN = 18

        private const val DONE = 0xFD
        private const val DONEPROC = 0xFE
        private const val DONEINPROC = 0xFF
        private const val DONE_MORE = 0x01
        private const val DONE_ERROR = 0x02
        private const val DONE_COUNT = 0x10
        private const val DONE_ATTN = 0x20
        private const val CMD_SELECT = 0xC1
        private const val CMD_INSERT = 0xC3
        private const val CMD_DELETE = 0xC4
        private const val CMD_UPDATE = 0xC5

        private const val INTN = 0x26
        private const val BITN = 0x68
        private const val DECIMALN = 0x6A
        private const val NUMERICN = 0x6C
        private const val FLTN = 0x6D
        private const val DATETIMN = 0x6F
        private const val NVARCHAR = 0xE7
        private const val NTEXT = 0x63

        private const val SERVER_NAME = "TDSSTUB"
        private val CP1252 = charset("windows-1252")
        private val EPOCH: LocalDate = LocalDate.of(1900, 1, 1)

        // SQL_Latin1_General_CP1_CI_AS
        private val COLLATION = byteArrayOf(0x09, 0x04, 0xD0.toByte(), 0x00, 0x34)

        // VERSION 10.50.1600 and ENCRYPTION 2 (not supported), so even ssl=request logs in in the clear.
        private val PRELOGIN_REPLY = byteArrayOf(0, 0, 11, 0, 6, 1, 0, 17, 0, 1, 0xFF.toByte(), 10, 50, 6, 0x40, 0, 0, 2)

        private val PROC_IDS = mapOf(10 to "sp_executesql", 11 to "sp_prepare", 12 to "sp_execute")

        private val H2_ERRORS = mapOf(
            23505 to 2627, 23502 to 515, 23503 to 547, 23506 to 547, 42102 to 208, 42104 to 208,
            42122 to 207, 42000 to 102, 42001 to 102, 22001 to 8152, 22012 to 8134, 22018 to 245,
            50200 to 1222, 40001 to 1205,
        )

        private val HINTS = Regex(
            "\\bwith\\s*\\(\\s*(nolock|updlock|rowlock|holdlock|xlock|paglock|tablock|tablockx|readpast|nowait|serializable)" +
                "(\\s*,\\s*\\w+)*\\s*\\)",
            RegexOption.IGNORE_CASE,
        )

        // jTDS sends these on lines of their own, not separated by ';'.
        private val SESSION_LINE = Regex(
            "\\s*(set\\s+(nocount|implicit_transactions|lock_timeout|transaction\\s+isolation|quoted_identifier|textsize)\\b.*|" +
                "if\\s+@@trancount\\b.*|exec(ute)?\\s+sp_unprepare\\b.*|select\\s+@@\\w+\\s*)",
            RegexOption.IGNORE_CASE,
        )

        private fun column(label: String, type: Int, precision: Int, scale: Int): Col = when (type) {
            // SMALLINT and TINYINT columns go out as 4-byte integers. SQL Server sends them as
            // 2-byte and 1-byte integers.
            Types.INTEGER, Types.SMALLINT, Types.TINYINT, Types.NULL -> Col(label, INTN, 4)
            Types.BIGINT -> Col(label, INTN, 8)
            Types.BOOLEAN, Types.BIT -> Col(label, BITN, 1)
            // REAL columns go out as 8-byte floats. SQL Server sends a real as a 4-byte float.
            Types.DOUBLE, Types.FLOAT, Types.REAL -> Col(label, FLTN, 8)
            Types.TIMESTAMP -> Col(label, DATETIMN, 8)
            Types.DECIMAL, Types.NUMERIC -> {
                // Over 38 digits the scale gives way first, keeping at least 6 as SQL Server does.
                val s = if (precision > 38) minOf(scale, maxOf(6, 38 - (precision - scale))) else scale
                val p = minOf(precision, 38).coerceAtLeast(maxOf(s, 1))
                Col(label, DECIMALN, if (p <= 9) 5 else if (p <= 19) 9 else if (p <= 28) 13 else 17, p, s)
            }
            // SQL Server sends date and time to TDS 7.1 clients as strings, e.g. "2024-05-01".
            else -> if (precision in 1..4000) Col(label, NVARCHAR, precision * 2) else Col(label, NTEXT, 0)
        }

        private fun readValue(b: ByteBuffer): Any? {
            fun u8() = b.get().toInt() and 0xff
            fun u16() = b.short.toInt() and 0xffff

            fun bytes(n: Int) = ByteArray(n).also { b.get(it) }
            return when (val type = u8()) {
                INTN -> { u8(); when (u8()) { 0 -> null; 1 -> u8(); 2 -> b.short.toInt(); 4 -> b.int; else -> b.long } }
                BITN -> { u8(); if (u8() == 0) null else u8() != 0 }
                FLTN -> { u8(); when (u8()) { 0 -> null; 4 -> b.float.toDouble(); else -> b.double } }
                DECIMALN, NUMERICN -> {
                    u8(); u8()
                    val scale = u8()
                    val len = u8()
                    if (len == 0) null else {
                        val negative = u8() == 0
                        val mag = BigInteger(1, bytes(len - 1).reversedArray())
                        BigDecimal(if (negative) mag.negate() else mag, scale)
                    }
                }
                DATETIMN -> {
                    u8()
                    // days since 1900 and the time in 1/300 s, rounded to whole milliseconds as the server does
                    if (u8() == 0) null else EPOCH.plusDays(b.int.toLong()).atStartOfDay().plusNanos((b.int * 10L + 1) / 3 * 1_000_000)
                }
                NVARCHAR, 0xA7, 0xA5 -> {
                    u16()
                    if (type != 0xA5) bytes(5)
                    val len = u16()
                    if (len == 0xffff) null else bytes(len).let {
                        when (type) { NVARCHAR -> String(it, UTF_16LE); 0xA7 -> String(it, CP1252); else -> it }
                    }
                }
                // varchar(255) from a null of unknown type
                0x27 -> { u8(); bytes(u8()).let { if (it.isEmpty()) null else String(it, CP1252) } }
                NTEXT, 0x23 -> {
                    b.int
                    bytes(5)
                    val len = b.int
                    if (len == 0) null else String(bytes(len), if (type == NTEXT) UTF_16LE else CP1252)
                }
                else -> throw TdsError(8016, "Parameter of TDS type 0x${type.toString(16)} is not supported.")
            }
        }

        /** T-SQL LIKE brackets ([%], [_], [[]) as H2's backslash escapes; a backslash is plain in T-SQL. */
        private fun likePattern(p: String): String = buildString {
            var i = 0
            while (i < p.length) {
                val c = p[i]
                if (c == '[' && p.getOrNull(i + 2) == ']') {
                    if (p[i + 1] in "%_\\") append('\\')
                    append(p[i + 1])
                    i += 3
                } else {
                    if (c == '\\') append('\\')
                    append(c)
                    i++
                }
            }
        }

        /** Statements of a batch: split at ';' and at the lines jTDS puts its own commands on. */
        private fun statements(sql: String): List<String> {
            val lits = ArrayList<String>()
            val list = ArrayList<String>()
            for (piece in mask(sql, lits).split(';')) {
                val cur = StringBuilder()
                for (line in piece.lines()) {
                    if (SESSION_LINE.matches(line)) {
                        list += cur.toString()
                        cur.clear()
                        list += line
                    } else {
                        cur.append(line).append('\n')
                    }
                }
                list += cur.toString()
            }
            return list.filter { it.isNotBlank() }.map { unmask(it, lits).trim() }
        }

        /** Replaces quoted strings and identifiers by numbered marks and drops comments, so rewrites see only code. */
        private fun mask(sql: String, lits: MutableList<String>): String = buildString {
            var i = 0
            while (i < sql.length) {
                val c = sql[i]
                val close = when {
                    c == '\'' || c == '"' -> c
                    c == '[' -> ']'
                    else -> null
                }
                when {
                    close != null -> {
                        var j = i + 1
                        while (j < sql.length && (sql[j] != close || sql.getOrNull(j + 1) == close)) j += if (sql[j] == close) 2 else 1
                        append('\u0001').append(lits.size).append('\u0001')
                        lits += sql.substring(i, minOf(j + 1, sql.length))
                        i = j + 1
                    }
                    sql.startsWith("--", i) -> i = sql.indexOf('\n', i).let { if (it < 0) sql.length else it }
                    sql.startsWith("/*", i) -> {
                        append(' ')
                        i = sql.indexOf("*/", i + 2).let { if (it < 0) sql.length else it + 2 }
                    }
                    else -> { append(c); i++ }
                }
            }
        }

        private fun unmask(s: String, lits: List<String>): String =
            Regex("\u0001(\\d+)\u0001").replace(s) { lits[it.groupValues[1].toInt()] }

        /** Starts the stand-in alone: `stubs.TdsServer [port] [user=password ...]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = TdsServer(args.getOrNull(0)?.toInt() ?: 0)
            args.drop(1).forEach { server.addLogin(it.substringBefore('='), it.substringAfter('=')) }
            println("TDS stand-in on 127.0.0.1:${server.port}")
            Thread.sleep(Long.MAX_VALUE)
        }
    }
}
