package dev.selreto.app

/**
 * Análisis mínimo de vídeo codificado Annex B (H.264): localizar NALUs, detectar keyframes (IDR)
 * y leer las dimensiones del SPS. Trabaja solo sobre los bytes de la AU ya recibida.
 */
object H264 {
    /** Tipo de unidad NAL de un slice IDR (keyframe). */
    const val NALU_IDR = 5

    /** Tipo de unidad NAL del Sequence Parameter Set (lleva el perfil y las dimensiones). */
    const val NALU_SPS = 7

    /** Tipo de unidad NAL del Picture Parameter Set. */
    const val NALU_PPS = 8

    // Perfiles que llevan campos de croma extra en el SPS (en cabecera y en matrices de escala).
    private val PERFILES_CON_CROMA = setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)

    /**
     * Recorre las unidades NAL de un buffer Annex B y las entrega por [f], una tras otra, desde la
     * 1.ª. Para cada una: el `tipo` (5 bits bajos del byte de cabecera tras el start code), y su
     * rango `[inicio, fin)`, que **incluye** el start code (con el cero previo si es de 4 bytes).
     * El último rango llega hasta el final del buffer.
     */
    inline fun recorrerNalus(au: ByteArray, f: (tipo: Int, inicio: Int, fin: Int) -> Unit) {
        var i = 0
        var inicioNalu = -1 // -1 = aún no hay una NALU pendiente
        var tipoNalu = 0
        // The loop needs three bytes for a start code, so fewer than three trailing bytes never
        // begin a NALU. An empty buffer, or one with no start code, never calls f.
        while (i + 2 < au.size) {
            // ¿hay un start code (00 00 01) en i?
            if (au[i].toInt() or au[i + 1].toInt() == 0 && au[i + 2].toInt() == 1) {
                // Con start code de 4 bytes (`00 00 00 01`) la NALU empieza en el cero previo.
                val inicioNuevo = if (i > 0 && au[i - 1] == 0.toByte()) i - 1 else i
                val cabeceraNueva = i + 3
                if (cabeceraNueva >= au.size) break
                // Cierra la NALU anterior justo donde empieza esta
                if (inicioNalu >= 0) f(tipoNalu, inicioNalu, inicioNuevo)
                tipoNalu = au[cabeceraNueva].toInt() and 0x1f
                inicioNalu = inicioNuevo
                // Scanning resumes after the header byte, so the header is never taken as the
                // start of another start code.
                i = cabeceraNueva + 1
            } else {
                i++
            }
        }
        // The last NALU always runs to the end of the buffer, including any trailing zero bytes.
        if (inicioNalu >= 0) f(tipoNalu, inicioNalu, au.size)
    }

    /**
     * Extrae `(ancho, alto)` en píxeles del SPS (incluyendo recorte `crop`) de un buffer Annex B
     * cuya primera NALU sea el SPS. Devuelve `null` si no lo encuentra o no se puede leer.
     * Protegido contra excepciones por contrato.
     */
    fun dimensionesDelSps(spsAnnexB: ByteArray): Pair<Int, Int>? {
        // Primer start code del buffer; su NALU tiene que ser el SPS.
        var i = 0
        while (i + 2 < spsAnnexB.size &&
            !(spsAnnexB[i].toInt() or spsAnnexB[i + 1].toInt() == 0 && spsAnnexB[i + 2].toInt() == 1)
        ) {
            i++
        }
        // There must be a header byte after the start code, and its type must be 7. The RBSP
        // begins at i+4 because the SPS header is a single byte.
        if (i + 3 >= spsAnnexB.size || (spsAnnexB[i + 3].toInt() and 0x1f) != NALU_SPS) return null
        // Reading past the end of rbsp throws ArrayIndexOutOfBoundsException, and ue() errors on
        // too many zeros. Both cases, like any other throw, end in null.
        return try {
            val rbsp = quitarPrevencionEmulacion(spsAnnexB, i + 4) // cuerpo RBSP tras la cabecera
            val r = LectorBits(rbsp)
            val perfil = r.u(8)
            r.u(8) // byte de flags
            r.u(8) // nivel
            r.ue() // seq_parameter_set_id
            // When the profile carries no chroma fields, the value stays at 1 (4:2:0), and that
            // drives the crop units below.
            var cromatica = 1
            var colorSeparado = 0
            if (perfil in PERFILES_CON_CROMA) {
                cromatica = r.ue()
                if (cromatica == 3) colorSeparado = r.u(1)
                r.ue() // bit_depth_luma_minus8
                r.ue() // bit_depth_chroma_minus8
                r.u(1) // qpprime_y_zero_transform_bypass
                if (r.u(1) == 1) { // seq_scaling_matrix_present
                    val listas = if (cromatica != 3) 8 else 12
                    for (k in 0 until listas) {
                        if (r.u(1) == 1) { // seq_scaling_list_present
                            val tam = if (k < 6) 16 else 64
                            var ultima = 8
                            var siguiente = 8
                            for (j in 0 until tam) {
                                // Scaling lists are parsed only to move the bit position forward.
                                // Once siguiente reaches 0, no more deltas are read for that list.
                                if (siguiente != 0) siguiente = (ultima + r.se() + 256) % 256
                                ultima = if (siguiente == 0) ultima else siguiente
                            }
                        }
                    }
                }
            }
            r.ue() // log2_max_frame_num_minus4
            val tipoOrden = r.ue() // pic_order_cnt_type
            when (tipoOrden) {
                0 -> r.ue() // log2_max_pic_order_cnt_lsb_minus4
                1 -> {
                    r.u(1) // delta_pic_order_always_zero_flag
                    r.se() // offset_for_non_ref_pic
                    r.se() // offset_for_top_to_bottom_field
                    val n = r.ue() // num_ref_frames_in_pic_order_cnt_cycle
                    for (k in 0 until n) r.se()
                }
            }
            r.ue() // max_num_ref_frames
            r.u(1) // gaps_in_frame_num_value_allowed_flag
            val mbAncho = r.ue() + 1 // pic_width_in_mbs_minus1 + 1
            val mbAlto = r.ue() + 1 // pic_height_in_map_units_minus1 + 1
            val solosDeCuadro = r.u(1) // frame_mbs_only_flag
            if (solosDeCuadro == 0) r.u(1) // mb_adaptive_frame_field_flag
            r.u(1) // direct_8x8_inference_flag
            var recIzq = 0; var recDer = 0; var recArr = 0; var recAba = 0
            if (r.u(1) == 1) { // frame_cropping_flag — si recorta, 4 ue()
                recIzq = r.ue(); recDer = r.ue(); recArr = r.ue(); recAba = r.ue()
            }
            // Dimensiones de luma: macroblocks de 16 px; MapUnit vertical * (2 - solosDeCuadro)
            var anchoPx = mbAncho * 16
            // Example for 1920x1080: mbAncho=120 gives 1920. mbAlto=68 with solosDeCuadro=1 gives
            // 1088. A bottom crop of 4 in 4:2:0 removes 2*4, leaving 1080.
            var altoPx = mbAlto * (2 - solosDeCuadro) * 16
            val (kx, ky) = when (cromatica) {
                1 -> 2 to 2 // 4:2:0
                2 -> 2 to 1 // 4:2:2
                else -> 1 to 1 // 4:4:4 o color separado → sin recorte de croma
            }
            anchoPx -= kx * (recIzq + recDer)
            // In interlaced streams (solosDeCuadro=0), map units are field pairs, so both the
            // height and the vertical crop unit double.
            altoPx -= ky * ((2 - solosDeCuadro) * (recArr + recAba))
            // Unas dimensiones fuera de rango indican un SPS mal leído: mejor null que un tamaño absurdo.
            if (anchoPx !in 16..8192 || altoPx !in 16..8192) null else anchoPx to altoPx
        } catch (e: Throwable) {
            null
        }
    }

    /** Quita los bytes de emulación (`00 00 03` → `00 00`) filtrándolos desde [desde] hasta el final. */
    private fun quitarPrevencionEmulacion(datos: ByteArray, desde: Int): ByteArray {
        // Removing bytes only shrinks the data, so the tail length is an upper bound. The caller
        // keeps desde ≤ datos.size.
        val out = ByteArray(datos.size - desde)
        var o = 0
        var i = desde
        while (i < datos.size) {
            if (i + 2 < datos.size && datos[i] == 0.toByte() && datos[i + 1] == 0.toByte() && datos[i + 2] == 3.toByte()) {
                // The 03 is dropped and scanning continues after it, so back-to-back sequences
                // like 00 00 03 00 00 03 are each handled.
                out[o++] = 0; out[o++] = 0; i += 3
            } else out[o++] = datos[i++]
        }
        return out.copyOf(o)
    }

    /** Lector secuencial de bits MSB-first con exp-golomb (lo necesario del SPS). */
    private class LectorBits(private val datos: ByteArray) {
        private var pos = 0 // posición en bits

        /** Lee `n` (≤32) bits como entero sin signo. */
        fun u(n: Int): Int {
            var v = 0
            repeat(n) {
                // The byte index is pos/8, and bits are read MSB first (bit 7 - pos%8). Reading
                // past the end of datos throws.
                val bit = (datos[pos ushr 3].toInt() and 0xff) ushr (7 - (pos and 7)) and 1
                v = (v shl 1) or bit
                pos++
            }
            return v
        }

        /** Exp-golomb sin signo `ue(v)`. */
        fun ue(): Int {
            var ceros = 0
            // More than 31 leading zeros would overflow Int, so decoding stops with an error.
            while (u(1) == 0) {
                ceros++
                if (ceros > 31) error("exp-golomb desbocado")
            }
            if (ceros == 0) return 0
            // Example: bits 00101 give ceros=2, then (1 shl 2) - 1 + 0b01 = 4.
            return (1 shl ceros) - 1 + u(ceros)
        }

        /** Exp-golomb con signo `se(v)`. */
        fun se(): Int {
            val codigo = ue()
            // Mapping: 1→1, 2→-1, 3→2, 4→-2.
            return if (codigo and 1 != 0) (codigo + 1) / 2 else -(codigo / 2)
        }
    }
}
