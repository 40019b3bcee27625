package dev.selreto.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import dev.selreto.stubs.StandInServer
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Espera (hasta [ms]) a que se cumpla [cond]; falla si no llega. */
fun esperarHasta(ms: Long = 10_000, cond: () -> Boolean) {
    val limite = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < limite) { "no se cumplió a tiempo" }
        Thread.sleep(20)
    }
}

/** `POST {base}/ntfy/{topic}` con [body], como lo publicaría el server. */
fun publicar(server: StandInServer, topic: String, body: String) {
    val conn = URL("${server.base}/ntfy/$topic").openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.outputStream.use { it.write(body.toByteArray()) }
    check(conn.responseCode == 200)
    conn.disconnect()
}

/** Endpoint de push que la app tiene guardado. */
fun endpoint(context: Context): String? =
    context.getSharedPreferences("nv_push", Context.MODE_PRIVATE).getString("endpoint", null)

/** Push embebido contra el stand-in de backend + ntfy. */
@RunWith(RobolectricTestRunner::class)
class EmbeddedPushServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val servers = mutableListOf<StandInServer>()
    private var service: ServiceController<EmbeddedPushService>? = null

    @After
    fun apagar() {
        // Primero el server: corta el stream. El disconnect() del HttpURLConnection del JDK (no el de
        // Android) esperaría a que el hilo lector recibiese algo.
        servers.forEach { it.close() }
        service?.destroy()
    }

    /** Arranca el servicio como lo pide la app: con el intent de [EmbeddedPushService.start]. */
    private fun arrancar(server: StandInServer): EmbeddedPushService {
        EmbeddedPushService.start(app, server.base)
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(EmbeddedPushService::class.java, intent).create()
            .startCommand(0, 1).also { service = it }.get()
    }

    private fun esperarNotificacion(title: String) = esperarHasta {
        nm.activeNotifications.any { it.notification.extras.getString(Notification.EXTRA_TITLE) == title }
    }

    @Test
    fun registraElEndpointYCadaPushEsUnaNotificacion() {
        val server = StandInServer().also { servers += it }
        arrancar(server)
        esperarHasta { endpoint(app) != null }
        val topic = EmbeddedPushPrefs.topic(app)!!
        assertEquals("${server.base}/ntfy/$topic", endpoint(app))

        esperarHasta { server.subscriberCount(topic) == 1 }
        publicar(server, topic, """{"title":"Hola","body":"desde ntfy"}""")
        esperarNotificacion("Hola")
    }

    @Test
    fun reconectaTrasUnaCaidaDelStream() {
        val server = StandInServer().also { servers += it }
        arrancar(server)
        esperarHasta { EmbeddedPushPrefs.topic(app) != null }
        val topic = EmbeddedPushPrefs.topic(app)!!
        esperarHasta { server.subscriberCount(topic) == 1 }

        // Se cae el server y vuelve en el mismo puerto: el servicio se resuscribe solo.
        server.close()
        val otro = StandInServer(URI(server.base).port).also { servers += it }
        esperarHasta { otro.subscriberCount(topic) == 1 }
        publicar(otro, topic, """{"title":"De vuelta"}""")
        esperarNotificacion("De vuelta")
    }

    @Test
    fun ntfyDesactivadoDetieneElServicio() {
        val server = StandInServer(ntfyOn = false).also { servers += it }
        val svc = arrancar(server)
        esperarHasta { shadowOf(svc).isStoppedBySelf }
        val prefs = app.getSharedPreferences("nv_embedded_push", Context.MODE_PRIVATE)
        assertFalse(prefs.getBoolean("active", true))
        assertEquals(null, endpoint(app))
    }
}
