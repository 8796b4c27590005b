/*
 * Drives the home and history pages through the startApp, scan and tap helpers, checking the
 * visible texts and the latest alert dialog. Each test makes two scans, then checks the list order
 * and which page a tapped scan opens.
 */
package org.pelratro.bienestar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StageAndHistoryTest {
    private val departure = "Escaneo al salir del planeta"
    private val stay = "Nuevo escaneo durante la estancia"

    @Test
    fun duringCardOpensTheNewestScanListsBothSubStagesAndSelectsATappedRow() {
        val app = startApp()
        scan(app, 1, 0)
        scan(app, 2, 1)
        tap(app, "⌂\nInicio")
        tap(app, "✧   Durante la misión")
        val titles = { texts(app).filter { it == departure || it == stay } }
        assertTrue("Durante la misión" in texts(app))
        // The first title follows the selected scan, here the newest, while the next two list both
        // sub-stages in a fixed order.
        assertEquals(listOf(stay, stay, departure), titles())
        tap(app, departure)
        assertEquals(listOf(departure, stay, departure), titles())
        tap(app, "◉  Escanear al salir del planeta")
        assertEquals("¿Qué situación quieres evaluar? (simulación)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun historyListsNewestFirstAndOpensTheTappedScanOnItsStage() {
        val app = startApp()
        tap(app, "▤\nHistorial")
        assertTrue("▤   Aún no hay escaneos" in texts(app))
        scan(app, 0, 4)
        scan(app, 3, 0)
        tap(app, "▤\nHistorial")
        // Newest first, so the scan made second is listed on top.
        assertEquals(listOf("Escaneo posterior · regreso", "Escaneo inicial · antes del viaje"), texts(app).filter { it.startsWith("Escaneo ") })
        assertTrue(texts(app).any { it.startsWith("●  Zonas marcadas: esqueleto") })
        tap(app, "Escaneo inicial · antes del viaje")
        // Opening the older entry shows it on its own stage page together with its evaluated
        // situation.
        assertTrue(texts(app).containsAll(listOf("Antes del viaje", "Situación evaluada: Exposición a radiación espacial · simulación")))
    }
}
