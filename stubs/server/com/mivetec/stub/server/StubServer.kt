// Stand-in for the app's cloud (the API behind com.mivetec.hub.network.Service, the weather API,
// the ad-config CDN and the legal pages): a small working replacement server on 127.0.0.1, written
// from this app's callers. It is not the real service. State lives in memory; seed data comes from
// stubs/server/data (cloud.json, dials/*.bin, legal/*.html).
package com.mivetec.stub.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mivetec.hub.network.ApiClient
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

object StubServer {
    private var server: HttpServer? = null
    @Volatile
    internal var cloud: Cloud = Cloud(dataDir(), "http://127.0.0.1")
        private set

    /** Every line the server logged, e.g. the verification codes it sent. */
    val log = CopyOnWriteArrayList<String>()

    /**
     * Starts the server once (later calls reuse it), loads fresh state from the data folder and
     * points the app at it through [ApiClient.BASE_URL_PROPERTY]. Returns the port.
     */
    @Synchronized
    fun start(port: Int = 0): Int {
        val s = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).also {
            it.createContext("/") { ex -> handle(ex) }
            it.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            it.start()
            server = it
        }
        val base = "http://127.0.0.1:${s.address.port}"
        cloud = Cloud(dataDir(), base)
        System.setProperty(ApiClient.BASE_URL_PROPERTY, base)
        log("started on $base")
        return s.address.port
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
    }

    /** The code last sent to [contact] and not yet used. */
    fun lastCode(contact: String): String? = cloud.codes[contact]

    /** What a payment provider's notice would do: the only way an order becomes paid. */
    fun markOrderPaid(orderNo: String): Boolean = cloud.markPaid(orderNo)

    /** Makes every issued access token expired, so the next signed-in call answers 4011. */
    fun expireTokens() = cloud.expireTokens()

    internal fun log(line: String) {
        log += line
        println("[stub-server] $line")
    }

    private fun dataDir(): File = File(System.getProperty("hub.stub.data") ?: "stubs/server/data")

    private fun handle(ex: HttpExchange) {
        val res = try {
            val uri = ex.requestURI
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val req = Req(ex.requestMethod.uppercase(), uri.path, query, ex.requestBody.readBytes(),
                ex.requestHeaders.getFirst("Content-Type").orEmpty(), ex.requestHeaders.getFirst("Authorization"))
            log("${req.method} ${uri}")
            cloud.route(req)
        } catch (e: Exception) {
            log("error: $e")
            Res.fail(500, "server error: ${e.message}")
        }
        ex.responseHeaders.add("Content-Type", res.type)
        ex.sendResponseHeaders(res.status, if (res.body.isEmpty()) -1 else res.body.size.toLong())
        if (res.body.isNotEmpty()) ex.responseBody.use { it.write(res.body) }
        ex.close()
    }
}

internal class Req(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: ByteArray,
    val contentType: String,
    authorization: String?,
) {
    val token: String? = authorization?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }
    val json: JsonObject by lazy {
        runCatching { JsonParser.parseString(String(body)).asJsonObject }.getOrNull() ?: JsonObject()
    }

    /** A body field, else a query parameter; blank counts as absent. */
    fun str(key: String): String? =
        (json.get(key)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
            ?: query[key])?.trim()?.takeIf { it.isNotEmpty() }

    fun int(key: String): Int? = str(key)?.toDoubleOrNull()?.toInt()

    /** multipart/form-data parts: name to (file name or null, bytes). */
    fun parts(): Map<String, Pair<String?, ByteArray>> {
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return emptyMap()
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            if (head.isEmpty()) return@mapNotNull null
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            name to (fileName to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }
}

internal class Res(val status: Int, val type: String, val body: ByteArray) {
    companion object {
        private val gson: Gson = GsonBuilder().serializeNulls().create()
        fun envelope(code: Int, data: Any?, msg: String) = Res(200, "application/json; charset=utf-8",
            gson.toJson(linkedMapOf("code" to code, "data" to data, "msg" to msg)).toByteArray())
        fun ok(data: Any?, msg: String = "success") = envelope(200, data, msg)
        fun fail(code: Int, msg: String) = envelope(code, null, msg)
        fun raw(type: String, body: ByteArray, status: Int = 200) = Res(status, type, body)
    }
}
