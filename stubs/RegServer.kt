// Stand-in for the registration (licence) service that the app asks at start whether this device
// may use it (am.ds.mobile.data.reg.RegClient). Being a licence server's stand-in, it ALWAYS
// refuses, whatever it is sent; it records each request so a test can read what was asked.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.StringWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Serves `POST /reg` (form body `register=true|false&info=…`) on a loopback [port], 0 for any
 * free one; answers a properties text with `allowed=false`, `allowUpdate=false` and a `message`.
 */
class RegServer(port: Int = 0) : AutoCloseable {
    /** One request as the app sent it. */
    data class Request(val info: String, val register: Boolean)

    val requests: MutableList<Request> = CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/reg", ::handle)
        start()
    }

    /** What a test puts into the app's Prefs.serviceUrl. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private fun handle(ex: HttpExchange) {
        ex.use {
            if (ex.requestMethod != "POST") {
                ex.sendResponseHeaders(405, -1)
                return
            }
            val form = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                .split('&')
                .filter { it.isNotEmpty() }
                .associate {
                    val (k, v) = (it.split('=', limit = 2) + "").take(2)
                    URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
                }
            val register = form["register"] == "true"
            requests += Request(form["info"].orEmpty(), register)

            val answer = Properties().apply {
                setProperty("allowed", "false")
                setProperty("allowUpdate", "false")
                setProperty(
                    "message",
                    if (register) "Registration request received; the device is not approved"
                    else "The device is not registered",
                )
            }
            val body = StringWriter().also { answer.store(it, null) }.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "text/plain; charset=UTF-8")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
        }
    }

    override fun close() = server.stop(0)
}
