/*
 * Fills the profile fields, found by their content descriptions, and presses save. A blank name or
 * a non-numeric age is refused with a toast and nothing is stored. A valid save stores every field
 * trimmed, with empty strings for untouched optional fields, and the greeting shows the name.
 */
package org.pelratro.bienestar

import android.content.Context
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private fun save(app: MainActivity, vararg values: Pair<String, String>) {
        // Fields are matched by content description, so the labels must equal the descriptions the
        // app sets.
        values.forEach { (label, value) -> views(app).filterIsInstance<EditText>().first { it.contentDescription == label }.setText(value) }
        tap(app, "Guardar perfil en este dispositivo")
    }

    @Test
    fun profileSavesTrimmedValuesOnlyWithNameAndNumericAge() {
        val app = startApp()
        val prefs = app.getSharedPreferences("orbita_profile", Context.MODE_PRIVATE)
        tap(app, "◎\nPerfil")
        // A name of only spaces and an age with trailing text are each refused.
        listOf("  " to "35", "Alex" to "35 años").forEach { (name, age) ->
            save(app, "Nombre" to name, "Edad" to age)
            assertEquals("Agrega un nombre y una edad válida para guardar el perfil", ShadowToast.getTextOfLatestToast())
            assertTrue(prefs.all.isEmpty())
        }
        save(app, "Nombre" to "  Alex Rivera ", "Edad" to "35", "Tipo de sangre (opcional)" to " O+ ", "Duración total de misión (días)" to "180 ")
        // Surrounding spaces are removed from every value. Fields left empty are still stored, as
        // empty strings.
        assertEquals(mapOf("name" to "Alex Rivera", "age" to "35", "blood" to "O+", "allergies" to "", "conditions" to "", "contact" to "", "mission_day" to "180"), prefs.all)
        assertEquals("Perfil guardado en este dispositivo", ShadowToast.getTextOfLatestToast())
        assertTrue("Hola, Alex Rivera" in texts(app))
    }
}
