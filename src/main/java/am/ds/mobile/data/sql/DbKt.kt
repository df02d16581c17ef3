@file:JvmName("DbKt")

package am.ds.mobile.data.sql

import java.math.BigDecimal
import java.sql.Connection
import java.sql.Date
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types
import java.time.LocalDate

fun PreparedStatement.bind(args: List<Any?>) {
    args.forEachIndexed { i, a ->
        val p = i + 1
        when (a) {
            // Nulls are bound as VARCHAR whatever the column type.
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
        var has = st.execute()
        while (true) {
            if (has) {
                // Only the first result set is read. Returning inside use closes it and the
                // statement, which drops any later results.
                st.resultSet.use { rs -> return if (rs.next()) map(rs) else null }
            } else if (st.updateCount == -1) break
            has = st.moreResults
        }
        null
    }

/**
 * For example, marks(3) gives "?,?,?".
 */
fun marks(n: Int): String = List(n) { "?" }.joinToString(",")

fun ResultSet.columns(): Set<String> =
    (1..metaData.columnCount).map { metaData.getColumnLabel(it).lowercase() }.toSet()

/** SQL BIT flag; null when the column is absent or NULL. */
fun ResultSet.flag(cols: Set<String>, name: String): Boolean? {
    // cols must hold lowercased labels, as columns() returns them, so the name is matched without
    // regard to case.
    if (name.lowercase() !in cols) return null
    // getBoolean gives false for NULL, so wasNull is needed to tell the two apart.
    val v = getBoolean(name)
    return if (wasNull()) null else v
}
