package dev.selreto.app

import android.content.Context
import android.net.Uri
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

/** Rechazo de una llamada entrante en el server. */
object CallDecline {
    private const val TAG = "SelreToCall"
    private const val TIMEOUT_MS = 15_000

    /**
     * `POST {apiBase}/api/v1/calls/{callId}/decline`. Bloquea: el llamador lo corre en un hilo.
     * Sin apiBase persistido solo se loguea.
     */
    fun decline(context: Context, callId: String) {
        val apiBase = EmbeddedPushPrefs.apiBase(context) ?: run {
            Log.w(TAG, "sin apiBase persistido; no se puede rechazar la llamada")
            return
        }
        val url = "${apiBase.trimEnd('/')}/api/v1/calls/${Uri.encode(callId)}/decline"
        runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
            }
            try {
                conn.outputStream.close() // cuerpo vacío
                conn.responseCode
            } finally {
                runCatching { conn.disconnect() }
            }
        }.onSuccess { code -> Log.i(TAG, "rechazo de llamada enviado: HTTP $code") }
            .onFailure { Log.w(TAG, "no se pudo rechazar la llamada en el server", it) }
    }
}
