package dev.selreto.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Broadcasts del distribuidor UnifiedPush → [SelreToPushReceiver] → [PushNotifier]. */
@RunWith(RobolectricTestRunner::class)
class PushReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!

    private fun distribuidor(action: String, extra: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent("org.unifiedpush.android.connector.$action").setPackage(app.packageName).apply(extra))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun push(json: String) = distribuidor("MESSAGE") { putExtra("bytesMessage", json.toByteArray()) }

    @Test
    fun invitacionDeLlamadaPublicaLaNotificacionDeLlamada() {
        push("""{"type":"call","call_id":"c1","caller":"Ana","app_link":"https://x/call/ana/",""" +
            """"accept_label":"Coger","decline_label":"Colgar"}""")
        val n = nm.activeNotifications.single { it.id == 51729 }.notification
        assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Notification.CATEGORY_CALL, n.category)
        val screen = shadowOf(n.fullScreenIntent).savedIntent
        assertEquals(IncomingCallActivity::class.java.name, screen.component!!.className)
        assertEquals("c1", screen.getStringExtra(IncomingCallActivity.EXTRA_CALL_ID))
        assertEquals("https://x/call/ana/", screen.getStringExtra(IncomingCallActivity.EXTRA_APP_LINK))
        assertEquals("Coger", screen.getStringExtra(IncomingCallActivity.EXTRA_ACCEPT_LABEL))
        val action = n.actions.single()
        assertEquals("Colgar", action.title)
        val decline = shadowOf(action.actionIntent).savedIntent
        assertTrue(decline.getBooleanExtra(IncomingCallActivity.EXTRA_AUTO_DECLINE, false))
        assertEquals("c1", decline.getStringExtra(IncomingCallActivity.EXTRA_CALL_ID))
    }

    @Test
    fun invitacionSinCamposUsaLosTextosDeRespaldo() {
        push("""{"type":"call","caller":null}""")
        val n = nm.activeNotifications.single { it.id == 51729 }.notification
        assertEquals(app.getString(R.string.call_incoming_unknown), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.call_decline_fallback), n.actions.single().title)
        assertNull(shadowOf(n.fullScreenIntent).savedIntent.getStringExtra(IncomingCallActivity.EXTRA_CALLER))
    }

    @Test
    fun pushSimpleYTextoNoJsonSonNotificacionesSimples() {
        push("""{"title":"Hola","body":"Qué tal"}""")
        val simple = nm.activeNotifications.single().notification
        assertEquals("Hola", simple.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Qué tal", simple.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(simple.contentIntent).savedIntent.component!!.className)
        nm.cancelAll()

        push("texto plano")
        val texto = nm.activeNotifications.single().notification
        assertEquals(app.getString(R.string.app_name), texto.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("texto plano", texto.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun endpointNuevoSeGuardaYFalloODesregistroLoBorran() {
        distribuidor("NEW_ENDPOINT") { putExtra("endpoint", "https://push.example/up/abc") }
        assertEquals("https://push.example/up/abc", endpoint(app))
        distribuidor("UNREGISTERED")
        assertNull(endpoint(app))
        distribuidor("NEW_ENDPOINT") { putExtra("endpoint", "https://push.example/up/def") }
        distribuidor("REGISTRATION_FAILED")
        assertNull(endpoint(app))
    }
}
