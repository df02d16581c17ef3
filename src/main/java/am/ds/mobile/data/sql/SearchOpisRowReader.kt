/*
 * Maps each ResultSet row to an OpisRow through SqlRepository.opisRow.
 */
package am.ds.mobile.data.sql

import am.ds.mobile.data.OpisRow
import java.sql.ResultSet

internal class SearchOpisRowReader (private val repository: SqlRepository) : (ResultSet) -> OpisRow {
    override fun invoke(rs: ResultSet): OpisRow =
        repository.opisRow(rs)
}
