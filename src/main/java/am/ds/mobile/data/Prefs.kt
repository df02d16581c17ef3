package am.ds.mobile.data

import android.content.Context
import androidx.core.content.edit

/** The app's settings, kept in SharedPreferences. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("ds_mobile", Context.MODE_PRIVATE)

    /** How to reach the shop database; an unset port reads as 0 (the driver's default). */
    var db: DbConfig
        get() = DbConfig(
            host = sp.getString("db_host", "").orEmpty(),
            port = sp.getInt("db_port", 0),
            database = sp.getString("db_name", "").orEmpty(),
            ssl = sp.getBoolean("db_ssl", false),
        )
        set(v) = sp.edit {
            putString("db_host", v.host)
            putInt("db_port", v.port)
            putString("db_name", v.database)
            putBoolean("db_ssl", v.ssl)
        }

    /** Host and database are the two values a connection cannot do without. */
    fun isConfigured(): Boolean = db.let { it.host.isNotBlank() && it.database.isNotBlank() }

    var lastUser: String
        get() = sp.getString("last_user", "").orEmpty()
        set(v) = sp.edit { putString("last_user", v) }

    /** Only one password is kept: the one saved for [user]. */
    fun savedPassword(user: String): String? =
        if (user.isNotEmpty() && sp.getString("pwd_user", null) == user) sp.getString("pwd", null) else null

    fun savePassword(user: String, password: String) =
        sp.edit { putString("pwd_user", user); putString("pwd", password) }

    fun clearPassword() = sp.edit { remove("pwd_user"); remove("pwd") }

    var lastLocationId: Int?
        get() = if (sp.contains("last_location")) sp.getInt("last_location", 0) else null
        set(v) = sp.edit { if (v == null) remove("last_location") else putInt("last_location", v) }

    /** Broadcast action and extra of the scanner app. */
    var scanAction: String
        get() = sp.getString("scan_action", "").orEmpty()
        set(v) = sp.edit { putString("scan_action", v) }
    var scanExtra: String
        get() = sp.getString("scan_extra", "").orEmpty()
        set(v) = sp.edit { putString("scan_extra", v) }

    /** Base address of the registration and update service. */
    var serviceUrl: String
        get() = sp.getString("service_url", null) ?: DEFAULT_SERVICE_URL
        set(v) = sp.edit { putString("service_url", v) }

    companion object {
        const val DEFAULT_SERVICE_URL = "http://ds-service.local:8080"
    }
}
