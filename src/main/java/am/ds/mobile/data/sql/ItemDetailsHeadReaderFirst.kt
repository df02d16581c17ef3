package am.ds.mobile.data.sql

import java.sql.ResultSet

/**
 * Maps the current row through the repository's readItemDetailsHead extension.
 */
internal class ItemDetailsHeadReaderFirst (val repository: SqlRepository) : (ResultSet) -> ItemDetailsHead {
    override fun invoke(p1: ResultSet): ItemDetailsHead =
        repository.readItemDetailsHead(p1.columns(), p1)
}
