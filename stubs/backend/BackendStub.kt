// Stand-in for the app's PHP backend, for tests and local runs: the HTTP server. It serves
// /backend/<name>.php on 127.0.0.1, merges query-string and form-body parameters, and answers
// HTTP 200 with JSON for known endpoints, 404 for unknown ones.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackendStub private constructor(
    val state: BackendState,
    private val server: HttpServer,
    private val pool: ExecutorService,
) {
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/backend/"

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    companion object {
        /** Loads [seedFile] and serves it on 127.0.0.1:[port] (0 = a free port). */
        fun start(seedFile: File, port: Int = 0): BackendStub {
            // Without TCP_NODELAY the JDK server's separately flushed headers and body meet the
            // client's delayed ACK, costing ~40 ms per request; read once, when the first server starts.
            if (System.getProperty("sun.net.httpserver.nodelay") == null) System.setProperty("sun.net.httpserver.nodelay", "true")
            val state = BackendState.fromSeed(seedFile)
            val api = Api(state)
            val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
            server.createContext("/") { ex -> try { serve(api, ex) } finally { ex.close() } }
            server.executor = pool
            server.start()
            return BackendStub(state, server, pool)
        }

        private fun serve(api: Api, ex: HttpExchange) {
            val name = Regex("^/backend/([A-Za-z0-9_]+)\\.php$").find(ex.requestURI.path)?.groupValues?.get(1)
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val (code, reply) = try {
                val params = parse(ex.requestURI.rawQuery) + parse(body)
                val r = name?.let { api.handle(it, params) }
                if (r == null) 404 to JSONObject().put("status", "error").put("message", "Not found")
                else 200 to r
            } catch (e: IllegalArgumentException) { // malformed %-encoding
                200 to JSONObject().put("status", "error").put("message", "Malformed parameters")
            } catch (e: Exception) {
                e.printStackTrace()
                500 to JSONObject().put("status", "error").put("message", e.toString())
            }
            val bytes = reply.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }

        /** Parses "a=1&b=x%20y" (UTF-8); a later duplicate name wins. */
        private fun parse(s: String?): Map<String, String> =
            if (s.isNullOrEmpty()) emptyMap()
            else s.split('&').filter { it.isNotEmpty() }.associate {
                val k = it.substringBefore('='); val v = it.substringAfter('=', "")
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
    }
}
