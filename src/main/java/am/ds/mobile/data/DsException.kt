package am.ds.mobile.data

/** Error with a kind; the message defaults to the kind's name. */
class DsException(val kind: Kind, detail: String? = null) : Exception(detail ?: kind.name) {
    /**
     * Renaming a constant also changes the default message text.
     */
    enum class Kind {
        NoConnection, WrongLogin, UnknownUser, Disabled, NoLocations,
        NoRights, Negative, Closed, Other,
    }
}
