/*
 * Covers the effects card and the data card on the signs and home screens. Profile duration and
 * cached values are seeded through shared preferences before startApp. JSON files are fed in
 * through the import button by answering the document picker's request with a temporary file. Each
 * import is followed by settle, so the worker's parsing and the posted UI updates are complete
 * before texts are read.
 */
package org.pelratro.bienestar

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EffectsAndDataTest {
    /**
     * Each missing line fails with its own text as the message.
     */
    private fun assertShown(app: MainActivity, vararg lines: String) = lines.forEach { assertTrue(it, it in texts(app)) }

    /** Picks a file through the data card's import button, as the document picker would hand it back. */
    private fun import(app: MainActivity, json: String): Intent {
        tap(app, "Importar JSON")
        val request = shadowOf(app).nextStartedActivityForResult
        val file = File.createTempFile("riesgo", ".json").apply { deleteOnExit(); writeText(json) }
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle(app)
        return request.intent
    }

    @Test
    fun effectsCardUsesTheProfileDurationAndGuidanceOpensAndCloses() {
        // A profile duration of 365 days is the horizon that every index on the card is computed
        // from.
        prefs("orbita_profile").edit().putString("mission_day", "365").commit()
        val app = startApp()
        tap(app, "♡\nSignos")
        assertShown(app, "Horizonte: 365 días · duración fija del perfil · insumos provisionales", "Hueso (columna): 84.0 % de índice estimado",
            "Hueso (fémur): 85.2 % de índice estimado", "Músculo (piernas): 100.0 % de índice estimado",
            "Índice cardíaco: pendiente · necesita radiación y una respuesta válida de la API.")
        // Looked up again on each call, so every assertion sees the current visibility of the
        // guidance text.
        val body = { views(app).first { it is android.widget.TextView && it.text.startsWith("La estimación usa la duración fija (365 días)") } }
        assertEquals(View.GONE, body().visibility)
        // The header's sign changes from plus to minus when the guidance opens. That is why the
        // closing tap uses the minus label.
        tap(app, "＋  Huesos · cómo revisar")
        assertEquals(View.VISIBLE, body().visibility)
        tap(app, "−  Huesos · cómo revisar")
        assertEquals(View.GONE, body().visibility)
        assertShown(app, "＋  Huesos · cómo revisar")
    }

    @Test
    fun effectsCardFallsBackToTheJsonDayAndCountsCachedFlares() {
        // A profile day of "0" falls back to the JSON mission day of 180. The cached array of four
        // empty objects is counted as four flare events.
        prefs("orbita_profile").edit().putString("mission_day", "0").commit()
        prefs("orbita_data").edit().putString("donki_flares", "[{},{},{},{}]").commit()
        val app = startApp()
        tap(app, "♡\nSignos")
        // At 180 days the indices are lower than at 365: spine 43.5 against 84.0, and legs muscle
        // 75.0 against 100.0.
        assertShown(app, "Horizonte: 180 días · día de misión del JSON (provisional) · insumos provisionales", "Hueso (columna): 43.5 % de índice estimado",
            "Hueso (fémur): 42.0 % de índice estimado", "Músculo (piernas): 75.0 % de índice estimado", "Corazón: 46.0 % de índice estimado · 4 eventos de la API")
    }

    @Test
    fun dataCardShowsTheBundledValuesThenTheSchemaFileInputs() {
        // A fresh start with no imported JSON shows the bundled radiation and CO₂ values.
        assertShown(startApp(), "Radiación: 20.0 µSv/h · provisional: estimación media, no dosimetría personal", "CO₂ cabina: 2.5 mmHg · referencia típica, sin lectura en vivo")
        // The cached "{}" makes the next start offer the import button used below.
        prefs("orbita_data").edit().putString("imported_json", "{}").commit()
        val app = startApp()
        import(app, """{"schema_version": "2", "generated_at_utc": "2026-11-30", "inputs": {
            "iss_dosetel_absorbed_dose_rate": {"absorbed_dose_rate_mean_ugy_h": 12.5, "period_start": "2024-03"},
            "solar_flares_last_30_days": {"value": "pendiente", "status": "sin consulta"}}}""")
        // A schema-2 file supplies only the keys under inputs. CO₂ is absent, so it shows no
        // value, and a flare entry with a non-numeric value is shown as missing rather than as
        // zero.
        assertShown(app, "JSON · fecha 2026-11-30 · estado: Importado desde archivo · guardado sin conexión",
            "Radiación DosTel: 12.5 µGy/h · referencia histórica (2024-03)", "CO₂ cabina: sin dato · no incluido en este JSON", "Llamaradas DONKI: sin dato (sin consulta) · no se asume cero")
        // The bundled radiation line is replaced, not shown next to the DosTel line.
        assertFalse(texts(app).any { it.startsWith("Radiación: ") })
    }

    @Test
    fun invalidLoadedJsonOffersImportAndAValidFileIsAdoptedAndKept() {
        // mission_day as a string makes the cached JSON invalid, so the status reads unavailable
        // and import is offered.
        prefs("orbita_data").edit().putString("imported_json", """{"mission_day": "12"}""").commit()
        val app = startApp()
        assertTrue(texts(app).any { it.endsWith("estado: JSON no disponible") })
        val valid = """{"generated": "2026-12-01", "mission_day": 30, "radiation_uSv_h": 5, "cabin_co2_mmHg": 3.1, "sources": ["sensor"]}"""
        val request = import(app, valid)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        assertEquals("application/json", request.type)
        assertEquals("JSON importado y disponible sin conexión", ShadowToast.getTextOfLatestToast())
        // Once a valid file is adopted, the import button is no longer shown.
        assertFalse("Importar JSON" in texts(app))
        // The file is stored exactly as read, so a restarted app parses the same text.
        assertEquals(valid, prefs("orbita_data").getString("imported_json", null))
        assertShown(startApp(), "JSON · fecha 2026-12-01 · estado: JSON importado (caché local)")
    }

    @Test
    fun invalidFilesAreRefusedWithTheirFirstProblem() {
        // The cached "{}" must remain after every refused file, which shows that nothing was
        // written.
        prefs("orbita_data").edit().putString("imported_json", "{}").commit()
        val app = startApp()
        val fields = """"radiation_uSv_h": 1, "cabin_co2_mmHg": 1"""
        // Each file breaks one rule, and the toast names the first problem found. The mapOf
        // entries run in the order written.
        mapOf(
            """{"mission_day": "12", $fields}""" to "mission_day debe ser un número.",
            """{"mission_day": 12, "radiation_uSv_h": -1, "cabin_co2_mmHg": 1}""" to "radiation_uSv_h debe ser un número mayor o igual a 0.0.",
            """{"mission_day": 12.5, $fields}""" to "mission_day debe ser un número entero de días.",
            """{"mission_day": 12, $fields, "sources": "NASA"}""" to "sources debe ser una lista (array) JSON.",
            """{"mission_day": 12, $fields, "sources": ["NASA", 7]}""" to "Cada elemento de sources debe ser texto.",
            """{"schema_version": "2"}""" to "El esquema 2 requiere un objeto inputs."
        ).forEach { (json, problem) ->
            import(app, json)
            assertEquals("JSON no compatible: $problem No se guardaron cambios.", ShadowToast.getTextOfLatestToast())
            assertEquals("{}", prefs("orbita_data").getString("imported_json", null))
            assertTrue(texts(app).any { it.endsWith("estado: JSON no disponible") })
        }
    }
}
