/*
 * Drives the check-in form and the signs page through the real screen. Each check-in clears
 * earlier notifications so that exactly one posted notification can be read back. The mood and
 * note decide its title and text. The signs test advances the main looper clock to see values
 * refresh every four seconds and stay inside fixed bands.
 */
package org.pelratro.bienestar

import android.os.Looper
import android.widget.EditText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckInAndSignsTest {
    private val medical = "Informa al responsable médico y evita continuar una actividad exigente; si es intenso o empeora, busca ayuda urgente."

    /**
     * Clears notifications first so that single() fails if a save posts none or more than one. An
     * empty mood taps no mood button, which is how the neutral case is reached.
     */
    private fun checkIn(app: MainActivity, mood: String, note: String): Pair<String, String> {
        app.getSystemService(android.app.NotificationManager::class.java).cancelAll()
        if (mood.isNotEmpty()) tap(app, mood)
        // The check-in screen is expected to hold exactly one text field, the note.
        views(app).filterIsInstance<EditText>().single().setText(note)
        tap(app, "Guardar registro en este dispositivo")
        return notifications(app).single()
    }

    @Test
    fun checkInStoresMoodNoteAndTimeAndNotifies() {
        grantNotifications()
        val app = startApp()
        assertEquals("Alerta de bienestar" to "Se registró malestar. $medical", checkIn(app, "Mal", "Dormí poco"))
        val saved = prefs("orbita_checkins")
        assertEquals("Mal", saved.getString("last_mood", null))
        assertEquals("Dormí poco", saved.getString("last_note", null))
        // Any positive epoch time passes, since the save time is not fixed in the test.
        assertTrue(saved.getLong("saved_at", 0) > 0)
    }

    @Test
    fun notificationTextFollowsMoodAndSymptomWords() {
        grantNotifications()
        val app = startApp()
        // With no mood chosen and no note, the mood is reported as neutral and no alert is raised.
        assertEquals("Registro guardado" to "Ánimo neutral registrado; no se detectó una alerta en este registro.", checkIn(app, "", ""))
        assertEquals("Alerta de bienestar" to "Se registró cansancio. Pausa la actividad, descansa e informa al responsable de misión si persiste.", checkIn(app, "Cansado", ""))
        // A symptom word in the note raises an alert even though the mood is good.
        assertEquals("Alerta de bienestar" to "Se registró un síntoma que requiere atención. $medical", checkIn(app, "Muy bien", "Náusea leve"))
        assertEquals("Registro guardado" to "Todo bien: estado de ánimo registrado sin alertas.", checkIn(app, "Bien", ""))
    }

    @Test
    fun signsValuesMoveInsideTheirBandsEveryFourSeconds() {
        val app = startApp()
        tap(app, "♡\nSignos")
        // Keyed by the unit suffix each value is shown with. Each value is split at its first
        // space into number and unit, and the number must fall in that unit's band.
        val bands = mapOf("lpm" to 62.0..88.0, "%" to 96.0..99.0, "°C" to 36.3..37.1, "h" to 5.0..9.0, "/100" to 10.0..65.0)
        val values = { texts(app).filter { it.matches(Regex("[0-9.]+ (lpm|%|°C|h|/100)")) } }
        val first = values()
        // Before the first four-second tick, the update label shows no time.
        assertEquals("Actualización: ", textStarting(app, "Actualización:"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(textStarting(app, "Actualización:").matches(Regex("Actualización: \\d\\d:\\d\\d:\\d\\d")))
        // 400 s is 100 further ticks, enough for the values to have changed at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400))
        assertNotEquals(first, values())
        assertEquals(5, values().size)
        values().forEach { assertTrue(it, it.substringBefore(' ').toDouble() in bands.getValue(it.substringAfter(' '))) }
    }
}
