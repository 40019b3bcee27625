package dev.selreto.app

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

/**
 * Pantalla de entrada: arranca el push embebido contra el server de `R.string.api_base` y muestra
 * la llamada con la que se abrió (perfil y enlace). Ocupa el lugar de la pantalla del núcleo nativo.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EmbeddedPushService.start(this, getString(R.string.api_base))

        val peer = intent?.getStringExtra(IncomingCallActivity.EXTRA_AUTO_ACCEPT_PEER)
        val link = intent?.getStringExtra("nv_deep_link")
        setContentView(TextView(this).apply {
            text = listOfNotNull(peer, link).joinToString("\n")
                .ifEmpty { getString(R.string.app_name) }
        })
    }
}
