package dev.selreto.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import dev.selreto.stubs.StandInServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Vistas de la pantalla de llamada, en orden. */
private fun vistasDe(activity: Activity): List<View> {
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    return (0 until root.childCount).map { root.getChildAt(it) }
}

/** Textos de la pantalla de llamada, en orden. */
fun textosDe(activity: Activity): List<String> =
    vistasDe(activity).filterIsInstance<TextView>().map { it.text.toString() }

/** Pantalla de llamada entrante y rechazo en el server. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun pantalla(vararg extras: Pair<String, Any>): Activity {
        val intent = Intent(app, IncomingCallActivity::class.java)
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        return Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup().get()
    }

    private fun boton(activity: Activity, texto: String): Button =
        vistasDe(activity).filterIsInstance<Button>().single { it.text == texto }

    @Test
    fun aceptarAbreLaAppConElEnlaceYElPerfil() {
        val activity = pantalla(
            IncomingCallActivity.EXTRA_CALLER to "Alicia",
            IncomingCallActivity.EXTRA_APP_LINK to "https://x/call/alice/",
            IncomingCallActivity.EXTRA_ACCEPT_LABEL to "Coger",
            IncomingCallActivity.EXTRA_DECLINE_LABEL to "Colgar",
        )
        assertEquals(listOf("Alicia", app.getString(R.string.call_incoming_subtitle), "Coger", "Colgar"), textosDe(activity))

        boton(activity, "Coger").performClick()
        val launch = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals("https://x/call/alice/", launch.getStringExtra("nv_deep_link"))
        assertEquals("alice", launch.getStringExtra(IncomingCallActivity.EXTRA_AUTO_ACCEPT_PEER))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sinExtrasUsaLosTextosDeRespaldo() {
        assertEquals(
            listOf(R.string.call_incoming_unknown, R.string.call_incoming_subtitle,
                R.string.call_accept_fallback, R.string.call_decline_fallback).map { app.getString(it) },
            textosDe(pantalla()),
        )
    }

    @Test
    fun rechazarYAutoRechazoLleganAlServer() {
        StandInServer().use { server ->
            EmbeddedPushPrefs.saveApiBase(app, server.base)
            val activity = pantalla(IncomingCallActivity.EXTRA_CALL_ID to "c7")
            boton(activity, app.getString(R.string.call_decline_fallback)).performClick()
            assertTrue(activity.isFinishing)
            esperarHasta { "c7" in server.declined }

            val auto = pantalla(
                IncomingCallActivity.EXTRA_CALL_ID to "c8",
                IncomingCallActivity.EXTRA_AUTO_DECLINE to true,
            )
            assertTrue(auto.isFinishing)
            esperarHasta { "c8" in server.declined }
        }
    }

    @Test
    fun sinRespuestaEn90sSeCierraYQuitaLaNotificacion() {
        PushNotifier.show(app, """{"type":"call","call_id":"c9"}""".toByteArray())
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val activity = pantalla(IncomingCallActivity.EXTRA_CALL_ID to "c9")

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89))
        assertFalse(activity.isFinishing)
        assertEquals(listOf(51729), nm.activeNotifications.map { it.id })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.isFinishing)
        assertTrue(nm.activeNotifications.isEmpty())
    }
}
