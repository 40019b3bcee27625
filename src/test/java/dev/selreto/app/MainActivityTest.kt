package dev.selreto.app

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Arranque de la app. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun arrancaElPushEmbebidoYMuestraLaLlamada() {
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("nv_deep_link", "https://x/call/ana/")
            .putExtra(IncomingCallActivity.EXTRA_AUTO_ACCEPT_PEER, "ana")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        val started = shadowOf(app).nextStartedService
        assertEquals(EmbeddedPushService::class.java.name, started.component!!.className)
        assertEquals("http://127.0.0.1:8080", started.getStringExtra(EmbeddedPushService.EXTRA_API_BASE))
        val shown = (activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text
        assertTrue(shown.startsWith("ana"))
    }
}
