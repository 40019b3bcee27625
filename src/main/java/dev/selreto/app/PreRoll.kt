package dev.selreto.app

/**
 * Lógica pura del "pre-roll" por keyframe del decodificador: tras [rearmar] se descartan las AUs
 * entrantes hasta el primer keyframe (IDR).
 *
 * Esta clase NO toca hardware — solo decide qué hacer con cada AU según su tipo (IDR/no-IDR).
 *
 * Uso:
 *   - para volver a esperar el primer keyframe: [rearmar]
 *   - en cada AU: [decidir]; según devuelva [Accion] (ver abajo)
 */
class PreRoll(private val repitePli: Long = 20) {

    /** Qué hacer con la AU recién llegada. */
    enum class Accion {
        /** Pasar la unidad al decodificador ya. Ya llegó el primer keyframe desde el último [rearmar]. */
        ENCOLAR,

        /** Descartar: aún no ha llegado un keyframe. */
        DESCARTAR,

        /** Descartar, y el llamador debe pedir un keyframe — la primera AU descartada tras
         *  [rearmar], y cada [repitePli]-ésima en adelante, hasta recibir el keyframe. */
        DESCARTAR_Y_PEDIR_KEYFRAME,
    }

    /** Verdadero entre un [rearmar] y el primer keyframe visto desde entonces. */
    @Volatile
    var esperandoKeyframe = true
        private set

    /** Cuántas AUs se han descartado desde el último [rearmar]. */
    @Volatile
    var descartadas: Long = 0
        private set

    /**
     * Vuelve a entrar en modo de espera: descarta todo hasta el próximo keyframe.
     */
    fun rearmar() {
        esperandoKeyframe = true
        descartadas = 0
    }

    /**
     * Decide el destino de la AU que acaba de llegar, según [traeIdr] (si la AU contiene algún
     * slice IDR — tipo 5 —, por ejemplo buscado con [H264.recorrerNalus]).
     */
    fun decidir(traeIdr: Boolean): Accion {
        // After the first keyframe, every AU is enqueued until rearmar(), whatever traeIdr says.
        if (!esperandoKeyframe) return Accion.ENCOLAR

        if (traeIdr) {
            esperandoKeyframe = false
            return Accion.ENCOLAR
        }

        // The counter only advances while waiting for a keyframe.
        descartadas += 1
        // 1.ª AU descartada desde el último [rearmar], y luego cada [repitePli]-ésima: se pide keyframe.
        return if (descartadas == 1L || descartadas % repitePli == 0L) {
            Accion.DESCARTAR_Y_PEDIR_KEYFRAME
        } else {
            Accion.DESCARTAR
        }
    }
}
