// Stand-in for the licence (activation) server: a small HTTP server on localhost, on a free port,
// that refuses every activation with HTTP 403 and a short JSON message. Point the SDK at it with
// System.setProperty(ActivationClient.URL_PROPERTY ("syremex.activation.url"), server.url).
package co.quavinia.licenceserver

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class LicenceServer : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)

    /** The bodies of the requests received, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    val url: String = "http://localhost:${server.address.port}$PATH"

    init {
        server.createContext(PATH) { exchange ->
            requests.add(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val body = REFUSAL.toByteArray()
            exchange.sendResponseHeaders(403, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        const val PATH = "/prod/activations"
        const val REFUSAL = """{"message":"Activation refused: licence not valid"}"""
    }
}
