package am.ds.mobile.data

import java.io.File

/** Where the self-update stands, as the update section, dialog and offer show it. */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data object NotAllowed : UpdateState
    data class Failed(val message: String) : UpdateState
    /** [total] is -1 when the server does not say the size. */
    data class Downloading(val received: Long, val total: Long) : UpdateState
    /** A newer package, downloaded to [file] and ready to install. */
    data class Available(val versionName: String, val file: File) : UpdateState
}
