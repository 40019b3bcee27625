package dev.selreto.app

import android.content.Context
import android.content.SharedPreferences

/** Estado persistido del push embebido (ver [EmbeddedPushService]), en SharedPreferences. */
object EmbeddedPushPrefs {
    private const val FILE = "nv_embedded_push"
    private const val KEY_API_BASE = "api_base"
    private const val KEY_NTFY_BASE = "ntfy_base"
    private const val KEY_TOPIC = "topic"
    private const val KEY_ACTIVE = "active"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun apiBase(context: Context): String? = prefs(context).getString(KEY_API_BASE, null)

    fun saveApiBase(context: Context, base: String) =
        prefs(context).edit().putString(KEY_API_BASE, base).apply()

    fun ntfyBase(context: Context): String? = prefs(context).getString(KEY_NTFY_BASE, null)

    fun saveNtfyBase(context: Context, base: String) =
        prefs(context).edit().putString(KEY_NTFY_BASE, base).apply()

    fun topic(context: Context): String? = prefs(context).getString(KEY_TOPIC, null)

    fun saveTopic(context: Context, topic: String) =
        prefs(context).edit().putString(KEY_TOPIC, topic).apply()

    /** Si el servicio embebido debe estar corriendo. */
    fun setActive(context: Context, active: Boolean) =
        prefs(context).edit().putBoolean(KEY_ACTIVE, active).apply()
}
