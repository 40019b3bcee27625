package dev.selreto.app

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Pantalla de llamada entrante a pantalla completa, que se muestra encima del teléfono bloqueado.
 * [acceptCall] abre [MainActivity] con el enlace de la llamada; [declineCall] rechaza la llamada
 * con [CallDecline].
 */
class IncomingCallActivity : Activity() {
    private val timeoutHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Encender la pantalla y mostrarse encima del bloqueo.
        setShowWhenLocked(true)
        setTurnScreenOn(true)

        // Auto-decline finishes before any UI is built or the timeout is posted.
        if (intent?.getBooleanExtra(EXTRA_AUTO_DECLINE, false) == true) {
            // Rechazo directo sin mostrar la pantalla.
            declineCall()
            return
        }

        val caller = intent?.getStringExtra(EXTRA_CALLER).orEmpty()
        // The timeout is posted only after the UI is shown, and onDestroy removes it.
        setContentView(buildUi(caller))

        // Vencer sin respuesta: si nadie contesta en [RING_TIMEOUT_MS], se cierra la pantalla.
        timeoutHandler.postDelayed({
            Log.i(TAG, "la llamada entrante vencio sin respuesta; cerrando la pantalla")
            dismissNotification()
            finish()
        }, RING_TIMEOUT_MS)
    }

    private fun buildUi(caller: String): ViewGroup {
        val dp = resources.displayMetrics.density
        fun dp(v: Float): Int = (v * dp).toInt()
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(getColor(R.color.nv_cream))
            setPadding(dp(32f), dp(96f), dp(32f), dp(64f))

            addView(TextView(this@IncomingCallActivity).apply {
                text = caller.ifEmpty { getString(R.string.call_incoming_unknown) }
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
                setTextColor(getColor(R.color.nv_dark))
                gravity = Gravity.CENTER
            })
            addView(TextView(this@IncomingCallActivity).apply {
                text = getString(R.string.call_incoming_subtitle)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                setTextColor(getColor(R.color.nv_dark))
                alpha = 0.7f
                gravity = Gravity.CENTER
                setPadding(0, dp(8f), 0, dp(48f))
            })
            // Relleno flexible para empujar los botones a la parte inferior.
            addView(View(this@IncomingCallActivity), LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

            fun circleButton(text: String, bg: Int, onClick: () -> Unit): Button =
                Button(this@IncomingCallActivity).apply {
                    this.text = text
                    isAllCaps = false
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                    // A transparent background gets dark text. Any other colour gets white text.
                    setTextColor(if (bg == Color.TRANSPARENT) getColor(R.color.nv_dark) else Color.WHITE)
                    background = GradientDrawable().apply {
                        // A 32dp radius on a 64dp-high button gives fully rounded ends.
                        cornerRadius = resources.displayMetrics.density * 32f
                        setColor(bg)
                    }
                    setOnClickListener { onClick() }
                }

            // Button labels come from the invitation extras, with resource strings as the fallback
            // when they are absent.
            addView(circleButton(
                intent?.getStringExtra(EXTRA_ACCEPT_LABEL)
                    ?: getString(R.string.call_accept_fallback),
                getColor(R.color.nv_coral),
            ) { acceptCall() },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(64f),
                ))
            addView(circleButton(
                intent?.getStringExtra(EXTRA_DECLINE_LABEL)
                    ?: getString(R.string.call_decline_fallback),
                Color.TRANSPARENT,
            ) { declineCall() },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(64f),
                ).apply { topMargin = dp(16f) })
        }
    }

    private fun acceptCall() {
        dismissNotification()
        // Abre la app con el enlace de la llamada y el perfil que llama.
        val launch = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Without a link, MainActivity gets neither extra. Example: ".../call/alice/" yields
            // the peer "alice".
            intent?.getStringExtra(EXTRA_APP_LINK)?.let { link ->
                putExtra("nv_deep_link", link)
                // El perfil del final del enlace (último segmento no vacío).
                perfilDelEnlace(link)
                    ?.let { putExtra(EXTRA_AUTO_ACCEPT_PEER, it) }
            }
        }
        // Se pide quitar el bloqueo antes de abrir MainActivity.
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // MainActivity opens only after the keyguard is gone, or if the request fails.
        km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() {
                startActivity(launch)
                finish()
            }
            // The activity stays open, and the pending timeout can still close it.
            override fun onDismissCancelled() {
                // La persona ha cancelado el desbloqueo: la llamada sigue sonando.
                Log.i(TAG, "desbloqueo cancelado; la llamada sigue sonando")
            }
            override fun onDismissError() {
                // Si no se puede pedir el desbloqueo, se abre la app en cualquier caso.
                Log.w(TAG, "no se pudo pedir el desbloqueo; se abre la app igualmente")
                startActivity(launch)
                finish()
            }
        })
    }

    private fun declineCall() {
        val callId = intent?.getStringExtra(EXTRA_CALL_ID)
        dismissNotification()
        if (!callId.isNullOrEmpty()) {
            // This runs off the main thread and uses applicationContext, because the activity
            // finishes immediately after.
            Thread { CallDecline.decline(applicationContext, callId) }.start()
        } else {
            Log.w(TAG, "llamada entrante sin id de sesion; solo se cierra la pantalla")
        }
        finish()
    }

    /**
     * This only clears the call notification if it was posted with id [PushNotifier.CALL_NOTIF_ID].
     */
    private fun dismissNotification() {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(PushNotifier.CALL_NOTIF_ID)
    }

    override fun onDestroy() {
        // Removing the callbacks stops the timeout from running finish() and cancel after the
        // activity is gone.
        timeoutHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "SelreToCall"
        /** Cuánto suena sin respuesta antes de cerrarse por timeout. */
        private const val RING_TIMEOUT_MS = 90_000L

        /** Extras de la invitación de llamada entrante. */
        const val EXTRA_CALL_ID = "nv_call_id"
        const val EXTRA_CALLER = "nv_caller"
        const val EXTRA_APP_LINK = "nv_app_link"
        const val EXTRA_ACCEPT_LABEL = "nv_accept_label"
        const val EXTRA_DECLINE_LABEL = "nv_decline_label"
        /** Rechazo directo, sin mostrar la pantalla. */
        const val EXTRA_AUTO_DECLINE = "nv_auto_decline"
        /** Perfil del final del enlace al aceptar. */
        const val EXTRA_AUTO_ACCEPT_PEER = "nv_auto_accept_peer"

        /**
         * Perfil del final del enlace (último segmento no vacío; los enlaces pueden terminar con
         * `/`).
         */
        fun perfilDelEnlace(appLink: String): String? =
            appLink.split("/").lastOrNull { it.isNotEmpty() }
    }
}
