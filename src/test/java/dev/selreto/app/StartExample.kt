package dev.selreto.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import dev.selreto.stubs.StandInServer
import java.net.URI
import java.util.Collections
import java.util.IdentityHashMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Arranque de la app en su anfitrión, Robolectric (no es un test; `mvn test` no lo corre):
 * levanta el stand-in en el puerto de `R.string.api_base`, abre [MainActivity] como el launcher,
 * corre el servicio que pidió y, durante `-Dstart.seconds` (60 por defecto), imprime cada
 * notificación; la de llamada abre su intent de pantalla completa como lo haría Android.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun arrancar() {
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val server = StandInServer(URI(app.getString(R.string.api_base)).port)
        println("stand-in escuchando en ${server.base}")

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val root = main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        println("pantalla: ${root.text}")
        val service = Robolectric.buildService(EmbeddedPushService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)

        val vistas = Collections.newSetFromMap(IdentityHashMap<Notification, Boolean>())
        val hasta = System.currentTimeMillis() + System.getProperty("start.seconds", "60").toLong() * 1000
        while (System.currentTimeMillis() < hasta) {
            shadowOf(Looper.getMainLooper()).idle()
            for (sbn in nm.activeNotifications) {
                val n = sbn.notification
                if (!vistas.add(n)) continue
                println("notificación ${sbn.id}: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}" +
                    " — ${n.extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}")
                n.fullScreenIntent?.let { pi ->
                    val call = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(pi).savedIntent)
                        .setup().get()
                    println("pantalla de llamada: ${textosDe(call).joinToString(" | ")}")
                }
            }
            Thread.sleep(200)
        }
        // Primero el server: corta el stream (ver EmbeddedPushServiceTest.apagar).
        server.close()
        service.destroy()
    }
}
