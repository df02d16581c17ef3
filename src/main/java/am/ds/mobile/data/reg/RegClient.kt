package am.ds.mobile.data.reg

import am.ds.mobile.DsApp

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Properties

/**
 * One answer of the registration service. [online] false means the service was not reached,
 * which never allows the app; [message] is the service's own text for the screen.
 */
data class RegResult(
    val allowed: Boolean,
    val online: Boolean,
    val allowUpdate: Boolean = false,
    val message: String = "",
)

/** What identifies this device to the registration service. */
object Device {
    /** The Android id; empty when the system has none. */
    @SuppressLint("HardwareIds")
    fun id(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    val name: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
}

/**
 * Asks the registration service at [am.ds.mobile.data.Prefs.serviceUrl] whether this device may
 * use the app. Protocol: `POST <serviceUrl>/reg` with a form body `register=true|false&info=…`;
 * the answer is a properties text with `allowed`, `allowUpdate` and `message`. Only that answer
 * can allow the app: anything else, the service being down included, is "not allowed".
 */
class RegClient(context: Context) {
    private val prefs = (context.applicationContext as DsApp).prefs

    suspend fun check(register: Boolean, info: String): RegResult = withContext(Dispatchers.IO) {
        val answer = try {
            post(
                "${prefs.serviceUrl.trimEnd('/')}/reg",
                "register=$register&info=${URLEncoder.encode(info, "UTF-8")}",
            )
        } catch (e: IOException) {
            return@withContext RegResult(allowed = false, online = false, message = e.message.orEmpty())
        }
        RegResult(
            allowed = answer.getProperty("allowed") == "true",
            online = true,
            allowUpdate = answer.getProperty("allowUpdate") == "true",
            message = answer.getProperty("message").orEmpty(),
        )
    }

    private fun post(url: String, form: String): Properties {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = TIMEOUT_MS
            c.readTimeout = TIMEOUT_MS
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            c.outputStream.use { it.write(form.toByteArray()) }
            if (c.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${c.responseCode}")
            return Properties().apply { c.inputStream.reader().use { load(it) } }
        } finally {
            c.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MS = 15_000
    }
}
