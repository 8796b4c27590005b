/*
 * Launches the app and checks that it opens on the home tab. It also checks that each of four tabs
 * builds its own page and is the only tab drawn in the highlight text color.
 */
package org.pelratro.bienestar

import android.graphics.Color
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndNavigationTest {
    @Test
    fun startOpensTheHomeTab() {
        val app = startApp()
        val shown = texts(app)
        assertTrue(shown.containsAll(listOf("Hola, tripulante", "⌂   Antes del viaje", "✧   Durante la misión", "⌁   Después del viaje", "⌂\nInicio", "◎\nPerfil")))
        assertTrue(shown.any { it.endsWith("estado: JSON incluido con la aplicación") })
        assertTrue(views(app).any { it is GlbBodyView })
        assertTrue(views(app).any { it.contentDescription == "Mal" })
    }

    @Test
    fun eachTabBuildsItsPageAndIsHighlighted() {
        val app = startApp()
        // Inicio comes last, so the tour also checks going back to the start tab.
        mapOf("♡\nSignos" to "Seguimiento de misión", "▤\nHistorial" to "Historial", "◎\nPerfil" to "Perfil del tripulante", "⌂\nInicio" to "Hola, tripulante").forEach { (tab, heading) ->
            tap(app, tab)
            assertTrue(heading in texts(app))
            views(app).filterIsInstance<Button>().filter { it.text.contains('\n') }.forEach {
                // Tab buttons are picked out by the newline in their label; the tapped one must be
                // light grey and the rest darker.
                assertEquals(it.text.toString(), if (it.text == tab) Color.rgb(211, 215, 220) else Color.rgb(160, 164, 170), it.currentTextColor)
            }
        }
    }
}
