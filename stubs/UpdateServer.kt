// Stand-in for the update service the app downloads new versions from (am.ds.mobile.data.Updater).
// It serves a folder: `version.properties` there is the version descriptor (versionCode,
// versionName, file), and the package file that descriptor names sits beside it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * `GET /update` gives [folder]/version.properties; `GET /update/<name>` gives [folder]/<name>.
 * Listens on a loopback [port], 0 for any free one.
 */
class UpdateServer(private val folder: File, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/update", ::handle)
        start()
    }

    /** What a test puts into the app's Prefs.serviceUrl. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private fun handle(ex: HttpExchange) {
        ex.use {
            val path = ex.requestURI.path
            val name = if (path == "/update") "version.properties"
                       else path.removePrefix("/update/")
            val file = File(folder, name)
            // Only plain files directly in the folder are served.
            if (ex.requestMethod != "GET" || '/' in name || !file.isFile) {
                ex.sendResponseHeaders(404, -1)
                return
            }
            ex.responseHeaders.add(
                "Content-Type",
                if (name.endsWith(".properties")) "text/plain; charset=UTF-8"
                else "application/vnd.android.package-archive",
            )
            ex.sendResponseHeaders(200, file.length())
            file.inputStream().use { it.copyTo(ex.responseBody) }
        }
    }

    override fun close() = server.stop(0)
}
