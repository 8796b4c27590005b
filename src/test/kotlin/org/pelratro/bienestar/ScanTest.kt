/*
 * Saves scans through the home screen's two dialogs and reads them back from shared preferences as
 * a JSON array. Heart rate is set by reflection on the activity's private demo vitals map. Zones,
 * stability, the after-stage effects text and notifications are then checked against it.
 * Notification tests either grant the permission first or answer the permission request by hand.
 */
package org.pelratro.bienestar

import android.Manifest
import android.content.pm.PackageManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    /**
     * Reads a saved scan's zones array as a list of strings, in stored order.
     */
    private val zones = { scan: JSONObject -> (0 until scan.getJSONArray("zones").length()).map { scan.getJSONArray("zones").getString(it) } }

    @Suppress("UNCHECKED_CAST")
    private fun setHeartRate(app: MainActivity, hr: Double) {
        (MainActivity::class.java.getDeclaredField("demoVitals").apply { isAccessible = true }.get(app) as MutableMap<String, Double>)["hr"] = hr
    }

    @Test
    fun scanFromHomeIsStoredOpensItsStageAndNotifies() {
        grantNotifications()
        val app = startApp()
        // Stage row 0 and scenario row 0 give the initial scan in nominal orbit.
        scan(app, 0, 0)
        val saved = savedScans().getJSONObject(0)
        assertEquals(listOf("before", "Órbita nominal", "Escaneo inicial · antes del viaje"), listOf("stage", "scenario", "title").map(saved::getString))
        assertTrue(texts(app).containsAll(listOf("Antes del viaje", "Situación evaluada: Órbita nominal · simulación", "Mostrando este escaneo en la figura 3D")))
        assertEquals("Escaneo guardado en su etapa y en Historial", ShadowToast.getTextOfLatestToast())
        assertEquals("Escaneo registrado", notifications(app).single().first)
    }

    @Test
    fun vitalsZonesComeFirstAndEvaCanTakeTheHeartOutOfRange() {
        grantNotifications()
        val app = startApp()
        setHeartRate(app, 80.0)
        // From a heart rate of 80, scenario row 1 stores 105 and marks only the heart zone, so the
        // scan is not stable.
        scan(app, 0, 1)
        val eva = savedScans().getJSONObject(0)
        assertEquals(105.0, eva.getJSONObject("vitals").getDouble("hr"), 0.0)
        assertEquals(listOf("heart"), zones(eva))
        assertFalse(eva.getBoolean("stable"))
        assertTrue("●  Indicadores simulados fuera de rango ilustrativo" in texts(app))
        assertTrue(notifications(app).single().second.startsWith("Indicadores de demostración fuera del rango configurado (frecuencia cardíaca)."))
        setHeartRate(app, 110.0)
        // With a rate of 110 and scenario row 4, the heart zone from the vitals comes before the
        // scenario's bones and brain zones.
        scan(app, 0, 4)
        assertEquals(listOf("heart", "bones", "brain"), zones(savedScans().getJSONObject(1)))
    }

    @Test
    fun afterStageAddsTheDurationIndicesOrSaysTheyArePending() {
        // Stage row 3 is the after stage. A profile duration of 180 days gives it computed indices
        // and the bones and muscle zones.
        prefs("orbita_profile").edit().putString("mission_day", "180").commit()
        val app = startApp()
        scan(app, 3, 0)
        val after = savedScans().getJSONObject(0)
        assertEquals(listOf("bones", "muscle"), zones(after))
        val effects = after.getString("effects")
        listOf("índice óseo 43.5% (radiación provisional)", "índice de fémur 42.0% · músculo 75.0%", "índice cardíaco pendiente").forEach { assertTrue(effects, effects.contains(it)) }
        assertTrue(texts(app).any { it.startsWith("Efectos acumulados estimados: ") })
        prefs("orbita_profile").edit().clear().commit()
        // With no profile duration and a JSON mission day of 0, no duration is available.
        prefs("orbita_data").edit().putString("imported_json", """{"mission_day": 0, "radiation_uSv_h": 1, "cabin_co2_mmHg": 1}""").commit()
        val noDuration = startApp()
        scan(noDuration, 3, 0)
        val pending = savedScans().getJSONObject(1)
        assertTrue(pending.getString("effects").contains("pendientes: ingresa duración total en Perfil"))
        // With the indices pending, no zones are marked.
        assertEquals(emptyList<String>(), zones(pending))
    }

    @Test
    fun historyKeepsTheNewest300Scans() {
        // Seeds 300 entries with times 1 to 300. One more scan pushes out the oldest, so the list
        // stays at 300: time 2 comes first and the new scan is last.
        prefs("orbita_mission_scans").edit().putString("entries", JSONArray((1..300).map { JSONObject().put("time", it).put("stage", "before") }).toString()).commit()
        val app = startApp()
        scan(app, 0, 0)
        val kept = savedScans()
        assertEquals(300, kept.length())
        assertEquals(2L, kept.getJSONObject(0).getLong("time"))
        assertEquals("Órbita nominal", kept.getJSONObject(299).getString("scenario"))
    }

    @Test
    fun fatigueSleepAndCo2LeakScansCarryTheirHazard() {
        grantNotifications()
        val app = startApp()
        // Scenario rows 9 and 6 share the fatigue hazard, and row 8 gives the CO₂ hazard.
        // Notifications are cleared each round so that single() sees only the current scan's
        // notification.
        mapOf(9 to "Fatiga o descanso insuficiente simulado.", 6 to "Fatiga o descanso insuficiente simulado.", 8 to "Fuga de CO₂ simulada.").forEach { (scenario, hazard) ->
            app.getSystemService(android.app.NotificationManager::class.java).cancelAll()
            scan(app, 0, scenario)
            val (title, text) = notifications(app).single()
            assertEquals("Alerta de bienestar · Escaneo inicial · antes del viaje", title)
            assertTrue(text, text.startsWith(hazard))
        }
    }

    @Test
    fun notificationWaitsForThePermissionAndAGrantPostsIt() {
        val app = startApp()
        // Without the permission, nothing is posted and the notification permission is requested.
        scan(app, 0, 0)
        assertTrue(notifications(app).isEmpty())
        val request = shadowOf(app).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        grantNotifications()
        // The grant is recorded before the callback, so the held notification can be posted.
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Escaneo registrado", notifications(app).single().first)
    }

    @Test
    fun deniedPermissionShowsTheToastAndPostsNothing() {
        val app = startApp()
        scan(app, 0, 0)
        val request = shadowOf(app).lastRequestedPermission
        // A denial gives the settings toast, and the held notification is not posted.
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permite notificaciones en Ajustes para recibir alertas de bienestar", ShadowToast.getTextOfLatestToast())
        assertTrue(notifications(app).isEmpty())
    }
}
