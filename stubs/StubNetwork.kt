package ro.galsarex.platform.dev.stubs

import ro.galsarex.platform.dev.BuildConfig
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Stand-in for the device's network and HTTP stack. https URLs on BuildConfig.API_BASE_URL's host
 * go to the server stand-in on 127.0.0.1; like Android's HttpURLConnection, and unlike the JVM's,
 * the connection lets PATCH through. Main code is unchanged: it still opens URL.openConnection().
 */
object StubNetwork {
    /**
     * Built by HttpClient.newHttpClient(), so redirects are never followed and a 302 reaches the
     * caller, whereas HttpURLConnection follows redirects by default.
     */
    private val http: HttpClient = HttpClient.newHttpClient()

    /** Points the API host at 127.0.0.1:[port]; the JVM-wide factory is set once. */
    fun install(port: Int) {
        System.setProperty("stub.api.port", port.toString())
        if (System.getProperty("stub.api.factory") != null) return
        URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler() else null }
        System.setProperty("stub.api.factory", "set")
    }

    private class Handler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            if (url.host != URL(BuildConfig.API_BASE_URL).host) throw IOException("No network here for ${url.host}")
            return Connection(url, URI("http://127.0.0.1:${System.getProperty("stub.api.port")}${url.file}"))
        }
    }

    private class Connection(url: URL, private val target: URI) : HttpURLConnection(url) {
        private val output = ByteArrayOutputStream()
        private var response: HttpResponse<ByteArray>? = null

        override fun setRequestMethod(method: String) { this.method = method }
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
        override fun getOutputStream(): OutputStream = output

        private fun send(): HttpResponse<ByteArray> = response ?: HttpRequest.newBuilder(target)
            .timeout(Duration.ofMillis(readTimeout.takeIf { it > 0 }?.toLong() ?: 60_000))
            .apply { requestProperties.forEach { (name, values) -> values.forEach { header(name, it) } } }
            .method(method, if (doOutput) HttpRequest.BodyPublishers.ofByteArray(output.toByteArray()) else HttpRequest.BodyPublishers.noBody())
            .build().let { http.send(it, HttpResponse.BodyHandlers.ofByteArray()) }.also { response = it }

        override fun getResponseCode() = send().statusCode()
        override fun getHeaderField(name: String): String? = send().headers().firstValue(name).orElse(null)
        /**
         * Any status of 400 or more throws a plain IOException, whereas the JDK connection throws
         * FileNotFoundException for 404 and 410.
         */
        override fun getInputStream(): InputStream =
            send().takeIf { it.statusCode() < 400 }?.let { ByteArrayInputStream(it.body()) } ?: throw IOException("HTTP $responseCode")
        override fun getErrorStream(): InputStream? = response?.takeIf { it.statusCode() >= 400 }?.let { ByteArrayInputStream(it.body()) }
    }
}
