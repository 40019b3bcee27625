/*
 * Tests VoiceCall under Robolectric with the Opus codec, microphone and audio track replaced by
 * shadows. The fake encoder keeps the first four bytes of each PCM frame, the fake decoder writes
 * each byte twice, and the fake microphone fills every 20 ms read with a rising counter, so sent
 * and played bytes can be checked exactly. Results collect in thread-safe lists because they are
 * read while VoiceCall is still running.
 */
package dev.selreto.app

import android.media.MediaFormat
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec

/** Voz (micro → Opus → callback; frames → decoder → AudioTrack). */
@RunWith(RobolectricTestRunner::class)
class VoiceCallTest {
    private val enviados = CopyOnWriteArrayList<Pair<ByteArray, Long>>()
    private val reproducidos = CopyOnWriteArrayList<ByteArray>()
    private val tamañosPcm = CopyOnWriteArrayList<Int>()
    private var muestra = 0

    @Before
    fun dispositivos() {
        // Codec de prueba: "codifica" un frame PCM a sus 4 primeros bytes y "decodifica" duplicando cada byte.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(3840, 3840) { entrada, salida ->
            tamañosPcm += entrada.remaining()
            // A frame filled with one counter value yields a four-byte packet whose bytes are all
            // equal.
            repeat(4) { salida.put(entrada.get()) }
        })
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(3840, 3840) { entrada, salida ->
            while (entrada.hasRemaining()) entrada.get().let { salida.put(it); salida.put(it) }
        })
        // Micro: un frame cada 20 ms, cada uno lleno de su número de orden.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(buf: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                buf.fill((++muestra).toByte(), off, off + size)
                return size
            }
        })
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> reproducidos += data }
    }

    private fun hilosVivos() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("nv-voice") }

    @Test
    fun capturaCodificaReproduceYSilencia() {
        val voz = VoiceCall(RuntimeEnvironment.getApplication()) { opus, us -> enviados += opus to us }
        voz.start()
        esperarHasta { enviados.size >= 3 }
        enviados.take(3).forEach { (opus, us) ->
            assertEquals(20_000L, us)
            assertEquals(4, opus.size)
            // Each packet comes from a single microphone frame, so all of its bytes match.
            assertTrue(opus.all { it == opus[0] })
        }
        // 20 ms de PCM mono 16 bits a 48 kHz por frame.
        assertTrue(tamañosPcm.all { it == 1920 })

        voz.setMuted(true)
        // The first pause lets frames already in flight arrive before the count is taken; during
        // the next 300 ms, about fifteen microphone frames, nothing more may be sent.
        Thread.sleep(100)
        val silenciados = enviados.size
        Thread.sleep(300)
        assertEquals(silenciados, enviados.size)
        voz.setMuted(false)
        esperarHasta { enviados.size > silenciados }

        voz.playFrame(byteArrayOf(1, 2, 3))
        esperarHasta { reproducidos.isNotEmpty() }
        // The decoder writes each byte twice, so 1,2,3 plays as 1,1,2,2,3,3, and single() requires
        // exactly one played chunk.
        assertEquals(listOf<Byte>(1, 1, 2, 2, 3, 3), reproducidos.single().toList())

        voz.stop()
        // After stop, every nv-voice thread must end within two seconds.
        esperarHasta(2_000) { hilosVivos().isEmpty() }
    }
}
