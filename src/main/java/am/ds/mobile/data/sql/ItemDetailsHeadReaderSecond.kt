/*
 * Builds an ItemDetailsHead from each row by passing rs.columns() and the row to
 * readItemDetailsHead.
 */
package am.ds.mobile.data.sql

import java.sql.ResultSet

internal class ItemDetailsHeadReaderSecond (val repository: SqlRepository) : (ResultSet) -> ItemDetailsHead {
    override fun invoke(rs: ResultSet): ItemDetailsHead =
        repository.readItemDetailsHead(rs.columns(), rs)
}
