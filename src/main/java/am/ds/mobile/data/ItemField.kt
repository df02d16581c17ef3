/*
 * Keys for ItemDetails.fields, where each constant is paired with its string value.
 */
package am.ds.mobile.data

/** Поля просмотра элемента. */
enum class ItemField {
    AtgCode, Producer, GroupCode, OtherCodes, Group, Subgroup, Unit,
    InPack, InBox, PriceRet, Description
}
