package dev.selreto.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Análisis H.264 (NALUs y SPS). */
class H264Test {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    private fun nalus(au: ByteArray): List<Triple<Int, Int, Int>> {
        val out = mutableListOf<Triple<Int, Int, Int>>()
        H264.recorrerNalus(au) { tipo, inicio, fin -> out += Triple(tipo, inicio, fin) }
        return out
    }

    /** Baseline 1920x1088 con recorte inferior de 4 (→ 1080), start code de 4 bytes. */
    private val spsBaseline = bytes(0x00, 0x00, 0x00, 0x01, 0x67, 0x42, 0xC0, 0x28, 0xED, 0x00, 0xF0, 0x04, 0x4F, 0xCA, 0x80)

    /** High entrelazado 1280x736 (recorte → 720), con matriz de escalado, pic_order_cnt_type 1 y un byte de emulación. */
    private val spsHigh = bytes(0x00, 0x00, 0x00, 0x01, 0x67, 0x64, 0x00, 0x28, 0xAD, 0x84, 0x0E, 0x28, 0x80, 0xA4, 0x05,
        0x00, 0x00, 0x03, 0x00, 0x20, 0x00, 0x00, 0x24, 0x69, 0xB0, 0x14, 0x02, 0xE7, 0xCA, 0x80)

    @Test
    fun recorreNalusConStartCodesDe3y4Bytes() {
        // SPS (4 bytes), PPS (3 bytes), IDR (4 bytes): cada rango incluye su start code.
        val au = bytes(0, 0, 0, 1, 0x67, 0xAA, 0xBB, 0, 0, 1, 0x68, 0xCC, 0, 0, 0, 1, 0x65, 0xDD, 0xEE)
        assertEquals(listOf(Triple(7, 0, 7), Triple(8, 7, 12), Triple(5, 12, 19)), nalus(au))
        assertEquals(emptyList<Triple<Int, Int, Int>>(), nalus(bytes(0x65, 0x88, 0, 0, 2, 0x41)))
    }

    @Test
    fun leeLasDimensionesDelSps() {
        assertEquals(1920 to 1080, H264.dimensionesDelSps(spsBaseline))
        assertEquals(1280 to 720, H264.dimensionesDelSps(spsHigh))
    }

    @Test
    fun spsInvalidoDaNull() {
        val pps = spsBaseline.copyOf().also { it[4] = 0x68 }
        assertNull(H264.dimensionesDelSps(pps))
        assertNull(H264.dimensionesDelSps(spsBaseline.copyOf(9)))
    }
}
