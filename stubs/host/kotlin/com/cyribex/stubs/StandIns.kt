// Test harness for the host-side stand-ins: one TLS server on 127.0.0.1:443 that answers for the
// app's fixed hosts (the test JVM's hosts file maps them here, its trust store holds the
// certificate), the keystore stand-in, and PATCH allowed on the JVM's HttpURLConnection.
package com.cyribex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * start() gives every stand-in fresh state: it stops a server left by an earlier start (also one
 * started from another Robolectric sandbox in this JVM), installs the keystore stand-in and
 * serves v5.icash.bg (iCash), extra.i-cash.bg (templates) and print.niimbot.com (paper catalogue).
 * The credentials the iCash stand-in accepts are in icash.credentials.
 */
object StandIns {
    const val ICASH_BASE_URL = "https://v5.icash.bg"
    const val TEMPLATE_API_BASE_URL = "https://extra.i-cash.bg"

    lateinit var icash: IcashServerStandIn
        private set
    lateinit var templates: TemplateServerStandIn
        private set
    lateinit var paper: PaperCatalogStandIn
        private set

    // The running server is kept in the system properties, which every sandbox's copy of this
    // class shares.
    private const val SERVER_PROPERTY = "com.cyribex.stubs.server"

    fun start() {
        stop()
        AndroidKeyStoreStandIn.install()
        allowPatch()
        icash = IcashServerStandIn(readJson("/icash-stand-in.json"))
        templates = TemplateServerStandIn(icash.credentials)
        paper = PaperCatalogStandIn(readJson("/paper-catalog.json"))
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tlsContext())
        server.createContext("/") { exchange ->
            try {
                val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
                val body = exchange.requestBody.readBytes().toString(StandardCharsets.UTF_8)
                val (status, json) = when (host) {
                    "v5.icash.bg" -> 200 to icash.handle(exchange.requestURI.path, parseForm(body))
                    "extra.i-cash.bg" -> templates.handle(
                        exchange.requestMethod, exchange.requestURI, exchange.requestHeaders.getFirst("Authorization"), body,
                    )
                    "print.niimbot.com" -> paper.handle(exchange.requestURI.path, exchange.requestHeaders.getFirst("Content-Type"), body)
                    else -> 404 to JSONObject().put("message", "Unknown host $host")
                }
                respond(exchange, status, json)
            } catch (e: Exception) {
                respond(exchange, 500, JSONObject().put("message", e.toString()))
            } finally {
                exchange.close()
            }
        }
        server.start()
        System.getProperties()[SERVER_PROPERTY] = server
    }

    fun stop() {
        (System.getProperties().remove(SERVER_PROPERTY) as? HttpServer)?.stop(0)
    }

    internal fun parseForm(body: String): Map<String, String> = body.split('&').filter { it.isNotEmpty() }.associate {
        fun decode(text: String) = URLDecoder.decode(text, StandardCharsets.UTF_8)
        decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
    }

    private fun respond(exchange: HttpExchange, status: Int, json: JSONObject?) {
        val bytes = json?.toString()?.toByteArray(StandardCharsets.UTF_8) ?: ByteArray(0)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun readJson(resource: String): JSONObject =
        JSONObject(StandIns::class.java.getResourceAsStream(resource)!!.readBytes().toString(StandardCharsets.UTF_8))

    // Under Robolectric the clients use Conscrypt, which it puts first among the providers; the
    // JDK's own TLS then fails to start (its EC groups ask Conscrypt for curves it lacks), so the
    // server takes Conscrypt too when it is there.
    private fun tlsContext(): SSLContext {
        val keyStore = KeyStore.getInstance("PKCS12")
        StandIns::class.java.getResourceAsStream("/stand-ins-tls.p12")!!.use { keyStore.load(it, TLS_PASSWORD) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, TLS_PASSWORD) }
        val context = Security.getProvider("Conscrypt")?.let { SSLContext.getInstance("TLS", it) } ?: SSLContext.getInstance("TLS")
        return context.apply { init(keyManagers.keyManagers, null, null) }
    }

    private val TLS_PASSWORD = "stand-ins".toCharArray()

    /**
     * Android's HttpURLConnection sends PATCH; the JVM's refuses any method missing from its
     * private static list, so the list gets PATCH added.
     */
    private fun allowPatch() {
        HttpURLConnection.getFollowRedirects() // initialises the class, and so the list
        val field = HttpURLConnection::class.java.getDeclaredField("methods")
        val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = unsafeField.get(null) as sun.misc.Unsafe
        @Suppress("DEPRECATION")
        val base = unsafe.staticFieldBase(field)
        @Suppress("DEPRECATION")
        val offset = unsafe.staticFieldOffset(field)
        val methods = unsafe.getObject(base, offset) as Array<*>
        if ("PATCH" !in methods) unsafe.putObject(base, offset, arrayOf(*methods, "PATCH"))
    }
}
