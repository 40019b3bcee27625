/*
 * Streams the front camera, or else the first listed camera, into an H.264 encoder through the
 * encoder's own input surface, and passes each encoded output buffer to a callback with a fixed
 * per-frame duration. start() configures and starts the encoder, creates a handler thread for
 * camera callbacks, launches a drain thread and then opens the camera asynchronously; the capture
 * session targets only the encoder surface. The running flag ties these together: the drain loop
 * checks it on each pass, a camera that opens late closes itself when the flag is clear, and
 * stop() clears it before releasing session, camera, drain thread, encoder, surface and handler
 * thread in that order.
 */
package dev.selreto.app

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Captura de vídeo: Camera2 → MediaCodec (H264/AVC) mediante superficie de entrada.
 * Los frames codificados se entregan por [onEncodedFrame] junto con la duración
 * de un frame en microsegundos.
 */
class VideoCall(
    private val context: Context,
    private val onEncodedFrame: (ByteArray, Long) -> Unit,
) {
    companion object {
        private const val TAG = "SelreToVideo"
        private const val WIDTH = 640
        private const val HEIGHT = 480
        private const val FPS = 24
        private const val BITRATE = 800_000
        private const val IFRAME_SECS = 2
        private const val KEYFRAME_MIN_MS = 1000L

        /** Microsegundos por frame a 24 fps. */
        private const val FRAME_US = 1_000_000L / FPS
    }

    /**
     * Set by start() and cleared by stop() with getAndSet, so a second start() or stop() in a row
     * returns without doing anything.
     */
    private val running = AtomicBoolean(false)

    private var encoder: MediaCodec? = null
    private var inputSurface: Surface? = null
    private var drainThread: Thread? = null
    private var cameraDevice: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var bgThread: HandlerThread? = null
    private var bgHandler: Handler? = null

    /** Arranca encoder + cámara frontal. Requiere permiso CAMERA ya concedido. */
    fun start() {
        if (running.getAndSet(true)) return
        try {
            val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT).apply {
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                )
                setInteger(MediaFormat.KEY_BIT_RATE, BITRATE)
                setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_SECS)
            }
            enc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // La superficie de entrada debe crearse tras configure y antes de start.
            inputSurface = enc.createInputSurface()
            enc.start()
            encoder = enc

            val thread = HandlerThread("nv-video-cam").apply { start() }
            bgThread = thread
            bgHandler = Handler(thread.looper)

            // The drain thread is started before the camera opens, so encoder output is consumed
            // from the first frame on.
            drainThread = Thread({ drainLoop(enc) }, "nv-video-drain").apply { start() }

            openFrontCamera()
            Log.i(TAG, "captura de vídeo arrancada")
        } catch (t: Throwable) {
            Log.e(TAG, "startVideo falló", t)
            // running is already true at this point, so stop() goes ahead and releases whatever
            // was created; fields still null are skipped.
            stop()
        }
    }

    private fun openFrontCamera() {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // The front-facing camera is preferred, then the first id in the list. With no cameras it
        // only logs and returns, and the started encoder and threads stay alive until stop().
        val cameraId = manager.cameraIdList.firstOrNull { id ->
            val chars = manager.getCameraCharacteristics(id)
            chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
        } ?: manager.cameraIdList.firstOrNull() ?: run {
            Log.e(TAG, "sin cámaras disponibles")
            return
        }
        manager.openCamera(
            cameraId,
            object : CameraDevice.StateCallback() {
                // Runs on bgHandler's thread, so it can race with stop() on another thread; the
                // running check below covers a stop() that arrives before the open completes.
                override fun onOpened(camera: CameraDevice) {
                    cameraDevice = camera
                    // Si stop() llegó antes de abrirse la cámara, se cierra aquí y se suelta, sin sesión.
                    if (!running.get()) {
                        camera.close()
                        cameraDevice = null
                        return
                    }
                    createSession(camera)
                }

                // cameraDevice still holds this reference afterwards, and stop() closes it again
                // inside runCatching.
                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    Log.e(TAG, "cámara error $error")
                    camera.close()
                }
            },
            bgHandler,
        )
    }

    private fun createSession(camera: CameraDevice) {
        // inputSurface is null if stop() has already released it, and then no session is created.
        val surface = inputSurface ?: return
        camera.createCaptureSession(
            listOf(surface),
            object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    session = s
                    try {
                        // The only target is the encoder surface, so frames go straight from the
                        // camera into the encoder with no copy in app code.
                        val req = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                            addTarget(surface)
                            set(
                                CaptureRequest.CONTROL_MODE,
                                CameraMetadata.CONTROL_MODE_AUTO
                            )
                        }
                        s.setRepeatingRequest(req.build(), null, bgHandler)
                    } catch (t: Throwable) {
                        Log.e(TAG, "setRepeatingRequest falló", t)
                    }
                }

                override fun onConfigureFailed(s: CameraCaptureSession) {
                    Log.e(TAG, "configuración de sesión de cámara falló")
                }
            },
            bgHandler,
        )
    }

    private fun drainLoop(enc: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        var frames = 0L
        while (running.get()) {
            try {
                // The 10_000 µs timeout lets the loop recheck running about every 10 ms. Negative
                // indices, such as try-again or format-changed, are ignored.
                val idx = enc.dequeueOutputBuffer(info, 10_000)
                if (idx >= 0) {
                    // Empty buffers are released without a callback. Flags are not checked, so
                    // codec-config buffers reach the callback like frames.
                    if (info.size > 0) {
                        val buf = enc.getOutputBuffer(idx)!!
                        val data = ByteArray(info.size)
                        buf.position(info.offset)
                        buf.get(data)
                        try {
                            // Runs on the drain thread, and a throw is logged here so that one bad
                            // callback does not end the loop.
                            onEncodedFrame(data, FRAME_US)
                        } catch (t: Throwable) {
                            Log.e(TAG, "onEncodedFrame lanzó", t)
                        }
                        frames++
                        if (frames % 120L == 0L) {
                            Log.i(TAG, "capturados/encodeados $frames frames de vídeo (H264)")
                        }
                    }
                    enc.releaseOutputBuffer(idx, false)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "drainLoop vídeo", t)
                // Any codec exception ends draining, while running stays true until stop().
                break
            }
        }
    }

    /**
     * Volatile because requestKeyframe() may be called from threads other than the one that calls
     * start().
     */
    @Volatile
    private var lastKeyframeMs = 0L

    /** Fuerza un IDR a petición del peer (PLI), como mucho uno por segundo. */
    fun requestKeyframe() {
        if (!running.get()) return
        val now = System.currentTimeMillis()
        // Example: a request 999 ms after the last accepted one is dropped, and one at 1000 ms
        // passes. With the initial 0, the first request always passes.
        if (now - lastKeyframeMs < KEYFRAME_MIN_MS) return
        // The timestamp is stored before the encoder null check, so a request that finds no
        // encoder still uses up the one-second window.
        lastKeyframeMs = now
        val enc = encoder ?: return
        runCatching {
            enc.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
            Log.i(TAG, "IDR forzado por PLI (keyframe a petición del peer)")
        }.onFailure { Log.e(TAG, "requestKeyframe falló", it) }
    }

    fun stop() {
        // The session and camera are closed first, so the camera stops writing to the surface
        // before the encoder and surface are released.
        if (!running.getAndSet(false)) return
        runCatching { session?.close() }
        session = null
        runCatching { cameraDevice?.close() }
        cameraDevice = null
        try {
            // Waits up to 500 ms for the drain loop to see running cleared. If it has not exited
            // by then, teardown goes on anyway.
            drainThread?.join(500)
        } catch (e: InterruptedException) {
        }
        drainThread = null
        // Each release is wrapped in runCatching, so a failure in one step does not skip the steps
        // after it.
        runCatching { encoder?.stop() }
        runCatching { encoder?.release() }
        encoder = null
        runCatching { inputSurface?.release() }
        inputSurface = null
        // quitSafely lets camera callbacks already queued on the looper run before the thread
        // ends.
        runCatching { bgThread?.quitSafely() }
        bgThread = null
        bgHandler = null
        Log.i(TAG, "captura de vídeo parada")
    }
}
