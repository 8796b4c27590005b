/*
 * Tests the 3D body figure in two ways. The first starts the whole app and polls its caption while
 * the model loads on its own thread and posts the result to the main looper. The second builds
 * views directly with fixed zone sets and checks which mesh names each set marks.
 */
package org.pelratro.bienestar

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BodyFigureTest {
    @Test
    fun previewCaptionReportsTheLoadedModel() {
        val app = startApp()
        // Matches the first text in any of the three caption states: loading, loaded, or failed to
        // load.
        val caption = { texts(app).first { it.startsWith("Cargando modelo 3D") || it.startsWith("Modelo 3D") || it.startsWith("No se pudo") } }
        val until = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s. The loader thread posts the caption to the main looper, so each
        // pass idles the looper to deliver it.
        while (caption().startsWith("Cargando") && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The count is one per mesh primitive read from the bundled file.
        assertEquals("Modelo 3D cargado · 5 mallas · arrastra la figura para girarla", caption())
    }

    @Test
    fun meshesTurnRedByTheirZones() {
        val context = RuntimeEnvironment.getApplication()
        // Muscle has no mesh of its own, so it marks the skeleton mesh instead.
        val muscle = GlbBodyView(context, setOf("muscle"))
        assertTrue(muscle.isMarked("skeleton"))
        assertFalse(muscle.isMarked("heart"))
        assertTrue(GlbBodyView(context, setOf("lungs")).isMarked("lungs"))
        // "body" marks every mesh, even one whose name matches no zone.
        assertTrue(GlbBodyView(context, setOf("body")).isMarked("organs"))
        assertFalse(GlbBodyView(context, emptySet()).isMarked("brain"))
    }
}
