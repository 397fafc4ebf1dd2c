// Stand-in for the app's outside services, for runs and tests only (not a copy of any real
// service): one in-process HTTP server (JDK com.sun.net.httpserver) on a free loopback port.
// start() points the app's one outside-address setting at it, so a request the app makes for
// https://host/path arrives here as /host/path and goes to the stand-in of that host. start() also
// installs the two device pieces Robolectric lacks that these calls need (DeviceHttpStandIn,
// DeviceKeyStoreStandIn).
package de.lanveria.photocompanion.standin

import com.sun.net.httpserver.HttpServer
import de.lanveria.photocompanion.OUTSIDE_ADDRESS_SETTING
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class StandInRequest(
    val method: String,
    /** The path below the host, e.g. "/api/profile". */
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
)

class StandInResponse(val status: Int, val contentType: String, val body: ByteArray) {
    companion object {
        fun json(status: Int, json: String) = StandInResponse(status, "application/json; charset=utf-8", json.toByteArray())
    }
}

/** One outside host's stand-in. */
fun interface StandInHost {
    fun handle(request: StandInRequest): StandInResponse
}

object StandInServer {
    private val accountStandIn = AccountStandIn()

    /** The stand-in of each outside host the app names. */
    val hosts: MutableMap<String, StandInHost> = mutableMapOf(
        "www.companion-vendor.example" to UpdateStandIn,
        "api.photo-sync.example" to accountStandIn,
        "api.wildpfad.example" to accountStandIn.avatars,
        "nominatim.openstreetmap.org" to PlaceSearchStandIn,
        "images-api.nasa.gov" to ImageSearchStandIn.search,
        "images-assets.nasa.gov" to ImageSearchStandIn.assets,
    )

    private var server: HttpServer? = null

    /** Starts the server (once) and returns its address, e.g. "http://127.0.0.1:41234". */
    @Synchronized
    fun start(): String {
        DeviceHttpStandIn.install()
        DeviceKeyStoreStandIn.install()
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { created ->
            created.createContext("/") { exchange ->
                val host = exchange.requestURI.rawPath.removePrefix("/").substringBefore('/')
                val request = StandInRequest(
                    method = exchange.requestMethod,
                    path = exchange.requestURI.rawPath.removePrefix("/$host").ifEmpty { "/" },
                    query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                    },
                    headers = exchange.requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.firstOrNull().orEmpty() },
                    body = exchange.requestBody.use { it.readBytes() },
                )
                val response = runCatching { hosts[host]?.handle(request) ?: StandInResponse.json(404, """{"error":"unknown host $host"}""") }
                    .getOrElse { StandInResponse.json(500, """{"error":"stand-in failed"}""") }
                exchange.responseHeaders.add("Content-Type", response.contentType)
                exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
                if (response.body.isNotEmpty()) exchange.responseBody.use { it.write(response.body) }
                exchange.close()
            }
            created.start()
            server = created
        }
        val address = "http://127.0.0.1:${running.address.port}"
        System.setProperty(OUTSIDE_ADDRESS_SETTING, address)
        return address
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty(OUTSIDE_ADDRESS_SETTING)
    }
}
