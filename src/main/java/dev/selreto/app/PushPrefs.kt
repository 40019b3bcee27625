package dev.selreto.app

import android.content.Context

/** Endpoint de push vigente (UnifiedPush o el embebido), en SharedPreferences. */
object PushPrefs {
    private const val FILE = "nv_push"
    private const val KEY_ENDPOINT = "endpoint"

    /** Guarda el endpoint; `null` lo borra. */
    fun saveEndpoint(context: Context, endpoint: String?) {
        val edit = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
        if (endpoint == null) edit.remove(KEY_ENDPOINT) else edit.putString(KEY_ENDPOINT, endpoint)
        edit.apply()
    }
}
