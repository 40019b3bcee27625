// Stand-in del backend de la app y de un servidor ntfy, que aquí no se pueden tener: un servidor HTTP
// del JDK en loopback con lo que la app llama (config de push y rechazo de llamadas) y un pub/sub
// ntfy mínimo (publicar en un topic, stream NDJSON `/{topic}/json`). Para los tests y el arranque.
package dev.selreto.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Servidor en `127.0.0.1:[port]` (0 = cualquiera libre). Con [ntfyOn] en `false` la config
 * responde `unified_push_ntfy_base` vacío (push embebido desactivado).
 */
class StandInServer(port: Int = 0, private val ntfyOn: Boolean = true) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Colas de los streams abiertos, por topic. */
    private val subscribers = ConcurrentHashMap<String, CopyOnWriteArrayList<LinkedBlockingQueue<String>>>()

    /** Ids de llamada rechazados, en orden de llegada. */
    val declined = CopyOnWriteArrayList<String>()

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-http").apply { isDaemon = true } }
        server.createContext("/api/v1/push/config") { ex ->
            val ntfyBase = if (ntfyOn) "$base/ntfy" else ""
            respond(ex, 200, JSONObject().put("unified_push_ntfy_base", ntfyBase).toString())
        }
        server.createContext("/api/v1/calls/") { ex ->
            val parts = ex.requestURI.path.removePrefix("/api/v1/calls/").split("/")
            if (ex.requestMethod == "POST" && parts.size == 2 && parts[1] == "decline") {
                declined.add(parts[0])
                println("stand-in: llamada rechazada ${parts[0]}")
                respond(ex, 200, "{}")
            } else respond(ex, 404, "{}")
        }
        server.createContext("/ntfy/") { ex ->
            val parts = ex.requestURI.path.removePrefix("/ntfy/").split("/")
            when {
                ex.requestMethod == "GET" && parts.size == 2 && parts[1] == "json" -> stream(ex, parts[0])
                ex.requestMethod in setOf("POST", "PUT") && parts.size == 1 && parts[0].isNotEmpty() ->
                    respond(ex, 200, publish(parts[0], ex.requestBody.readBytes().toString(Charsets.UTF_8)))
                else -> respond(ex, 404, "{}")
            }
        }
        server.start()
    }

    /** Cuántos streams hay abiertos para [topic]. */
    fun subscriberCount(topic: String): Int = subscribers[topic]?.size ?: 0

    private fun event(topic: String, event: String): JSONObject = JSONObject()
        .put("id", UUID.randomUUID().toString().take(12))
        .put("time", System.currentTimeMillis() / 1000)
        .put("event", event)
        .put("topic", topic)

    /** Entrega el mensaje a los streams abiertos de ese topic y devuelve el evento. */
    private fun publish(topic: String, message: String): String {
        val line = event(topic, "message").put("message", message).toString()
        subscribers[topic]?.forEach { it.put(line) }
        return line
    }

    /** Stream NDJSON: `open`, luego cada mensaje y un `keepalive` cada 30 s, hasta que se corta. */
    private fun stream(ex: HttpExchange, topic: String) {
        val queue = LinkedBlockingQueue<String>()
        val list = subscribers.computeIfAbsent(topic) { CopyOnWriteArrayList() }
        list.add(queue)
        println("stand-in: suscripción al topic $topic")
        try {
            ex.responseHeaders.add("Content-Type", "application/x-ndjson")
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { out ->
                var line: String? = event(topic, "open").toString()
                while (line !== CLOSED) {
                    out.write("$line\n".toByteArray(Charsets.UTF_8))
                    out.flush()
                    line = queue.poll(30, TimeUnit.SECONDS) ?: event(topic, "keepalive").toString()
                }
            }
        } catch (e: java.io.IOException) {
            // el cliente cerró el stream
        } finally {
            list.remove(queue)
            ex.close()
        }
    }

    private fun respond(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Corta los streams abiertos y apaga el servidor. */
    override fun close() {
        subscribers.values.forEach { list -> list.forEach { it.put(CLOSED) } }
        server.stop(0)
        (server.executor as java.util.concurrent.ExecutorService).shutdown()
    }

    private companion object {
        const val CLOSED = "\u0000cerrado"
    }
}
