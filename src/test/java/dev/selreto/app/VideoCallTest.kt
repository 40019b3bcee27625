package dev.selreto.app

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers

/** Captura de vídeo (cámara frontal → encoder H.264 por superficie). */
@RunWith(RobolectricTestRunner::class)
class VideoCallTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun camara(manager: CameraManager, id: String, facing: Int) {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(manager).addCamera(id, chars)
    }

    private fun keyframesPedidos() = ShadowLog.getLogsForTag("SelreToVideo").count { it.msg.startsWith("IDR forzado") }

    @Test
    fun arrancaEncoderYCamaraFrontalYStopLoSueltaTodo() {
        val formatos = CopyOnWriteArrayList<Pair<MediaFormat, Int>>()
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1024, 1024,
            object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(entrada: java.nio.ByteBuffer, salida: java.nio.ByteBuffer) = Unit
                override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                    formatos += format to flags
                }
            }))
        val manager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        camara(manager, "0", CameraCharacteristics.LENS_FACING_BACK)
        camara(manager, "1", CameraCharacteristics.LENS_FACING_FRONT)
        val video = VideoCall(app) { _, _ -> }
        video.start()
        val (format, flags) = formatos.single()
        assertEquals(640, format.getInteger(MediaFormat.KEY_WIDTH))
        assertEquals(480, format.getInteger(MediaFormat.KEY_HEIGHT))
        assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, format.getInteger(MediaFormat.KEY_COLOR_FORMAT))
        assertEquals(MediaCodec.CONFIGURE_FLAG_ENCODE, flags)
        // La cámara abierta es la última que abrió el CameraManager de Robolectric; su sesión se
        // configura en el hilo de la cámara sin errores.
        esperarHasta { ReflectionHelpers.getStaticField<CameraDevice?>(ShadowCameraManager::class.java, "lastDevice") != null }
        val camara = ReflectionHelpers.getStaticField<CameraDevice>(ShadowCameraManager::class.java, "lastDevice")
        assertEquals("1", camara.id)
        Thread.sleep(200)
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("SelreToVideo").filter { it.type == Log.ERROR }.map { it.msg })

        // Como mucho un keyframe por segundo.
        video.requestKeyframe()
        video.requestKeyframe()
        assertEquals(1, keyframesPedidos())
        Thread.sleep(1_050)
        video.requestKeyframe()
        assertEquals(2, keyframesPedidos())

        camara.createCaptureRequest(CameraDevice.TEMPLATE_RECORD) // abierta: admite peticiones
        video.stop()
        assertThrows(IllegalStateException::class.java) { camara.createCaptureRequest(CameraDevice.TEMPLATE_RECORD) }
        esperarHasta(2_000) { Thread.getAllStackTraces().keys.none { it.name.startsWith("nv-video") } }
        video.requestKeyframe()
        assertEquals(2, keyframesPedidos())
    }

    @Test
    fun stopAntesDeQueSeAbraLaCamaraLaCierraAlLlegar() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1024, 1024) { _, _ -> })
        camara(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager, "1", CameraCharacteristics.LENS_FACING_FRONT)
        val video = VideoCall(app) { _, _ -> }
        video.start()
        video.stop()
        esperarHasta(2_000) { Thread.getAllStackTraces().keys.none { it.name.startsWith("nv-video") } }
        val camara = ReflectionHelpers.getStaticField<CameraDevice>(ShadowCameraManager::class.java, "lastDevice")
        assertThrows(IllegalStateException::class.java) { camara.createCaptureRequest(CameraDevice.TEMPLATE_RECORD) }
    }
}
