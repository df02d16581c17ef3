/*
 * Maps each ResultSet row to an InDoc through SqlRepository.inDoc.
 */
package am.ds.mobile.data.sql

import am.ds.mobile.data.InDoc
import java.sql.ResultSet

internal class InDocsReader (val repository: SqlRepository) : (ResultSet) -> InDoc {
    override fun invoke(rs: ResultSet): InDoc =
        repository.inDoc(rs)
}
