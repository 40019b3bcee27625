package dev.selreto.app

import dev.selreto.app.PreRoll.Accion.DESCARTAR
import dev.selreto.app.PreRoll.Accion.DESCARTAR_Y_PEDIR_KEYFRAME
import dev.selreto.app.PreRoll.Accion.ENCOLAR
import org.junit.Assert.assertEquals
import org.junit.Test

/** Pre-roll por keyframe. */
class PreRollTest {
    @Test
    fun descartaHastaElIdrPidiendoKeyframeYRearmarEmpiezaDeNuevo() {
        val preRoll = PreRoll(repitePli = 3)
        val antes = List(7) { preRoll.decidir(false) }
        assertEquals(listOf(DESCARTAR_Y_PEDIR_KEYFRAME, DESCARTAR, DESCARTAR_Y_PEDIR_KEYFRAME, DESCARTAR,
            DESCARTAR, DESCARTAR_Y_PEDIR_KEYFRAME, DESCARTAR), antes)
        assertEquals(listOf(ENCOLAR, ENCOLAR, ENCOLAR), listOf(true, false, false).map { preRoll.decidir(it) })

        preRoll.rearmar()
        assertEquals(listOf(DESCARTAR_Y_PEDIR_KEYFRAME, DESCARTAR, ENCOLAR),
            listOf(false, false, true).map { preRoll.decidir(it) })
    }
}
