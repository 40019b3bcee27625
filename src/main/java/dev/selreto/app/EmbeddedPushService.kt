package dev.selreto.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.IBinder
import android.util.Base64
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Servicio de primer plano que entrega pushes aun con la app cerrada, suscrito a un
 * servidor **ntfy**.
 *
 * Arranque:
 *  1. `ntfy_base` desde `EmbeddedPushPrefs`; si no está guardado se trae de
 *     `GET {apiBase}/api/v1/push/config`. `ntfy_base` vacío ⇒ push embebido DESACTIVADO.
 *  2. Toma o genera el **topic**, lo persiste y registra el endpoint
 *     `{ntfy_base}/{topic}` vía `PushPrefs`.
 *  3. Se suscribe a `{ntfy_base}/{topic}/json` y, por cada evento `message`, muestra la
 *     notificación (ver [PushNotifier]).
 *
 * Resiliencia:
 *  - reconexión con backoff exponencial + jitter (mín 1 s, máx 5 min); reset al conectar.
 *  - `ConnectivityManager.NetworkCallback`: al volver la red se cierra el stream colgado y
 *    se reconecta sin esperar al backoff.
 */
class EmbeddedPushService : Service() {

    companion object {
        const val EXTRA_API_BASE = "nv_api_base"

        private const val CHANNEL_ID = "nv_push_service"
        private const val NOTIF_ID = 8193

        private const val BACKOFF_MIN_MS = 1_000L
        private const val BACKOFF_MAX_MS = 300_000L
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 70_000

        private const val TAG = "SelreToPush"

        private val RNG = SecureRandom()

        /** Arranca (o ya está corriendo) el servicio embebido. */
        fun start(context: Context, apiBase: String) {
            val intent = Intent(context, EmbeddedPushService::class.java)
                .putExtra(EXTRA_API_BASE, apiBase)
            context.startForegroundService(intent)
        }

        /** Para el servicio. */
        fun stop(context: Context) {
            context.stopService(Intent(context, EmbeddedPushService::class.java))
        }

        /** 24 bytes CSPRNG → base64url = 32 chars, sin padding. */
        fun randomTopic(): String {
            val bytes = ByteArray(24)
            RNG.nextBytes(bytes)
            return Base64.encodeToString(
                bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
            )
        }
    }

    /** Conexión activa del stream; se cierra desde `onDestroy` o al volver la red. */
    @Volatile
    private var currentConn: HttpURLConnection? = null

    private var netCallback: ConnectivityManager.NetworkCallback? = null

    /** `true` tras `onDestroy`: el hilo de red sale sin re-armar el backoff. */
    private val stopping = AtomicBoolean(false)

