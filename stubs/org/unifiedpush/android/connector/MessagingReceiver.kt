// Stand-in del conector de UnifiedPush (org.unifiedpush.android.connector) con la API para la que
// está escrito SelreToPushReceiver: Maven Central solo sirve la 3.x, con otra API y como AAR.
// Solo lo que el receptor usa: los cuatro callbacks y el despacho de los broadcasts del distribuidor.
package org.unifiedpush.android.connector

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receptor base: traduce cada broadcast del distribuidor al callback que le corresponde. */
abstract class MessagingReceiver : BroadcastReceiver() {

    abstract fun onNewEndpoint(context: Context, endpoint: String, instance: String)

    abstract fun onRegistrationFailed(context: Context, instance: String)

    abstract fun onUnregistered(context: Context, instance: String)

    abstract fun onMessage(context: Context, message: ByteArray, instance: String)

    override fun onReceive(context: Context, intent: Intent) {
        val instance = intent.getStringExtra(EXTRA_TOKEN) ?: "default"
        when (intent.action) {
            ACTION_NEW_ENDPOINT ->
                intent.getStringExtra(EXTRA_ENDPOINT)?.let { onNewEndpoint(context, it, instance) }
            ACTION_REGISTRATION_FAILED -> onRegistrationFailed(context, instance)
            ACTION_UNREGISTERED -> onUnregistered(context, instance)
            ACTION_MESSAGE ->
                intent.getByteArrayExtra(EXTRA_BYTES_MESSAGE)?.let { onMessage(context, it, instance) }
        }
    }

    companion object {
        const val ACTION_NEW_ENDPOINT = "org.unifiedpush.android.connector.NEW_ENDPOINT"
        const val ACTION_REGISTRATION_FAILED = "org.unifiedpush.android.connector.REGISTRATION_FAILED"
        const val ACTION_UNREGISTERED = "org.unifiedpush.android.connector.UNREGISTERED"
        const val ACTION_MESSAGE = "org.unifiedpush.android.connector.MESSAGE"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_ENDPOINT = "endpoint"
        const val EXTRA_BYTES_MESSAGE = "bytesMessage"
    }
}
