/*
 * Handles UnifiedPush distributor callbacks. A new endpoint is stored through PushPrefs, while a
 * failed registration or an unregistration saves null in its place. Each incoming message's raw
 * bytes go to PushNotifier. The receiver keeps no fields of its own.
 */
package dev.selreto.app

import android.content.Context
import android.util.Log
import org.unifiedpush.android.connector.MessagingReceiver

/**
 * Recibe los mensajes del distribuidor de UnifiedPush: guarda el **endpoint** en [PushPrefs] y
 * entrega cada push a [PushNotifier].
 */
class SelreToPushReceiver : MessagingReceiver() {

    private companion object {
        private const val TAG = "SelreToPush"
    }

    override fun onNewEndpoint(context: Context, endpoint: String, instance: String) {
        Log.i(TAG, "endpoint UnifiedPush recibido (instance=$instance)")
        PushPrefs.saveEndpoint(context, endpoint)
    }

    override fun onRegistrationFailed(context: Context, instance: String) {
        Log.w(TAG, "registro UnifiedPush FALLÓ (instance=$instance) — sin push")
        PushPrefs.saveEndpoint(context, null)
    }

    override fun onUnregistered(context: Context, instance: String) {
        Log.i(TAG, "desregistrado de UnifiedPush (instance=$instance)")
        PushPrefs.saveEndpoint(context, null)
    }

    /**
     * The payload goes on as raw bytes without parsing, and only its size is logged.
     */
    override fun onMessage(context: Context, message: ByteArray, instance: String) {
        Log.i(TAG, "push recibido (${message.size} bytes, instance=$instance)")
        PushNotifier.show(context, message)
    }
}