    @Volatile
    private var worker: Thread? = null

    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIF_ID, buildOngoingNotification())
        registerNetworkCallback()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopping.set(false)
        // Se persiste el apiBase que trae el intent, si no está vacío.
        intent?.getStringExtra(EXTRA_API_BASE)?.let { base ->
            if (base.isNotEmpty()) EmbeddedPushPrefs.saveApiBase(this, base)
        }
        EmbeddedPushPrefs.setActive(this, true)
        ensureWorker()
        return START_STICKY
    }

    override fun onDestroy() {
        stopping.set(true)
        closeCurrentConn()
        worker?.interrupt()
        worker = null
        unregisterNetworkCallback()
        // `setActive` no se toca aquí.
        super.onDestroy()
    }

    @Synchronized
    private fun ensureWorker() {
        if (worker?.isAlive == true) return
        worker = Thread({ runLoop() }, "nv-embedded-push").apply {
            isDaemon = true
            start()
        }
    }

    /** Hilo de red: registra topic/endpoint y sostiene el stream con reconexión. */
    private fun runLoop() {
        // 1. Config del server: ntfy_base (vacío ⇒ push embebido DESACTIVADO).
        var ntfyBase = EmbeddedPushPrefs.ntfyBase(this)
        if (ntfyBase == null) {
            var wait = BACKOFF_MIN_MS
            while (ntfyBase == null && !stopping.get()) {
                when (val r = fetchNtfyBase()) {
                    is NtfyBaseResult.Found -> {
                        ntfyBase = r.base
                        EmbeddedPushPrefs.saveNtfyBase(this, r.base)
                    }
                    NtfyBaseResult.Disabled -> {
                        Log.w(TAG, "embebido DESACTIVADO (ntfy_base vacío en el server) — me detengo")
                        EmbeddedPushPrefs.setActive(this, false)
                        stopSelfSafely()
                        return
                    }
                    is NtfyBaseResult.Failed -> {
                        Thread.interrupted() // limpia el flag de interrupción antes de dormir
                        Log.w(TAG, "no pude resolver ntfy_base (${r.reason}); reintento en $wait")
                        try {
                            Thread.sleep(wait)
                        } catch (e: InterruptedException) {
                            if (stopping.get()) return
                        }
                        wait = (wait * 2).coerceAtMost(BACKOFF_MAX_MS)
                    }
                }
            }
            if (ntfyBase == null) return // apagado antes de resolver
        }
        // 2. Topic: cache local o generación en el primer uso; se registra el endpoint.
        val topic = EmbeddedPushPrefs.topic(this) ?: randomTopic().also {
            EmbeddedPushPrefs.saveTopic(this, it)
        }
        val endpoint = "$ntfyBase/$topic"
        PushPrefs.saveEndpoint(this, endpoint)
        Log.i(TAG, "endpoint embebido registrado (topic aleatorio de ${topic.length} chars)")

        // 3. Stream NDJSON con backoff exponencial + jitter.
        val streamUrl = "$ntfyBase/$topic/json"
        var backoff = BACKOFF_MIN_MS
        while (!stopping.get()) {
            try {
                subscribe(streamUrl) { backoff = BACKOFF_MIN_MS } // healthy ⇒ reset
            } catch (e: Throwable) { // Throwable: el hilo no debe morir en silencio
                if (stopping.get()) break
                Log.w(TAG, "stream ntfy caído (${e::class.java.simpleName}); reconecto", e)
            }
            if (stopping.get()) break
            val jitter = (backoff * 0.2 * (RNG.nextDouble() * 2 - 1)).toLong()
            val sleep = (backoff + jitter).coerceAtLeast(0L)
            Log.i(TAG, "reconexión en $sleep")
            try {
                Thread.sleep(sleep)
            } catch (e: InterruptedException) {
                if (stopping.get()) break
            }
            backoff = (backoff * 2).coerceAtMost(BACKOFF_MAX_MS)
        }
        Log.i(TAG, "hilo de red del embebido terminado")
    }

    /**
     * Una suscripción al stream. `onHealthy` se invoca tras la respuesta 200 y con cada
     * línea no vacía, para resetear el backoff. Bloquea hasta que el stream cae o se
     * cierra la conexión.
     */
    private fun subscribe(streamUrl: String, onHealthy: () -> Unit) {
        val conn = (URL(streamUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Accept", "application/x-ndjson")
        }
        currentConn = conn
        try {
            conn.connect()
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("ntfy respondió HTTP $code")
            }
            onHealthy()
            conn.inputStream.bufferedReader().use { reader ->
                while (!stopping.get()) {
                    val line = reader.readLine() ?: break // stream cerrado
                    if (line.isEmpty()) continue // keepalive
                    onHealthy()
                    handleEvent(line)
                }
            }
        } finally {
            currentConn = null
            runCatching { conn.disconnect() }
        }
    }

    /** Una línea NDJSON del stream; solo los `message` van al notificador. */
    private fun handleEvent(line: String) {
        try {
            val obj = JSONObject(line)
            if (obj.optString("event") != "message") return
            val bodyStr = obj.optString("message", "")
            if (bodyStr.isEmpty()) return
            // El body se entrega tal cual al notificador.
            PushNotifier.show(this, bodyStr.toByteArray(Charsets.UTF_8))
        } catch (e: Throwable) {
            // Evento ilegible: se loguea y se ignora, sin romper el hilo de red.
            Log.w(TAG, "evento ntfy ilegible; ignorado", e)
        }
    }

    private sealed interface NtfyBaseResult {
        data class Found(val base: String) : NtfyBaseResult
        data object Disabled : NtfyBaseResult // ntfy_base vacío en el server
        data class Failed(val reason: String) : NtfyBaseResult
    }

    /** `GET {apiBase}/api/v1/push/config` → `unified_push_ntfy_base`. */
    private fun fetchNtfyBase(): NtfyBaseResult {
        val apiBase = EmbeddedPushPrefs.apiBase(this)
            ?: return NtfyBaseResult.Failed("sin apiBase persistido")
        val url = "${apiBase.trimEnd('/')}/api/v1/push/config"
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = CONNECT_TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
            }
            try {
                val code = conn.responseCode
                if (code != HttpURLConnection.HTTP_OK) {
                    NtfyBaseResult.Failed("HTTP $code")
                } else {
                    val text = conn.inputStream.bufferedReader().use { it.readText() }
                    val ntfy = JSONObject(text).optString("unified_push_ntfy_base", "").trimEnd('/')
                    // ntfy_base vacío en un 200 = push embebido deshabilitado.
                    if (ntfy.isEmpty()) NtfyBaseResult.Disabled else NtfyBaseResult.Found(ntfy)
                }
            } finally {
                runCatching { conn.disconnect() }
            }
        } catch (e: Throwable) {
            NtfyBaseResult.Failed(e::class.java.simpleName)
        }
    }

    private fun registerNetworkCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Red nueva: cerrar el stream colgado y reconectar ya, sin esperar al backoff.
                Log.i(TAG, "red disponible → reconexión inmediata del stream")
                closeCurrentConn()
                worker?.interrupt()
                ensureWorker()
            }
        }
        runCatching { cm.registerNetworkCallback(request, cb) }
            .onSuccess { netCallback = cb }
    }

    private fun unregisterNetworkCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        netCallback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        netCallback = null
    }

    /** Cierra la conexión activa a propósito: desbloquea el readLine colgado del hilo. */
    private fun closeCurrentConn() {
        runCatching { currentConn?.disconnect() }
    }

    private fun stopSelfSafely() {
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    private fun buildOngoingNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.push_service_channel_name),
            NotificationManager.IMPORTANCE_MIN, // silencioso, sin vibración ni sonido
        ).apply {
            description = getString(R.string.push_service_channel_desc)
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_splash_symbol)
            .setContentTitle(getString(R.string.push_service_notif_title))
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
