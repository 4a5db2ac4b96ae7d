/*
 * Stand-in for the maker's configuration service (configuration.example) and geolocation service
 * (geolocation.example), which can't be had. It is an in-process HTTPS tunnel proxy built on
 * okhttp's MockWebServer: the SDK keeps its https URLs, and while the stand-in runs, JVM settings
 * (https.proxyHost/https.proxyPort, and a PKCS12 trust store holding the stand-in's certificate
 * for the SDK's hosts) route them here. HTTP/1.1 only.
 * - configuration: HEAD and GET /<placement id>/ats_on_device_selmemex.json answer with a
 *   Last-Modified header; GET serves the placement's configuration, by default
 *   stubs/test/placement-configuration.json (an unapproved placement). Any other path is a 404.
 * - geolocation: GET / answers the country and region in [country] and [region].
 * A test may answer for the SDK's other hosts itself through [otherServices].
 */
package com.selmemex.ats.standin

import java.io.Closeable
import java.io.File
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class ServicesStandIn(
    @Volatile var country: String,
    @Volatile var region: String,
    private val configuration: String = File("stubs/test/placement-configuration.json").readText(),
    private val lastModified: String = "Wed, 01 Jul 2026 10:00:00 GMT"
) : Closeable {
    /** Each request as "METHOD host/path". */
    val requests = CopyOnWriteArrayList<String>()
    /** A test's own answers for the hosts the stand-in does not serve. */
    @Volatile var otherServices: ((RecordedRequest) -> MockResponse)? = null
    private val server = MockWebServer()
    private val savedProperties = HashMap<String, String?>()

    fun start(): ServicesStandIn {
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        server.dispatcher = object : Dispatcher() {
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start()
        mapOf(
            "https.proxyHost" to server.hostName,
            "https.proxyPort" to server.port.toString(),
            "javax.net.ssl.trustStore" to trustStore.path,
            "javax.net.ssl.trustStorePassword" to PASSWORD,
            "javax.net.ssl.trustStoreType" to "PKCS12"
        ).forEach { (key, value) -> savedProperties[key] = System.setProperty(key, value) }
        return this
    }

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return MockResponse()
        val host = request.getHeader("Host")?.substringBefore(':')
        requests += "${request.method} $host${request.path}"
        return when {
            host == "geolocation.example" && request.path == "/" ->
                MockResponse().setBody("""{"country": "$country", "region": "$region"}""")
            host == "configuration.example" && request.path == "/$PLACEMENT_ID/ats_on_device_selmemex.json" ->
                MockResponse().setHeader("Last-Modified", lastModified).apply {
                    if (request.method != "HEAD") setBody(configuration)
                }
            host == "configuration.example" || host == "geolocation.example" -> MockResponse().setResponseCode(404)
            else -> otherServices?.invoke(request) ?: MockResponse().setResponseCode(404)
        }
    }

    override fun close() {
        savedProperties.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        server.shutdown()
    }

    companion object {
        const val PLACEMENT_ID = "placement-1"
        private const val PASSWORD = "stand-in"
        private val certificate = HeldCertificate.Builder().apply {
            listOf("configuration.example", "geolocation.example", "envelopes.example", "filters.example", "api.filters.example")
                .forEach { addSubjectAlternativeName(it) }
        }.build()
        private val trustStore: File by lazy {
            File.createTempFile("stand-in", ".p12").apply {
                deleteOnExit()
                val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }
                keyStore.setCertificateEntry("stand-in", certificate.certificate)
                outputStream().use { keyStore.store(it, PASSWORD.toCharArray()) }
            }
        }
    }
}
