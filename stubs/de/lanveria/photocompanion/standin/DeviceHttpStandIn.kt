// Stand-in for the device's own java.net.HttpURLConnection, for runs and tests under Robolectric
// only. On a device HttpURLConnection is OkHttp inside and sends PATCH (the account profile update);
// on the JVM host Robolectric leaves the JDK's connection in place, which refuses PATCH. install()
// opens the account service's addresses (its stand-in on 127.0.0.1, the one caller that sends PATCH)
// through OkHttp as the device does; every other address keeps the JDK's connection.
package de.lanveria.photocompanion.standin

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object DeviceHttpStandIn {
    private val client = OkHttpClient()

    /** Once per JVM: the URL handler factory can be set only once. */
    fun install() {
        synchronized(System.getProperties()) {
            if (System.getProperty(INSTALLED) != null) return
            // Made before the factory, so it keeps the JDK's http handler; a URL made against it
            // opens with that handler.
            val jdkHttp = URL("http://127.0.0.1/")
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "http") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection =
                        if (ACCOUNT_HOSTS.any { url.path.startsWith("/$it/") }) OkHttpUrlConnection(url, client)
                        else URL(jdkHttp, url.toString()).openConnection()
                    override fun openConnection(url: URL, proxy: Proxy): URLConnection = openConnection(url)
                    override fun getDefaultPort() = 80
                }
            }
            System.setProperty(INSTALLED, "true")
        }
    }

    private const val INSTALLED = "photocompanion.standin.devicehttp"
    private val ACCOUNT_HOSTS = listOf("api.photo-sync.example", "api.wildpfad.example")
}

private class OkHttpUrlConnection(url: URL, private val client: OkHttpClient) : HttpURLConnection(url) {
    private val requestBody = ByteArrayOutputStream()
    private var response: okhttp3.Response? = null
    private var responseBytes = ByteArray(0)

    /** Any method, as on the device. */
    override fun setRequestMethod(method: String) {
        // The JDK's connection throws ProtocolException for PATCH and other unknown methods; this
        // one takes any method.
        this.method = method
    }

    override fun getOutputStream(): OutputStream {
        doOutput = true
        if (method == "GET") method = "POST"
        return requestBody
    }

    /**
     * The whole request body is buffered and sent at once, so fixed-length or chunked streaming
     * modes have no effect here.
     */
    override fun connect() {
        execute()
    }

    private fun execute(): okhttp3.Response {
        response?.let { return it }
        val headers = Headers.Builder().apply {
            requestProperties.forEach { (name, values) -> if (name != null) values.forEach { add(name, it) } }
        }.build()
        val body = if (doOutput || method in setOf("POST", "PUT", "PATCH")) {
            requestBody.toByteArray().toRequestBody(headers["Content-Type"]?.toMediaTypeOrNull())
        } else {
            null
        }
        val call = client.newBuilder()
            .connectTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(readTimeout.toLong(), TimeUnit.MILLISECONDS)
            .build()
            .newCall(Request.Builder().url(url).headers(headers).method(method, body).build())
        connected = true
        return call.execute().also { executed ->
            responseBytes = executed.body?.use { it.bytes() } ?: ByteArray(0)
            response = executed
        }
    }

    override fun getResponseCode(): Int = execute().code

    override fun getResponseMessage(): String = execute().message

    override fun getInputStream(): InputStream {
        val executed = execute()
        if (executed.code == HTTP_NOT_FOUND || executed.code == HTTP_GONE) throw FileNotFoundException(url.toString())
        if (executed.code >= 400) throw IOException("Server returned HTTP response code: ${executed.code} for URL: $url")
        return ByteArrayInputStream(responseBytes)
    }

    override fun getErrorStream(): InputStream? = response?.takeIf { it.code >= 400 }?.let { ByteArrayInputStream(responseBytes) }

    override fun getHeaderField(name: String?): String? = name?.let { runCatching { execute().header(it) }.getOrNull() }

    override fun getHeaderFields(): Map<String, List<String>> = runCatching { execute().headers.toMultimap() }.getOrDefault(emptyMap())

    override fun getHeaderFieldKey(n: Int): String? = runCatching { execute().headers.name(n) }.getOrNull()

    override fun getHeaderField(n: Int): String? = runCatching { execute().headers.value(n) }.getOrNull()

    /**
     * The JDK's connection closes its socket here, but this one does nothing; execute has already
     * read the whole body.
     */
    override fun disconnect() = Unit

    override fun usingProxy() = false
}
