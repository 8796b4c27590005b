/*
 * Launches the app under Robolectric and checks how its startup space-weather refresh fills the
 * orbita_data preferences and the screen. One test serves five flare events from a DonkiStub
 * process and points donki.url at it before launch. The other starts no server and checks that the
 * cached list survives.
 */
package org.pelratro.bienestar

import java.io.File
import java.net.ServerSocket
import java.time.LocalDate
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SpaceWeatherTest {
    /**
     * Read at construction and restored after each test, so a changed URL does not leak into the
     * next test.
     */
    private val closedPort = System.getProperty("donki.url")
    private var stub: Process? = null

    @After
    fun stopStub() {
        stub?.destroy()
        System.setProperty("donki.url", closedPort)
    }

    @Test
    fun startupRefreshStoresTheStandInEventsAndTheCardListsThree() {
        val day = { ago: Long -> LocalDate.now().minusDays(ago).toString() }
        val events = File.createTempFile("flares", ".json").apply {
            deleteOnExit()
            // Events 0 to 4 begin 40, 12, 5, 3 and 1 days ago; the asserts expect four to be
            // stored and only indexes 1 to 3 to be listed.
            writeText(JSONArray(listOf(40L, 12L, 5L, 3L, 1L).mapIndexed { i, ago -> mapOf("flrID" to "F$i", "beginTime" to "${day(ago)}T10:0${i}Z", "classType" to "M$i.0") }).toString())
        }
        // Port 0 lets the OS pick a free port, and closing the socket at once leaves that port for
        // the server to bind.
        val port = ServerSocket(0).use { it.localPort }
        stub = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/DonkiStub.java", "$port", events.path).start()
        // Blocking here keeps the app's first request from reaching an unbound port.
        stub!!.inputStream.bufferedReader().readLine() // the stand-in says when it listens
        System.setProperty("donki.url", "http://127.0.0.1:$port/DONKI-API/get/FLR")

        val app = startApp()
        val data = prefs("orbita_data")
        assertTrue(data.getString("donki_status", "")!!.startsWith("API actualizada"))
        assertEquals(4, JSONArray(data.getString("donki_flares", "[]")).length())
        assertTrue(texts(app).any { it.endsWith(" · 4 eventos en respuesta API guardada") })
        assertEquals(listOf("• ${day(12)}T10:01Z · clase M1.0", "• ${day(5)}T10:02Z · clase M2.0", "• ${day(3)}T10:03Z · clase M3.0"), texts(app).filter { it.startsWith("• ") })
    }

    @Test
    fun failedRefreshKeepsTheCacheAndTheButtonSaysSo() {
        val cached = """[{"beginTime":"2026-01-02T03:04Z","classType":"X1.0"}]"""
        prefs("orbita_data").edit().putString("donki_flares", cached).commit()
        val app = startApp()
        val status = prefs("orbita_data").getString("donki_status", "")!!
        // No server runs, so the refresh must fail; any reason text may sit in the parentheses.
        assertTrue(status, status.matches(Regex("Error de conexión \\(.+\\); mostrando caché")))
        assertEquals(cached, prefs("orbita_data").getString("donki_flares", ""))
        assertTrue("$status · 1 eventos en respuesta API guardada" in texts(app))
        tap(app, "Actualizar API de clima espacial")
        assertEquals(status, ShadowToast.getTextOfLatestToast())
    }
}
