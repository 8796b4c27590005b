/*
 * Runs a single-activity wellness dashboard for a simulated space-mission crew member. Every
 * screen is built in code, and the whole view tree is rebuilt with setContentView(buildScreen())
 * whenever state changes. State lives in fields (active tab, selected stage and scan, loaded risk
 * JSON, cached flare list, simulated vitals) and is persisted to several SharedPreferences files,
 * so each rebuild simply reads it again. A main-thread Handler nudges the demo vitals every 4
 * seconds, while one background thread fetches solar-flare events and then posts a rebuild to the
 * UI thread. Saving a scan combines the demo vitals, a chosen scenario and the loaded JSON into a
 * record that is appended to history and followed by a local notification.
 */
package org.pelratro.bienestar

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * All screen state is held in fields of this activity; only what is written to the 'orbita_data',
 * 'orbita_profile', 'orbita_checkins' and 'orbita_mission_scans' preferences outlives the
 * instance.
 */
class MainActivity : Activity() {
    /**
     * One selectable simulation case. When a scan is saved, the deltas are added to a copy of the
     * demo vitals, impact is appended to the scan's effects text, and every redZones entry is
     * marked whatever the vitals are. The id is what saveMissionScan, notifyScan and the stage
     * page branch on; label is shown to the user and stored as 'scenario'.
     */
    private data class ScanScenario(
        val id:String,
        val label:String,
        val note:String,
        val heartRateDelta:Double=0.0,
        val stressDelta:Double=0.0,
        val sleepDelta:Double=0.0,
        val impact:String="",
        val redZones:Set<String> = emptySet()
    )

    /**
     * Order matters: chooseScanScenario lists the labels in this order and maps the clicked index
     * straight back into this list. Ids must stay unique and must match the when-branches in
     * saveMissionScan, the hazard cases in notifyScan and the highlight set in
     * buildMissionStagePage.
     */
    private val scanScenarios = listOf(
        ScanScenario("nominal", "Órbita nominal", "Referencia de demostración; conserva los signos simulados actuales."),
        ScanScenario(
            "eva", "Actividad extravehicular (EVA)",
            "Esfuerzo añadido a frecuencia cardíaca y estrés de demostración; no predice una respuesta individual.",
            heartRateDelta = 25.0, stressDelta = 18.0
        ),
        ScanScenario("microgravity", "Microgravedad prolongada", "Contexto de misión; hueso y músculo no se miden con este escaneo."),
        ScanScenario("solar", "Evento o tormenta solar", "Contexto ambiental de DONKI; no equivale a dosis personal de radiación."),
        ScanScenario(
            "radiation", "Exposición a radiación espacial",
            "Simulación educativa: las zonas rojas son áreas de interés potencial, no daños confirmados.",
            impact = "La radiación espacial puede aumentar riesgos para varios tejidos; los riesgos estudiados incluyen cáncer, sistema cardiovascular, sistema nervioso central y efectos agudos. Se necesitan dosis medidas y evaluación especializada para valorar a una persona.",
            redZones = setOf("bones", "heart", "brain")
        ),
        ScanScenario(
            "cabin_co2", "Aumento de CO₂ en cabina",
            "Situación ambiental simulada; el JSON no tiene una lectura confirmada de CO₂."
        ),
        ScanScenario("sleep", "Descanso insuficiente", "Sueño y estrés se modifican como datos de demostración, no como mediciones.", stressDelta = 15.0, sleepDelta = -2.5),
        ScanScenario(
            "solar_storm", "Tormenta solar",
            "Alerta ambiental simulada. Los eventos DONKI no indican dosis recibida por la tripulación."
        ),
        ScanScenario(
            "co2_leak", "Fuga de CO₂ en cabina",
            "Fuga simulada: pulmones en rojo como zona de atención educativa; no hay concentración confirmada ni lesión medida.",
            impact = "Revisar ventilación y sensores de CO₂ en un escenario de entrenamiento.",
            redZones = setOf("lungs")
        ),
        ScanScenario(
            "fatigue", "Fatiga del tripulante",
            "Fatiga simulada: cerebro/SNC se destaca como área de atención cognitiva, no como daño.",
            stressDelta = 20.0,
            sleepDelta = -3.0,
            impact = "El sueño y la carga de trabajo pueden afectar alerta y desempeño; los valores mostrados son demostrativos.",
            redZones = setOf("brain")
        ),
        ScanScenario(
            "solar_weather", "Erupciones solares y clima espacial",
            "Muestra el contexto de eventos espaciales consultados; no calcula exposición individual."
        ),
        ScanScenario(
            "space_biology", "Biología del vuelo espacial",
            "Escenario educativo de cambios investigados durante el vuelo espacial; no estima la biología de una persona.",
            impact = "Hueso y músculo se destacan como áreas de estudio; el modelo muscular usa el esqueleto como referencia visual.",
            redZones = setOf("bones", "muscle")
        ),
        ScanScenario(
            "radiation_dosimetry", "Dosimetría de radiación",
            "La dosimetría requiere lecturas y periodo de exposición; el dato DosTel disponible es histórico, no de la tripulación.",
            impact = "Esqueleto, corazón y cerebro se marcan como referencias educativas de tejidos de interés, no como daños ni una medición de dosis.",
            redZones = setOf("bones", "heart", "brain")
        ),
        ScanScenario(
            "iss_telemetry", "Telemetría de cabina ISS",
            "Vista de entrenamiento: el proyecto no incluye una conexión validada a sensores en vivo de la cabina ISS."
        )
    )

    /**
     * Text and accent colours shared by every view builder; mint is also the fill of actionButton
     * and the colour of the selected navigation tab.
     */
    private val ink = Color.rgb(245, 246, 248)
    private val muted = Color.rgb(160, 164, 170)
    private val mint = Color.rgb(211, 215, 220)
    private val backgroundColor = Color.BLACK
    /**
     * Semi-transparent card fill (alpha 205 of 255) used by card().
     */
    private val panel = Color.argb(205, 31, 32, 35)
    /**
     * Label of the last tapped mood button. It stays empty if none was tapped, and notifyCheckIn
     * then takes the neutral branch unless the note names a symptom.
     */
    private var selectedMood = ""
    /**
     * Selects what buildScreen draws. 'Inicio', 'Signos', 'Historial' and 'Perfil' come from the
     * navigation bar; 'Etapa' is set only by code that opens a mission stage. Any other value
     * draws just the header and the navigation.
     */
    private var activeTab = "Inicio"
    /**
     * Risk inputs currently shown. Only onCreate and a successful import replace this object; the
     * network fetch never does.
     */
    private var sourceJson = JSONObject()
    /**
     * Last successfully fetched flare events. refreshSolarFlares writes it on the worker thread,
     * and the UI builders and scan saving read it.
     */
    private var flareJson = JSONArray()
    private var flareStatus = "Aún no consultada"
    private var sourceStatus = "JSON local"
    /**
     * True only when sourceJson passed validateRiskJson. While it is false, the data card offers
     * the import button.
     */
    private var jsonConnected = false
    /**
     * Separates "no valid API answer yet" from "the API answered with zero events". It turns true
     * after a successful fetch, or at start-up if a fetched list was ever stored. While it is
     * false, flare counts and the heart index are reported as pending.
     */
    private var flareDataKnown = false
    /**
     * Single worker thread, so overlapping refreshes (start-up plus button taps) run one after
     * another instead of at the same time.
     */
    private val io = Executors.newSingleThreadExecutor()

    // Signos vitales simulados que se actualizan cada 4 segundos.
    private val demoVitals = mutableMapOf(
        "hr" to 72.0,
        "spo2" to 98.0,
        "temp" to 36.7,
        "sleep" to 7.2,
        "stress" to 28.0
    )
    /**
     * Bound to the main looper, so demoTick runs on the UI thread and may change TextViews
     * directly.
     */
    private val demoHandler = Handler(Looper.getMainLooper())
    /**
     * Maps a vitals key to the TextView that shows it. buildSignsPage fills it and
     * updateDemoVitals writes through it, so the keys must match demoVitals.
     */
    private val demoValueViews = mutableMapOf<String, TextView>()
    /**
     * Stamp TextView on the Signs page, rewritten in place on each tick.
     */
    private var demoStampView: TextView? = null
    /**
     * Time of the last vitals change as HH:mm:ss. It stays empty until the first tick or scan, so
     * the Signs page can show 'Actualización: ' with nothing after it.
     */
    private var demoStamp = ""
    /**
     * Self-rescheduling tick: each run updates the values and then posts itself again 4000 ms
     * later. The loop continues until onDestroy removes the callback.
     */
    private val demoTick = object : Runnable {
        override fun run() {
            updateDemoVitals()
            demoHandler.postDelayed(this, 4000)
        }
    }
    /**
     * All saved scans in insertion order, oldest first. After every save the list is mirrored to
     * the 'entries' key of 'orbita_mission_scans' and capped at 300 entries.
     */
    private var missionScans = JSONArray()
    /**
     * Stage key for the 'Etapa' page: 'before', 'during', 'during_stay', 'during_departure' or
     * 'after'.
     */
    private var selectedPhase = "before"
    /**
     * 'time' value of the scan to show on the stage page. Null means the newest scan of the stage
     * is used.
     */
    private var selectedScanTime: Long? = null
    /**
     * The most recently built 3D view. Each rebuild replaces it, and onPause/onResume are
     * forwarded only to this one.
     */
    private var bodyModelView: GlbBodyView? = null
    /**
     * Holds one notification (title, message) while the permission prompt is open. A second
     * request made before the answer overwrites it.
     */
    private var pendingNotification: Pair<String, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Status and navigation bars use the same black as the layout, and a systemUiVisibility of
        // 0 clears any UI flags.
        window.statusBarColor = backgroundColor
        window.navigationBarColor = backgroundColor
        window.decorView.systemUiVisibility = 0
        // The imported JSON takes precedence over the bundled asset. If the asset cannot be read,
        // the source becomes '{}', which fails validation because the required numeric fields are
        // missing.
        val prefs = getSharedPreferences("orbita_data", Context.MODE_PRIVATE)
        val imported = prefs.getString("imported_json", null)
        val raw = imported ?: runCatching { assets.open("risk_inputs.json").bufferedReader().use { it.readText() } }.getOrDefault("{}")
        // Si el JSON importado estaba guardado, se usa sin depender de la red.
        sourceJson = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
        // Validation decides only the status label and whether the import button appears. An
        // invalid object is still kept and read with opt-calls, so its missing fields show as 'sin
        // dato'.
        jsonConnected = validateRiskJson(sourceJson) == null
        // Order of checks: invalid first, then imported, then bundled. A valid imported cache is
        // therefore labelled as such even though the asset also exists.
        sourceStatus = when {
            !jsonConnected -> "JSON no disponible"
            imported != null -> "JSON importado (caché local)"
            else -> "JSON incluido con la aplicación"
        }
        // Cargar eventos guardados anteriormente para que estén disponibles sin red.
        flareJson = runCatching { JSONArray(prefs.getString("donki_flares", "[]")) }.getOrDefault(JSONArray())
        // Status saved by the last fetch attempt, whether it succeeded or failed, so the offline
        // text is whatever was written then.
        flareStatus = prefs.getString("donki_status", "Aún no consultada") ?: "Aún no consultada"
        // Only a successful fetch writes 'donki_flares'; failures write only the status. The key's
        // presence therefore proves that at least one valid API answer was received at some point.
        flareDataKnown = prefs.contains("donki_flares")
        // A corrupted history string falls back to an empty list instead of crashing start-up.
        missionScans = runCatching { JSONArray(getSharedPreferences("orbita_mission_scans", Context.MODE_PRIVATE).getString("entries", "[]")) }.getOrDefault(JSONArray())
        // The screen is drawn from cached data first, so the UI does not wait for the network.
        setContentView(buildScreen())
        // When the fetch finishes it triggers a second full rebuild, whether it succeeded or not.
        refreshSolarFlares() // actualización en segundo plano cuando hay red
        // The first tick is delayed, so the first values shown are the hard-coded starting vitals.
        demoHandler.postDelayed(demoTick, 4000)
    }

    /**
     * Stops the vitals loop and shuts the worker so no new fetch starts. A fetch already running
     * still finishes and calls runOnUiThread.
     */
    override fun onDestroy() {
        demoHandler.removeCallbacks(demoTick)
        io.shutdown()
        super.onDestroy()
    }

    /**
     * The 3D view pauses before the activity does, and in onResume it resumes after it.
     */
    override fun onPause() {
        bodyModelView?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        bodyModelView?.onResume()
    }

    /**
     * Rebuilds the full tree from fields on every call, reusing nothing from the previous tree.
     * Any text typed into an EditText but not saved is lost on each rebuild, including the rebuild
     * that follows a background fetch.
     */
    private fun buildScreen(): View {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(backgroundColor)
        }
        // isFillViewport lets a short page still stretch the column to the screen height.
        val scroll = ScrollView(this).apply { isFillViewport = true; isVerticalScrollBarEnabled = false }
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(18.dp(), 12.dp(), 18.dp(), 22.dp()) }
        scroll.addView(column)
        // Height 0 with weight 1 gives the scroll area all space left over by the navigation bar,
        // which is added afterwards with wrap-content height.
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        column.addView(text("ASTROVITAL", 15, mint, true))
        // Every tab other than 'Inicio' reuses the same header and navigation and returns early,
        // so the home-only sections below are built only for the home tab.
        if (activeTab != "Inicio") {
            when (activeTab) {
                "Perfil" -> buildProfilePage(column)
                "Signos" -> buildSignsPage(column)
                "Historial" -> buildHistoryPage(column)
                "Etapa" -> buildMissionStagePage(column)
            }
            root.addView(buildNavigation(), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            return root
        }
        column.addView(text("CENTRO DE SALUD · MISIÓN AURORA", 10, mint, true), top(18))
        // El nombre se lee del perfil guardado en el teléfono.
        val profilePrefs = getSharedPreferences("orbita_profile", Context.MODE_PRIVATE)
        // A blank or missing saved name falls back to the generic greeting.
        val savedName = profilePrefs.getString("name", "")?.trim().orEmpty()
        column.addView(text(if (savedName.isBlank()) "Hola, tripulante" else "Hola, $savedName", 31, ink, true), top(3))
        column.addView(text("Resumen personal de bienestar y signos vitales.", 13, muted), top(3))
        column.addView(chip("◷   SEGUIMIENTO DE MISIÓN"), top(12))
        // The preview's 3D figure shows the zones of the newest scan across all stages.
        column.addView(personPreview(), top(14))

        column.addView(sectionTitle("Fuentes conectadas", "JSON + API en línea"), top(20))
        column.addView(dataOverviewCard(), top(10))

        column.addView(sectionTitle("¿Cómo te sientes?", "GUARDADO EN EL TELÉFONO"), top(20))
        // Row of five equal-weight mood buttons.
        val moods = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        listOf(
            "☀️" to "Muy bien",
            "🙂" to "Bien",
            "😐" to "Neutral",
            "😴" to "Cansado",
            "🌧️" to "Mal"
        ).forEach { (emoji, label) ->
            moods.addView(Button(this).apply {
                text = emoji
                textSize = 18f
                contentDescription = label
                // Both minWidth and minimumWidth are zeroed so the five weight-1 buttons can
                // shrink to equal fifths of the row.
                minWidth = 0
                minimumWidth = 0
                setPadding(0, 0, 0, 0)
                setTextColor(ink)
                background = rounded(Color.argb(190, 45, 46, 49), 12, Color.argb(55, 255, 255, 255))
                // A tap only records the label in memory; nothing is stored until the save button
                // is pressed.
                setOnClickListener {
                    selectedMood = label
                    Toast.makeText(this@MainActivity, "Estado seleccionado: $label", Toast.LENGTH_SHORT).show()
                }
            }, LinearLayout.LayoutParams(0, 48.dp(), 1f).apply { setMargins(3.dp(), 13.dp(), 3.dp(), 0) })
        }
        column.addView(moods)
        column.addView(text("Nota personal (opcional)", 11, muted), top(12))
        // The note is read when the save button is pressed and is not kept across rebuilds until
        // it has been saved.
        val note = EditText(this).apply {
            hint = "Sueño, ánimo o algo que quieras recordar…"; setHintTextColor(Color.rgb(125, 128, 134)); setTextColor(ink)
            textSize = 13f; minLines = 2; gravity = Gravity.TOP; setPadding(12.dp(), 10.dp(), 12.dp(), 10.dp())
            background = rounded(Color.argb(200, 15, 16, 18), 12, Color.argb(62, 255, 255, 255))
        }
        column.addView(note, top(8))
        // The listener is attached by fetching the last child, which is the button just added.
        // This only works while nothing else is added to column between the two statements.
        column.addView(actionButton("Guardar registro en este dispositivo"), top(8))
        column.getChildAt(column.childCount - 1).setOnClickListener {
            val prefs = getSharedPreferences("orbita_checkins", Context.MODE_PRIVATE)
            // Each save overwrites the previous check-in, so only the last mood, note and time are
            // kept. A mood that was never chosen is stored as an empty string.
            prefs.edit().putString("last_mood", selectedMood).putString("last_note", note.text.toString()).putLong("saved_at", System.currentTimeMillis()).apply()
            Toast.makeText(this, "Registro guardado en este dispositivo", Toast.LENGTH_SHORT).show()
            // The notification is chosen from the in-memory mood and note; it does not wait for
            // apply(), which writes asynchronously.
            notifyCheckIn(selectedMood, note.text.toString())
        }

        column.addView(sectionTitle("Seguimiento por misión", "TRES ETAPAS"), top(20))
        val phaseCards = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Labels are mapped back to stage keys by their text. A changed label must also be changed
        // in the when below, or that card falls into 'after'.
        listOf("⌂" to "Antes del viaje", "✧" to "Durante la misión", "⌁" to "Después del viaje").forEach { (icon, label) ->
            val key = when (label) {
                "Antes del viaje" -> "before"
                "Durante la misión" -> "during"
                else -> "after"
            }
            val item = card()
            item.addView(text("$icon   $label", 14, ink, true))
            // Finds the newest scan for the key. For 'during' this includes both departure and
            // stay scans, because scansFor matches by prefix.
            val latestScan = latestScan(key)
            val status = text(
                if (latestScan == null) "Aún no hay escaneos · toca para abrir →"
                else "Último registro: ${scanDate(latestScan)} · toca para ver →",
                10, mint
            )
            item.addView(status, top(5))
            // Opening a stage pre-selects its newest scan; see openMissionStage.
            item.setOnClickListener { openMissionStage(key) }
            phaseCards.addView(item, top(8))
        }
        column.addView(phaseCards)
        // The navigation bar is added to root, outside the scroll view, so it stays fixed at the
        // bottom.
        root.addView(buildNavigation(), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        return root
    }

    /**
     * Each button's tab name is the text after the newline, e.g. '♡\nSignos' gives 'Signos'. This
     * name must match the activeTab values handled in buildScreen. 'Etapa' has no button, so while
     * it is active no tab is highlighted.
     */
    private fun buildNavigation(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; setBackgroundColor(Color.argb(245, 8, 8, 9))
        listOf("⌂\nInicio", "♡\nSignos", "▤\nHistorial", "◎\nPerfil").forEach { label ->
            val name = label.substringAfter('\n')
            addView(Button(this@MainActivity).apply { text = label; textSize = 11f; isAllCaps = false; setTextColor(if (activeTab == name) mint else muted); background = ColorDrawable(Color.TRANSPARENT); setOnClickListener { activeTab = name; setContentView(buildScreen()) } }, LinearLayout.LayoutParams(0, 58.dp(), 1f))
        }
    }

    private fun buildProfilePage(column: LinearLayout) {
        val prefs = getSharedPreferences("orbita_profile", Context.MODE_PRIVATE)
        column.addView(text("Perfil del tripulante", 25, ink, true), top(20))
        column.addView(text("Información básica para personalizar el seguimiento. Se guarda solo en este dispositivo.", 12, muted), top(5))
        // Each field is pre-filled from preferences, so reopening the tab shows the last saved
        // values.
        val name = profileInput("Nombre", "Ej. Alex Rivera", prefs.getString("name", "").orEmpty())
        val age = profileInput("Edad", "Años", prefs.getString("age", "").orEmpty(), true)
        val blood = profileInput("Tipo de sangre (opcional)", "Ej. O+", prefs.getString("blood", "").orEmpty())
        val allergies = profileInput("Alergias relevantes (opcional)", "Indica alergias conocidas", prefs.getString("allergies", "").orEmpty())
        val conditions = profileInput("Condiciones o notas médicas (opcional)", "Información que el equipo de salud deba conocer", prefs.getString("conditions", "").orEmpty())
        val contact = profileInput("Contacto de emergencia (opcional)", "Nombre y teléfono", prefs.getString("contact", "").orEmpty())
        // Numeric keyboard only; no range check here. missionEffectsCard and saveMissionScan later
        // ignore the value unless it parses as a positive Int.
        val missionDay = profileInput("Duración total de misión (días)", "Ej. 180 días en total", prefs.getString("mission_day", "").orEmpty(), true)
        // These labels are only the captions drawn above the fields; input behaviour was already
        // fixed by the label passed to profileInput.
        listOf("Nombre" to name, "Edad" to age, "Tipo de sangre" to blood, "Alergias" to allergies, "Condiciones" to conditions, "Contacto" to contact, "Duración total de misión (días)" to missionDay).forEach { (label, field) ->
            column.addView(text(label, 11, muted, true), top(14)); column.addView(field, top(6))
        }
        column.addView(actionButton("Guardar perfil en este dispositivo"), top(20))
        (column.getChildAt(column.childCount - 1) as Button).let { save ->
            save.setOnClickListener(ProfileSaveListener(name, age, this, prefs, blood, allergies, conditions, contact, missionDay, save))
        }
        column.addView(text("Los datos del perfil son informativos y no sustituyen una evaluación clínica.", 10, muted), top(12))
    }

    /**
     * Field behaviour depends on the label text. A label starting with 'Condiciones' allows
     * several lines, one starting with 'Contacto' uses the postal-address variation, numeric
     * fields get a number keyboard, and all others capitalise sentences.
     */
    private fun profileInput(label: String, placeholder: String, value: String, numeric: Boolean = false): EditText =
        EditText(this).apply {
            hint = placeholder
            contentDescription = label
            setHintTextColor(Color.rgb(125, 128, 134))
            setTextColor(ink)
            setText(value)
            textSize = 14f
            isSingleLine = !label.startsWith("Condiciones")
            inputType = if (numeric) InputType.TYPE_CLASS_NUMBER
                else if (label.startsWith("Contacto")) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setPadding(12.dp(), 12.dp(), 12.dp(), 12.dp())
            background = rounded(Color.argb(200, 15, 16, 18), 12, Color.argb(62, 255, 255, 255))
        }

    private fun buildSignsPage(column: LinearLayout) {
        // Recrear estas vistas garantiza que los valores nunca queden con datos antiguos.
        demoValueViews.clear()
        column.addView(text("Seguimiento de misión", 25, ink, true), top(20))
        column.addView(text("Signos vitales de demostración · cambian cada 4 segundos", 12, muted), top(5))
        val demoCard = card()
        demoCard.addView(text("LECTURAS SIMULADAS", 10, mint, true))
        demoCard.addView(text("Sirven para revisar la interfaz y el flujo de seguimiento. No son mediciones de una persona.", 11, muted), top(5))
        // Shows the last stamp at once; demoStampView then lets updateDemoVitals rewrite it in
        // place without a rebuild.
        val stamp = text("Actualización: $demoStamp", 10, muted)
        demoCard.addView(stamp, top(5))
        demoStampView = stamp
        column.addView(demoCard, top(12))
        // Walks the map in insertion order (hr, spo2, temp, sleep, stress); an unknown key would
        // be labelled as stress. Each value view is registered under its key so that ticks update
        // it in place.
        demoVitals.forEach { (key, value) ->
            val labels = when (key) {
                "hr" -> Triple("Frecuencia cardíaca", "lpm", 0)
                "spo2" -> Triple("Oxígeno en sangre", "%", 0)
                "temp" -> Triple("Temperatura corporal", "°C", 1)
                "sleep" -> Triple("Sueño", "h", 1)
                else -> Triple("Estrés", "/100", 0)
            }
            val card = card()
            card.addView(text(labels.first, 11, muted, true))
            // For example, temp 36.74 with one decimal prints '36.7 °C', or '36,7 °C' under a
            // comma-decimal locale.
            val valueText = text("${formatValue(value, labels.third)} ${labels.second}", 23, ink, true)
            demoValueViews[key] = valueText
            card.addView(valueText, top(6))
            card.addView(text("Ejemplo variable · no clínico", 9, muted), top(3))
            column.addView(card, top(8))
        }
        column.addView(sectionTitle("Datos conectados", "ARCHIVO + API"), top(20))
        column.addView(dataOverviewCard(), top(8))
        column.addView(text("Efectos acumulados de misión", 17, ink, true), top(20))
        column.addView(missionEffectsCard(), top(8))
        // This refresh asks for a toast with the result; the rebuild afterwards redraws this same
        // tab.
        column.addView(actionButton("Actualizar datos de clima espacial"), top(8))
        column.getChildAt(column.childCount - 1).setOnClickListener { refreshSolarFlares(true) }
    }

    /**
     * Random walk: each tick adds a uniform step and clamps the value to a fixed band. Example: hr
     * 87.5 + 1.8 = 89.3 is clamped to 88.0. The elvis fallbacks apply only if a key were absent.
     */
    private fun updateDemoVitals() {
        // Variaciones pequeñas y seguras: datos simulados, no diagnóstico clínico.
        demoVitals["hr"] = ((demoVitals["hr"] ?: 72.0) + Random.nextDouble(-2.0, 2.0)).coerceIn(62.0, 88.0)
        demoVitals["spo2"] = ((demoVitals["spo2"] ?: 98.0) + Random.nextDouble(-0.3, 0.3)).coerceIn(96.0, 99.0)
        demoVitals["temp"] = ((demoVitals["temp"] ?: 36.7) + Random.nextDouble(-0.08, 0.08)).coerceIn(36.3, 37.1)
        demoVitals["sleep"] = ((demoVitals["sleep"] ?: 7.2) + Random.nextDouble(-0.05, 0.05)).coerceIn(5.0, 9.0)
        demoVitals["stress"] = ((demoVitals["stress"] ?: 28.0) + Random.nextDouble(-2.0, 2.0)).coerceIn(10.0, 65.0)
        // The stamp uses the device locale and the current clock.
        demoStamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val units = mapOf("hr" to "lpm", "spo2" to "%", "temp" to "°C", "sleep" to "h", "stress" to "/100")
        val decimals = mapOf("hr" to 0, "spo2" to 0, "temp" to 1, "sleep" to 1, "stress" to 0)
        // Only registered views are updated. The units and decimals here must match the Triple
        // labels in buildSignsPage, or the text changes format on the first tick.
        demoVitals.forEach { (k, v) -> demoValueViews[k]?.text = "${formatValue(v, decimals[k] ?: 0)} ${units[k]}" }
        demoStampView?.text = "Actualización: $demoStamp"
    }

    /**
     * Summarises both data sources. It reads the top-level keys of the flat format and the nested
     * 'inputs' object of the schema_version format side by side, and shows whichever is present.
     */
    private fun dataOverviewCard(): LinearLayout {
        val card = card()
        val inputs = sourceJson.optJSONObject("inputs")
        // Prefers 'generated', then 'generated_at_utc', and otherwise the placeholder text.
        val generated = sourceJson.optString("generated", sourceJson.optString("generated_at_utc", "sin fecha"))
        val rad = sourceJson.opt("radiation_uSv_h")
        val co2 = sourceJson.opt("cabin_co2_mmHg")
        val dosetel = inputs?.optJSONObject("iss_dosetel_absorbed_dose_rate")
        val flares = inputs?.optJSONObject("solar_flares_last_30_days")
        val quality = sourceJson.optJSONObject("_quality") ?: JSONObject()
        card.addView(text("API de clima espacial · llamaradas solares (últimos 30 días)", 12, ink, true))
        // The count is presented as confirmed only after a valid API answer; otherwise the text
        // says that zero events is not assumed.
        val status = if (flareDataKnown) {
            "$flareStatus · ${flareJson.length()} eventos en respuesta API guardada"
        } else {
            "$flareStatus · no hay respuesta válida; cero eventos no confirmado"
        }
        card.addView(text(status, 10, mint), top(5))
        // Lists at most the first three events, in the order the API returned them; entries that
        // are not objects are skipped.
        for (index in 0 until minOf(3, flareJson.length())) {
            val event = flareJson.optJSONObject(index) ?: continue
            val start = event.optString("beginTime", "Fecha no informada")
            val classType = event.optString("classType", "sin clasificar")
            card.addView(text("• $start · clase $classType", 9, muted), top(4))
        }
        card.addView(text("JSON · fecha $generated · estado: $sourceStatus", 10, muted), top(9))
        // A DosTel entry replaces the top-level radiation line. Its mean is shown only if it is a
        // JSON number, otherwise 'sin dato'.
        if (dosetel != null) {
            val rate = dosetel.opt("absorbed_dose_rate_mean_ugy_h")
            val rateText = if (rate is Number) "$rate µGy/h" else "sin dato"
            val period = dosetel.optString("period_start", "periodo no indicado")
            card.addView(text("Radiación DosTel: $rateText · referencia histórica ($period)", 10, muted), top(7))
            card.addView(text("No equivale a µSv/h ni representa exposición actual de la tripulación.", 9, muted), top(4))
        } else {
            // JSONObject.NULL is checked separately because an explicit null in the file comes
            // back from opt as that sentinel, not as Kotlin null.
            val radiationText = if (rad != null && rad != JSONObject.NULL) "$rad µSv/h" else "sin dato"
            val radQuality = quality.optString("radiation_uSv_h", "calidad no especificada")
            card.addView(text("Radiación: $radiationText · $radQuality", 10, muted), top(7))
        }
        val co2Text = if (co2 != null && co2 != JSONObject.NULL) "$co2 mmHg" else "sin dato"
        val co2Quality = quality.optString("cabin_co2_mmHg", "no incluido en este JSON")
        card.addView(text("CO₂ cabina: $co2Text · $co2Quality", 10, muted), top(5))
        // Only numeric values are printed. Anything else shows the stored status, so a missing
        // count is never shown as zero.
        if (flares != null) {
            val flareValue = flares.opt("value")
            val flareText = when (flareValue) {
                is Number -> "$flareValue"
                else -> "sin dato (${flares.optString("status", "estado desconocido")})"
            }
            card.addView(text("Llamaradas DONKI: $flareText · no se asume cero", 10, muted), top(5))
        }
        card.addView(text("Los valores provisionales se muestran como referencia, nunca como mediciones confirmadas.", 9, muted), top(8))
        // Newest scan across all stages by 'time'.
        val latestScan = (0 until missionScans.length()).mapNotNull { missionScans.optJSONObject(it) }.maxByOrNull { it.optLong("time") }
        if (latestScan == null) {
            card.addView(text("Alertas corporales: aún no hay escaneos guardados.", 10, muted), top(8))
        } else {
            val zones = scanZones(latestScan)
            val label = if (zones.isEmpty()) "Sin zonas señaladas en el último escaneo" else "Zonas señaladas: ${zonesToLabel(zones)}"
            // Green when the newest scan has no zones, red when it has any.
            card.addView(text("${scanDate(latestScan)} · $label", 10, if (zones.isEmpty()) Color.rgb(95,225,160) else Color.rgb(255,105,105)), top(8))
        }
        // The import button appears only while the loaded JSON is invalid; after a valid import it
        // disappears on the next rebuild.
        if (!jsonConnected) {
            card.addView(actionButton("Importar JSON"), top(10))
            card.getChildAt(card.childCount - 1).setOnClickListener { importJsonFile() }
        }
        card.addView(actionButton("Actualizar API de clima espacial"), top(7))
        card.getChildAt(card.childCount - 1).setOnClickListener { refreshSolarFlares(true) }
        return card
    }

    /**
     * Builds the duration-based index card. The same formulas are repeated in saveMissionScan for
     * the 'after' stage, so changing one without the other makes the card and the stored effects
     * disagree.
     */
    private fun missionEffectsCard(): LinearLayout {
        val card = card()
        // El perfil tiene prioridad; si está vacío se usa el valor provisional del JSON.
        val profileDays = getSharedPreferences("orbita_profile", Context.MODE_PRIVATE).getString("mission_day", "")?.toIntOrNull()?.takeIf { it > 0 }
        // Profile days win. A non-positive or unparsable profile value falls back to the JSON's
        // 'mission_day', and if that is also 0 or missing, the card only asks for a duration.
        val days = profileDays ?: sourceJson.optInt("mission_day", 0).takeIf { it > 0 }
        if (days != null) {
            // NaN marks missing radiation so the later checks can use isNaN; a string value also
            // counts as missing.
            val radiation = (sourceJson.opt("radiation_uSv_h") as? Number)?.toDouble() ?: Double.NaN
            val radQuality = sourceJson.optJSONObject("_quality")?.optString("radiation_uSv_h", "").orEmpty()
            val radProvisional = radQuality.contains("provisional", true)
            // Example with 180 days and 20 µSv/h: 180/365·0.8 = 0.3945, plus 20/100·0.2 = 0.04,
            // gives 0.4345, shown as 43.5 %. The result is capped at 1.0 but not floored. With NaN
            // radiation the value is NaN, so only the 'pendiente' line is shown.
            val boneFractionColumn = (days / 365.0 * 0.8 + radiation / 100.0 * 0.2).coerceAtMost(1.0)
            // The femur and leg indices depend on days alone. 180 days gives 180/300·0.7 = 0.42
            // (42.0 %) and 180/180·0.75 = 0.75 (75.0 %). The leg index reaches its 100 % cap at
            // 240 days.
            val boneFractionFemur = (days / 300.0 * 0.7).coerceAtMost(1.0)
            val muscleScoreLegs = (days / 180.0 * 0.75).coerceAtMost(1.0)
            val daySource = if (profileDays != null) "duración fija del perfil" else "día de misión del JSON (provisional)"
            // Adds the provisional tag when the radiation quality note contains 'provisional' (any
            // case), or when days came from the JSON and its mission_day note says so. Days taken
            // from the profile do not trigger the tag on their own.
            val provisionalLabel = if (radProvisional || (profileDays == null && sourceJson.optJSONObject("_quality")?.optString("mission_day", "").orEmpty().contains("provisional", true))) " · insumos provisionales" else ""
            card.addView(text("Horizonte: $days días · $daySource$provisionalLabel", 10, mint, true))
            if (!radiation.isNaN()) {
                card.addView(text("Hueso (columna): ${formatValue(boneFractionColumn * 100, 1)} % de índice estimado", 11, ink), top(8))
            } else {
                card.addView(text("Hueso (columna): pendiente · falta radiación válida", 11, muted), top(8))
            }
            card.addView(text("Hueso (fémur): ${formatValue(boneFractionFemur * 100, 1)} % de índice estimado", 11, ink), top(5))
            card.addView(text("Músculo (piernas): ${formatValue(muscleScoreLegs * 100, 1)} % de índice estimado", 11, ink), top(5))
            addMissionGuidance(card, "Huesos · cómo revisar", "La estimación usa la duración fija (${days} días)${if (radProvisional) " y radiación JSON provisional" else ""}. Revisar evolución de salud ósea con el responsable médico y las evaluaciones disponibles antes, durante y después de la misión. Las medidas preventivas o tratamiento deben ser definidos por el equipo clínico según protocolos de misión.")
            addMissionGuidance(card, "Músculos · cómo revisar", "El índice depende de la duración prevista (${days} días); este JSON no aporta actividad física ni fuerza muscular individual. Comparar con las evaluaciones de la tripulación y revisar el plan de ejercicio y recuperación con el equipo médico/operativo. Sin esos datos, la app no puede recomendar una rutina ni tratamiento concreto.")
            // Needs both a numeric radiation value and a confirmed API answer. Example: 20 µSv/h
            // and 4 events give 20/50·0.4 + 4·0.05 + 0.1 = 0.46 (46.0 %). Eighteen events alone
            // already reach the 1.0 cap.
            if (!radiation.isNaN() && flareDataKnown) {
                val score = (radiation / 50.0 * 0.4 + flareJson.length() * 0.05 + 0.1).coerceAtMost(1.0)
                card.addView(text("Corazón: ${formatValue(score * 100, 1)} % de índice estimado · ${flareJson.length()} eventos de la API", 10, ink), top(8))
            } else {
                card.addView(text("Índice cardíaco: pendiente · necesita radiación y una respuesta válida de la API.", 10, muted), top(8))
            }
            val radiationText = if (radiation.isNaN()) "sin tasa disponible" else "$radiation µSv/h"
            val radiationNote = if (radProvisional) " como valor provisional" else ""
            addMissionGuidance(card, "Radiación · cómo interpretar", "El JSON informa $radiationText$radiationNote. La API de actividad espacial aporta eventos de llamaradas, no la dosis de la tripulación. Para valorar exposición se requiere una fuente de dosimetría validada y su periodo de medición; esta pantalla no calcula dosis acumulada observada ni recomienda tratamiento. Si el dato es provisional o falta, confirmar con el equipo de protección radiológica.")
            // An empty list counts as "no confirmed events" here, the same as a missing API
            // answer.
            val flareText = if (flareDataKnown && flareJson.length() > 0) {
                "La API reporta ${flareJson.length()} llamaradas en la ventana consultada. Revisar fecha, clase y avisos operativos con el responsable de clima espacial; la presencia de una llamarada no determina por sí sola la exposición del tripulante ni una acción clínica."
            } else {
                "No hay una respuesta API válida que confirme eventos. Mantener este dato como pendiente y consultar el estado de la conexión; cero eventos no se asume cuando la API no respondió."
            }
            addMissionGuidance(card, "Clima espacial · respuesta operativa", flareText)
            card.addView(text("Modelo experimental adaptado de model/risk.js; no es diagnóstico ni pronóstico clínico. Resultados dependen de la calidad y disponibilidad de los datos de entrada.", 9, muted), top(8))
        } else {
            // Without any positive duration, none of the indices or guidance sections are built.
            card.addView(text("Agrega la duración total en Perfil para estimar efectos de misión.", 11, muted))
        }
        return card
    }

    /**
     * Collapsible section. The body starts GONE, and each tap toggles it while swapping the prefix
     * between '＋' and '−'. Both views are appended in order, so the explanation sits directly
     * under its button. The open state is lost on the next rebuild.
     */
    private fun addMissionGuidance(card: LinearLayout, title: String, body: String) {
        val button = Button(this).apply {
            text = "＋  " + title
            textSize = 11f
            isAllCaps = false
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setTextColor(ink)
            setPadding(8.dp(), 5.dp(), 8.dp(), 5.dp())
            background = ColorDrawable(Color.TRANSPARENT)
        }
        val explanation = text(body, 10, muted).apply {
            visibility = View.GONE
            setPadding(10.dp(), 4.dp(), 8.dp(), 8.dp())
        }
        button.setOnClickListener {
            val opening = explanation.visibility != View.VISIBLE
            explanation.visibility = if (opening) View.VISIBLE else View.GONE
            button.text = (if (opening) "−  " else "＋  ") + title
        }
        card.addView(button, top(5))
        card.addView(explanation)
    }

    /**
     * Opens the system document picker filtered to JSON. The result arrives in onActivityResult,
     * which accepts only this same request code.
     */
    private fun importJsonFile() {
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = "application/json" }, 4103)
    }

    /**
     * Returns null when the object is acceptable, otherwise the first problem found as a
     * user-facing message. Files with 'schema_version' only need an 'inputs' object. Flat files
     * must contain numeric, non-negative mission_day, radiation_uSv_h and cabin_co2_mmHg; the
     * other keys are optional but type-checked when present.
     */
    private fun validateRiskJson(json: JSONObject): String? {
        // Los archivos con schema_version solo necesitan el objeto inputs.
        if (json.has("schema_version")) {
            return if (json.optJSONObject("inputs") == null) "El esquema ${json.optString("schema_version")} requiere un objeto inputs." else null
        }
        // Example: {"mission_day": "12"} fails here because a string is not a Number. A missing
        // key fails the same way.
        numberField(json, "mission_day", "mission_day", minimum = 0.0)?.let { return it }
        // Whole-day check: 12.0 passes because 12.0 % 1.0 == 0.0, while 12.5 fails.
        if (json.opt("mission_day") is Number && json.optDouble("mission_day") % 1.0 != 0.0) return "mission_day debe ser un número entero de días."
        numberField(json, "radiation_uSv_h", "radiation_uSv_h", minimum = 0.0)?.let { return it }
        numberField(json, "cabin_co2_mmHg", "cabin_co2_mmHg", minimum = 0.0)?.let { return it }
        // Presence of the key requires an array; an empty array is accepted.
        if (json.has("solar_flares_30d") && json.opt("solar_flares_30d") !is JSONArray) return "solar_flares_30d debe ser una lista (array) JSON."
        if (json.has("sources")) {
            // A non-array 'sources' returns at once. Every element must be a JSON string, so a
            // number inside the list fails.
            val sources = json.opt("sources") as? JSONArray ?: return "sources debe ser una lista (array) JSON."
            for (index in 0 until sources.length()) {
                if (sources.opt(index) !is String) return "Cada elemento de sources debe ser texto."
            }
        }
        // Present-but-wrong-type checks: '_quality' must be an object and 'generated' must be a
        // string.
        if (json.has("_quality") && json.optJSONObject("_quality") == null) return "_quality debe ser un objeto JSON."
        if (json.has("generated") && json.opt("generated") !is String) return "generated debe ser texto con la fecha de generación."
        return null
    }

    /**
     * opt returns the raw stored value, so only real JSON numbers pass the cast. Infinity, NaN and
     * values below minimum are rejected; with minimum 0.0 the message reads 'mayor o igual a 0.0'.
     */
    private fun numberField(json: JSONObject, key: String, label: String, minimum: Double): String? {
        // opt evita que un texto se acepte como número, como haría optDouble.
        val value = json.opt(key) as? Number ?: return "$label debe ser un número."
        val number = value.toDouble()
        return if (number.isInfinite() || number.isNaN() || number < minimum) "$label debe ser un número mayor o igual a $minimum." else null
    }

    /**
     * Runs entirely on the io thread. On success it replaces the cached list, sets flareDataKnown
     * and persists both list and status. Any exception (timeout, non-2xx code, malformed body)
     * only updates the status and leaves the previous list and flag untouched. In both cases a
     * full rebuild is posted to the UI thread.
     */
    private fun refreshSolarFlares(showToast: Boolean = false) {
        io.execute {
            var connection: HttpURLConnection? = null
            try {
                // Ventana de los últimos 30 días.
                val start = dateDaysAgo(30)
                // The window runs from 30 days ago to today, both as yyyy-MM-dd strings.
                val end = dateToday()
                // The 'donki.url' setting can point the fetch at another endpoint, such as a local stand-in.
                val url = URL("${System.getProperty("donki.url", "https://ccmc.gsfc.nasa.gov/DONKI-API/get/FLR")}?startDate=$start&endDate=$end")
                connection = (url.openConnection() as HttpURLConnection).apply {
                    // 10 s connect and read limits keep a dead network from holding the single
                    // worker thread indefinitely.
                    connectTimeout = 10000; readTimeout = 10000; requestMethod = "GET"
                }
                val code = connection.responseCode
                // error() throws, so a non-2xx status reaches the catch like any other failure,
                // e.g. 'Error de conexión (HTTP 503); mostrando caché'.
                if (code !in 200..299) error("HTTP $code")
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                // Parsing comes before any assignment, so a body that is not a JSON array throws
                // before the cached list, the flag or the preferences are touched.
                val parsed = JSONArray(body)
                // These fields are also read on the UI thread; the rebuild posted below is what
                // makes the new values visible.
                flareJson = parsed
                flareDataKnown = true
                flareStatus = "API actualizada ${SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date())}"
                getSharedPreferences("orbita_data", Context.MODE_PRIVATE).edit()
                    .putString("donki_flares", parsed.toString())
                    .putString("donki_status", flareStatus)
                    .apply()
            } catch (e: Exception) {
                // e.message can be null, hence the 'sin red' fallback.
                flareStatus = "Error de conexión (${e.message ?: "sin red"}); mostrando caché"
                getSharedPreferences("orbita_data", Context.MODE_PRIVATE).edit().putString("donki_status", flareStatus).apply()
            } finally {
                // Failures too release the socket.
                connection?.disconnect()
            }
            runOnUiThread {
                // Toast only for refreshes the user asked for; the start-up refresh rebuilds
                // silently.
                if (showToast) Toast.makeText(this, flareStatus, Toast.LENGTH_LONG).show()
                // Redraws whatever tab is active, so the new status appears on the Signs, Home or
                // History page alike.
                setContentView(buildScreen())
            }
        }
    }

    /**
     * Locale.US keeps ASCII digits in the query whatever the device locale; dates use the device
     * time zone.
     */
    private fun dateToday(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    /**
     * The Long literal keeps days × 86,400,000 ms from overflowing Int: 30 days is 2,592,000,000
     * ms, above Int.MAX_VALUE (2,147,483,647).
     */
    private fun dateDaysAgo(days: Int): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - days * 86_400_000L))

    /**
     * A missing Uri returns before the request-code check. Only the import code with RESULT_OK
     * goes on. The text is parsed, validated and only then adopted and stored, so a rejected file
     * leaves memory and preferences unchanged. Read or parse errors end in the generic toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data ?: return
        if (requestCode != 4103 || resultCode != RESULT_OK) return
        try {
            // A null stream from the resolver becomes an exception with the 'Archivo vacío'
            // message.
            val raw = contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: error("Archivo vacío")
            val imported = JSONObject(raw)
            val validationError = validateRiskJson(imported)
            if (validationError != null) {
                // Invalid files show the first validation message and return before anything is
                // changed.
                Toast.makeText(this, "JSON no compatible: $validationError No se guardaron cambios.", Toast.LENGTH_LONG).show()
                return
            }
            sourceJson = imported
            jsonConnected = true
            sourceStatus = "Importado desde archivo · guardado sin conexión"
            // The raw file text is stored, not the parsed object. onCreate reads it back on the
            // next start, ahead of the bundled asset.
            getSharedPreferences("orbita_data", Context.MODE_PRIVATE).edit().putString("imported_json", raw).apply()
            Toast.makeText(this, "JSON importado y disponible sin conexión", Toast.LENGTH_LONG).show()
            setContentView(buildScreen())
        } catch (e: Exception) {
            Toast.makeText(this, "No se pudo leer el JSON: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun buildHistoryPage(column: LinearLayout) {
        column.addView(text("Historial", 25, ink, true), top(20))
        column.addView(text("Escaneos guardados por etapa · solo en este dispositivo", 12, muted), top(5))
        if (missionScans.length() == 0) {
            column.addView(card().apply {
                addView(text("▤   Aún no hay escaneos", 17, ink, true))
                addView(text("Abre Antes del viaje, Durante la misión o Después del viaje y pulsa Escanear. Cada registro quedará disponible aquí y en su etapa.", 12, muted), top(8))
            }, top(18))
        } else {
            // Walks the array backwards, so the newest scan, which was appended last, is listed
            // first.
            for (index in (missionScans.length() - 1) downTo 0) {
                val scan = missionScans.optJSONObject(index) ?: continue
                val zones = scan.optJSONArray("zones") ?: JSONArray()
                val result = if (zones.length() == 0) "Estado estable · sin zonas marcadas" else "Zonas marcadas: ${zonesToLabel(zones)}"
                column.addView(card().apply {
                    addView(text(scan.optString("title", "Escaneo de misión"), 14, ink, true))
                    addView(text("${scanDate(scan)} · ${scan.optString("stageLabel", "Etapa")}", 10, muted), top(4))
                    if (scan.optString("scenario").isNotBlank()) addView(text("Situación: ${scan.optString("scenario")}", 10, mint), top(4))
                    addView(text("●  $result", 10, if (zones.length()==0) Color.rgb(95,225,160) else Color.rgb(255,95,95)), top(7))
                    val vitals = scan.optJSONObject("vitals") ?: JSONObject()
                    // optInt truncates the stored doubles, e.g. hr 97.6 shows as 97. Missing
                    // vitals show as 0, and a missing temp shows as NaN.
                    addView(text("FC ${vitals.optInt("hr")} lpm · SpO₂ ${vitals.optInt("spo2")}% · Temp. ${vitals.optDouble("temp")} °C", 10, muted), top(6))
                    // Tapping opens this exact scan on the stage page. The stage key and time are
                    // copied, so sub-stages such as 'during_stay' keep their own heading.
                    setOnClickListener {
                        selectedPhase = scan.optString("stage", "before")
                        selectedScanTime = scan.optLong("time")
                        activeTab = "Etapa"
                        setContentView(buildScreen())
                    }
                }, top(8))
            }
        }
        // Uses the current cache, not the flare count saved with each scan.
        column.addView(text("API de clima espacial: ${if (flareDataKnown) "${flareJson.length()} eventos en la última respuesta válida" else "sin respuesta válida"} · $flareStatus", 10, mint), top(18))
    }



    /**
     * Draws one stage: heading, details of one selected scan, the 3D figure, stage-specific scan
     * buttons and the list of that stage's scans. Sub-stages ('during_stay', 'during_departure')
     * get their own heading and buttons but share the 'during' list.
     */
    private fun buildMissionStagePage(column: LinearLayout) {
        val phase = selectedPhase
        val phaseLabel = when (phase) { "before" -> "Antes del viaje"; "during" -> "Durante la misión"; "during_stay" -> "Durante · estancia"; "during_departure" -> "Durante · salida del planeta"; else -> "Después del viaje" }
        // Sub-stages collapse to 'during' both for the fallback scan and for the stage list.
        val normalizedPhase = if (phase.startsWith("during")) "during" else phase
        column.addView(text("Seguimiento por misión", 12, mint, true), top(16))
        column.addView(text(phaseLabel, 25, ink, true), top(5))
        column.addView(text("Escaneo visual de demostración · los valores no son mediciones clínicas.", 11, muted), top(5))
        // An explicit selection wins even if it belongs to another stage. If it is null, or no
        // longer in history (for example after the 300-entry trim), the newest scan of the
        // normalised stage is used.
        val selectedScan = selectedScanTime?.let { scanByTime(it) } ?: latestScan(normalizedPhase)
        if (selectedScan == null) {
            column.addView(card().apply {
                addView(text("Todavía no hay un escaneo guardado en esta etapa", 13, ink, true))
                addView(text("Pulsa el botón de escaneo para guardar un punto de referencia y ver los resultados en esta ficha y en Historial.", 11, muted), top(6))
            }, top(12))
        } else {
            val zones = scanZones(selectedScan)
            column.addView(card().apply {
                addView(text(selectedScan.optString("title", "Escaneo"), 14, ink, true))
                addView(text("${scanDate(selectedScan)} · registro local", 10, muted), top(4))
                if (selectedScan.optString("scenario").isNotBlank()) {
                    addView(text("Situación evaluada: ${selectedScan.optString("scenario")} · simulación", 11, mint, true), top(7))
                    addView(text(selectedScan.optString("scenarioNote"), 10, muted), top(3))
                }
                // A missing 'stable' counts as stable in this detail card.
                val stable = selectedScan.optBoolean("stable", true)
                val scenarioId = selectedScan.optString("scenarioId")
                // The highlight message depends only on the scenario id, not on which zones were
                // actually stored. The five ids are exactly the scenarios that declare red zones,
                // so this set must follow scanScenarios.
                val scenarioHighlight = scenarioId in setOf("radiation","radiation_dosimetry","co2_leak","fatigue","space_biology")
                addView(text(
                    when {
                        scenarioHighlight -> "●  Zonas destacadas por simulación · no son daños confirmados"
                        stable -> "●  Indicadores simulados estables"
                        else -> "●  Indicadores simulados fuera de rango ilustrativo"
                    },
                    11,
                    when {
                        scenarioHighlight -> Color.rgb(255, 190, 80)
                        stable -> Color.rgb(95, 225, 160)
                        else -> Color.rgb(255, 95, 95)
                    }
                ), top(8))
                val zoneText = if (zones.isEmpty()) "Figura verde · sin zonas marcadas en este registro" else "Zonas señaladas en rojo: ${zonesToLabel(zones)}"
                addView(text(zoneText, 10, if (zones.isEmpty()) Color.rgb(95,225,160) else Color.rgb(255,105,105)), top(4))
                if (selectedScan.optString("scenarioImpact").isNotBlank()) {
                    addView(text("Posibles efectos (educativo): ${selectedScan.optString("scenarioImpact")}", 10, muted), top(6))
                }
                val vitals = selectedScan.optJSONObject("vitals") ?: JSONObject()
                addView(text("Frecuencia cardíaca: ${vitals.optInt("hr")} lpm", 11, ink), top(8))
                addView(text("Oxígeno: ${vitals.optInt("spo2")}% · Temperatura: ${vitals.optDouble("temp")} °C", 11, ink), top(4))
                addView(text("Sueño (dato demo): ${vitals.optDouble("sleep")} h · Estrés (dato demo): ${vitals.optInt("stress")}/100", 10, muted), top(4))
                // -1 is the sentinel stored when there was no valid API answer at save time.
                val scanFlares = selectedScan.optInt("solarFlares", -1)
                addView(text("API de clima espacial al guardar: ${if (scanFlares < 0) "sin respuesta válida" else "$scanFlares eventos"}", 10, muted), top(7))
                // These values were copied into the scan when it was saved, so they reflect the
                // JSON of that moment rather than the one loaded now.
                addView(text("Radiación JSON: ${selectedScan.optString("radiation", "sin dato")} · CO₂: ${selectedScan.optString("co2", "sin dato")}", 10, muted), top(4))
                addView(text("JSON ${selectedScan.optString("jsonGenerated", "sin fecha")} · Calidad radiación: ${selectedScan.optString("radiationQuality", "sin nota")} · CO₂: ${selectedScan.optString("co2Quality", "sin nota")}", 9, muted), top(4))
                // Effects are shown only for the 'after' stage, although every scan stores them.
                if (phase == "after") addView(text("Efectos acumulados estimados: ${selectedScan.optString("effects", "pendientes")}", 10, mint), top(7))
            }, top(12))
        }

        column.addView(card().apply {
            addView(sectionTitle("Tripulante", "MODELO 3D GLB"))
            addView(text("Gira la figura arrastrando sobre ella. Verde = indicadores de demostración estables; rojo = zona destacada por la situación seleccionada, no lesión confirmada ni dosis personal.", 10, muted), top(5))
            // Zones come from the selected scan; with no scan the figure gets an empty set.
            val zones = selectedScan?.let { scanZones(it) } ?: emptySet()
            val body = GlbBodyView(this@MainActivity, zones)
            // Only this newest view receives the onPause/onResume forwarding.
            bodyModelView = body
            val modelState = text("Cargando modelo 3D local…", 9, muted)
            // The callback rewrites the caption below with each state string the view reports.
            body.setOnModelState { state -> modelState.text = state }
            addView(body, LinearLayout.LayoutParams(MATCH_PARENT, 300.dp()).apply { topMargin = 10.dp() })
            addView(modelState, top(4))
            addView(text("La malla del archivo tiene corazón, pulmones, cerebro, esqueleto y órganos. No incluye una malla muscular independiente.", 9, muted), top(5))
        }, top(12))

        // 'during' offers both sub-stage buttons; a sub-stage offers only its own; any
        // unrecognised phase falls to 'after'.
        when (phase) {
            "before" -> addScanButton(column, "Registrar escaneo inicial", "before", "Escaneo inicial · antes del viaje")
            "during" -> {
                addScanButton(column, "Escanear al salir del planeta", "during_departure", "Escaneo al salir del planeta")
                addScanButton(column, "Nuevo escaneo durante la estancia", "during_stay", "Escaneo durante la estancia")
            }
            "during_stay" -> addScanButton(column, "Registrar nuevo escaneo de estancia", "during_stay", "Escaneo durante la estancia")
            "during_departure" -> addScanButton(column, "Registrar escaneo al salir", "during_departure", "Escaneo al salir del planeta")
            else -> addScanButton(column, "Registrar escaneo posterior", "after", "Escaneo posterior · regreso")
        }
        column.addView(text("Registros de esta etapa", 16, ink, true), top(18))
        // The list always uses the normalised phase, so a 'during_stay' page also lists departure
        // scans.
        val stageScans = scansFor(normalizedPhase)
        if (stageScans.isEmpty()) column.addView(text("Aún no hay registros en esta etapa.", 11, muted), top(6))
        // Newest first, because scansFor keeps insertion order.
        for (index in stageScans.indices.reversed()) {
            val scan = stageScans[index]
            // Equality on 'time' marks the card that is currently drawn on the 3D figure.
            val isSelected = selectedScan?.optLong("time") == scan.optLong("time")
            column.addView(card().apply {
                addView(text(scan.optString("title", "Escaneo"), 12, ink, true))
                // optBoolean without a default returns false, so a scan lacking 'stable' is listed
                // with its zones here.
                addView(text("${scanDate(scan)} · ${if (scan.optBoolean("stable")) "estable" else "zonas marcadas: ${zonesToLabel(scanZones(scan))}"}", 10, if (scan.optBoolean("stable")) Color.rgb(95,225,160) else Color.rgb(255,105,105)), top(4))
                if (isSelected) addView(text("Mostrando este escaneo en la figura 3D", 9, mint), top(4))
                // Keeps selectedPhase as it is and only changes the chosen scan.
                setOnClickListener { selectedScanTime = scan.optLong("time"); activeTab = "Etapa"; setContentView(buildScreen()) }
            }, top(7))
        }
    }

    /**
     * Adds a button that opens the scenario dialog for the given stage key and title, using the
     * same last-child lookup as elsewhere.
     */
    private fun addScanButton(column: LinearLayout, label: String, stage: String, title: String) {
        column.addView(actionButton("◉  $label"), top(10))
        column.getChildAt(column.childCount - 1).setOnClickListener { chooseScanScenario(stage, title) }
    }

    /**
     * Dialog rows come from scanScenarios in order, and the clicked index selects the scenario
     * passed to saveMissionScan. Cancel does nothing.
     */
    private fun chooseScanScenario(stage: String, title: String) {
        val labels = scanScenarios.map { it.label }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("¿Qué situación quieres evaluar? (simulación)")
            .setItems(labels) { _, which -> saveMissionScan(stage, title, scanScenarios[which]) }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Builds one scan record from a snapshot of the demo vitals adjusted by the scenario, the zone
     * rules, the scenario notes and, for 'after', the duration-based indices. It then persists the
     * record, opens the stage page and notifies. Everything is read from current fields, so the
     * record freezes the JSON, flare count and vitals of that moment.
     */
    private fun saveMissionScan(stage: String, title: String, scenario: ScanScenario) {
        // Actualiza primero los datos que verá el usuario y guarda un punto explicable.
        demoStamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        // A copy, so scenario deltas affect only this scan and never the live demo values.
        val scanVitals = demoVitals.toMutableMap()
        // EVA example: demo hr 80 + 25 = 105 is inside the 40–190 clamp but outside 50–100, so
        // 'heart' is marked and the scan is unstable. With demo hr 72 the result is 97 and the
        // scan stays stable.
        scanVitals["hr"] = ((scanVitals["hr"] ?: 72.0) + scenario.heartRateDelta).coerceIn(40.0, 190.0)
        scanVitals["stress"] = ((scanVitals["stress"] ?: 28.0) + scenario.stressDelta).coerceIn(0.0, 100.0)
        // Sleep example: 'fatigue' gives 7.2 − 3.0 = 4.2 h. The clamp only takes effect below 0 or
        // above 16.
        scanVitals["sleep"] = ((scanVitals["sleep"] ?: 7.2) + scenario.sleepDelta).coerceIn(0.0, 16.0)
        val vitals = JSONObject().apply { scanVitals.forEach { (k, v) -> put(k, v) } }
        val zones = JSONArray()

        // Umbrales de demostración; las zonas no son diagnósticos médicos.
        val heartRate = scanVitals["hr"] ?: 72.0
        // Demo thresholds. mark ignores repeats, so the radiation scenario's 'heart' plus an
        // out-of-range heart rate still stores 'heart' once.
        if (heartRate !in 50.0..100.0) zones.mark("heart")
        if ((scanVitals["spo2"] ?: 98.0) < 95.0) zones.mark("lungs")
        if ((scanVitals["temp"] ?: 36.7) !in 36.1..37.5) zones.mark("body")
        // Scenario zones are added after the vitals zones, so they follow them in the stored
        // order.
        scenario.redZones.forEach { zones.mark(it) }
        // The first entry always names the scenario and its note; impact text follows when it is
        // set.
        val scenarioEffects = mutableListOf("Escenario ${scenario.label}: ${scenario.note}")
        if (scenario.impact.isNotBlank()) scenarioEffects += scenario.impact
        val effectsUnavailable = "sin respuesta válida"
        // Extra notes per scenario read the current state: flare counts appear only when
        // flareDataKnown, otherwise 'sin respuesta válida'. An id without a branch adds nothing.
        when (scenario.id) {
            "cabin_co2" -> scenarioEffects += "CO₂: sin lectura confirmada; no se inventa un valor ni se marca una zona corporal."
            "solar_weather" -> scenarioEffects += "DONKI: ${if (flareDataKnown) "${flareJson.length()} eventos en caché" else effectsUnavailable}; se muestran como contexto ambiental."
            "radiation_dosimetry" -> {
                val dosetel = sourceJson.optJSONObject("inputs")?.optJSONObject("iss_dosetel_absorbed_dose_rate")
                // The rate is used only when it is a JSON number; any other type gives the 'Sin
                // dato DosTel' note.
                val rate = dosetel?.opt("absorbed_dose_rate_mean_ugy_h") as? Number
                val period = dosetel?.optString("period_start", "periodo no indicado") ?: "periodo no indicado"
                scenarioEffects += if (rate == null) "Sin dato DosTel en el JSON." else "DosTel histórico: $rate µGy/h desde $period; referencia absorbida, no dosis actual ni exposición personal."
            }
            "fatigue" -> scenarioEffects += "Datos demo modificados por escenario: sueño −3 h y estrés +20 puntos; no son datos fisiológicos reales."
            "solar_storm" -> scenarioEffects += "DONKI: ${if (flareDataKnown) "${flareJson.length()} eventos registrados" else effectsUnavailable}; la cuenta de eventos no es una dosis personal."
            "microgravity" -> scenarioEffects += "Exposición prolongada simulada; revisar duración de misión y fuentes de investigación por separado."
            "eva" -> scenarioEffects += "Datos demo modificados por escenario: FC +25 lpm y estrés +18 puntos."
            "iss_telemetry" -> scenarioEffects += "No hay flujo validado de sensores ISS conectado; CO₂ y otras señales no se completan con valores inventados."
            "sleep" -> scenarioEffects += "Datos demo modificados por escenario: sueño −2.5 h y estrés +15 puntos."
            "solar" -> scenarioEffects += "DONKI: ${if (flareDataKnown) "${flareJson.length()} eventos en la última respuesta" else effectsUnavailable}; no se calcula dosis personal."
            "space_biology" -> {
                // Counts the entries of the nested 'value' array; a missing array at any level
                // gives the 'Sin referencias' note.
                val studies = sourceJson.optJSONObject("inputs")?.optJSONObject("musculoskeletal_microgravity_studies")?.optJSONArray("value")
                scenarioEffects += if (studies == null) "Sin referencias OSDR dentro del JSON." else "${studies.length()} referencias OSDR curatoriales; no son mediciones del tripulante."
            }
            "co2_leak" -> scenarioEffects += "La zona pulmonar roja es parte de la simulación; la app no reporta una fuga real."
        }
        if (stage == "after") {
            // Etapa posterior: una función matemática simple da un índice visible.
            val days = getSharedPreferences("orbita_profile", Context.MODE_PRIVATE).getString("mission_day", "")?.toIntOrNull()?.takeIf { it > 0 }
                ?: sourceJson.optInt("mission_day", 0).takeIf { it > 0 }
            // Days follow the same profile-then-JSON rule as missionEffectsCard; radiation must be
            // a JSON number.
            val dailyRadiation = sourceJson.opt("radiation_uSv_h") as? Number
            if (days != null) {
                if (dailyRadiation != null) {
                    // Same bone formula as the card, with a threshold of 0.25. With zero radiation
                    // this needs days/365·0.8 ≥ 0.25, i.e. 115 days or more. For example, 180 days
                    // at 20 µSv/h gives 0.4345 and marks 'bones'.
                    val boneIndex = (days / 365.0 * 0.8 + dailyRadiation.toDouble() / 100.0 * 0.2).coerceAtMost(1.0)
                    scenarioEffects += "índice óseo ${formatValue(boneIndex * 100, 1)}%${if (sourceJson.optJSONObject("_quality")?.optString("radiation_uSv_h", "").orEmpty().contains("provisional", true)) " (radiación provisional)" else ""}"
                    if (boneIndex >= 0.25) zones.mark("bones")
                } else scenarioEffects += "índice óseo pendiente: falta radiación en el JSON"
                // The femur index marks bones from 86 days (86/300·0.7 ≈ 0.2007 ≥ 0.2). The muscle
                // index marks 'muscle' from 60 days (60/180·0.75 = 0.25).
                val legFracture = (days / 300.0 * 0.7).coerceAtMost(1.0)
                val muscle = (days / 180.0 * 0.75).coerceAtMost(1.0)
                scenarioEffects += "índice de fémur ${formatValue(legFracture * 100, 1)}% · músculo ${formatValue(muscle * 100, 1)}%"
                if (legFracture >= 0.2) zones.mark("bones")
                if (muscle >= 0.25) zones.mark("muscle")
            } else {
                scenarioEffects += "pendientes: ingresa duración total en Perfil"
            }
            if (dailyRadiation != null && flareDataKnown) {
                // The heart index marks at 0.3. With no flares, radiation must be at least 25
                // µSv/h (25/50·0.4 + 0.1 = 0.3); with zero radiation, four events reach it (4·0.05
                // + 0.1 = 0.3).
                val heartIndex = (dailyRadiation.toDouble() / 50.0 * 0.4 + flareJson.length() * 0.05 + 0.1).coerceAtMost(1.0)
                scenarioEffects += "índice cardíaco experimental ${formatValue(heartIndex * 100, 1)}% · API ${flareJson.length()} eventos"
                if (heartIndex >= 0.3) zones.mark("heart")
            } else {
                scenarioEffects += "índice cardíaco pendiente: falta radiación o respuesta válida de la API"
            }
        }
        // Stability uses only the three vital thresholds. Scenario or duration zones do not make a
        // scan unstable, which is why the stage page shows a separate highlight message for zone
        // scenarios.
        val stable = heartRate in 50.0..100.0 && (scanVitals["spo2"] ?: 98.0) >= 95.0 && (scanVitals["temp"] ?: 36.7) in 36.1..37.5
        // Se guardan también las fuentes para que el historial no dependa del JSON actual.
        val radiation = sourceJson.opt("radiation_uSv_h")?.toString() ?: "sin dato"
        val co2 = sourceJson.opt("cabin_co2_mmHg")?.toString() ?: "sin dato"
        val radQuality = sourceJson.optJSONObject("_quality")?.optString("radiation_uSv_h", "sin nota") ?: "sin nota"
        val co2Quality = sourceJson.optJSONObject("_quality")?.optString("cabin_co2_mmHg", "sin nota") ?: "sin nota"
        val scan = JSONObject().apply {
            // 'time' doubles as the scan's identity for selection and lookup.
            put("time", System.currentTimeMillis()); put("title", title); put("stage", stage)
            // Sub-stages are stored under the single label 'Durante la misión'.
            put("stageLabel", when (stage) { "before" -> "Antes del viaje"; "after" -> "Después del viaje"; else -> "Durante la misión" })
            put("scenarioId", scenario.id); put("scenario", scenario.label); put("scenarioNote", scenario.note)
            put("scenarioImpact", scenario.impact)
            put("vitals", vitals); put("zones", zones); put("stable", stable); put("solarFlares", if (flareDataKnown) flareJson.length() else -1); put("radiation", radiation); put("co2", co2)
            // 'jsonGenerated' reads only 'generated', so a file that has only 'generated_at_utc'
            // is stored as 'sin fecha'.
            put("jsonGenerated", sourceJson.optString("generated", "sin fecha")); put("radiationQuality", radQuality); put("co2Quality", co2Quality)
            put("effects", scenarioEffects.ifEmpty { listOf("Sin efecto acumulado confirmado para esta etapa") }.joinToString(" · "))
        }
        // New scans go at the end. Past 300 entries the oldest, at index 0, are dropped, so the
        // 301st save removes the very first scan.
        missionScans.put(scan)
        while (missionScans.length() > 300) missionScans.remove(0)
        // The whole list is rewritten as one string on every save.
        getSharedPreferences("orbita_mission_scans", Context.MODE_PRIVATE).edit().putString("entries", missionScans.toString()).apply()
        // Opening the stage page on the new scan's stage key and time shows the new record
        // immediately.
        selectedPhase = stage; selectedScanTime = scan.optLong("time"); activeTab = "Etapa"; setContentView(buildScreen())
        Toast.makeText(this, "Escaneo guardado en su etapa y en Historial", Toast.LENGTH_SHORT).show()
        // The notification comes last, after the record is stored and the screen is rebuilt.
        notifyScan(scan)
    }

    /**
     * Linear search over the array; the zone is put only if no element already equals it, so the
     * order of first insertion is kept.
     */
    private fun JSONArray.mark(zone: String) {
        // Evita repetir una zona cuando varios criterios apuntan al mismo lugar.
        if ((0 until length()).none { optString(it) == zone }) put(zone)
    }

    /**
     * Re-checks the stored vitals against the same thresholds as saveMissionScan, plus sleep below
     * 5 h, and adds fixed hazard text for the fatigue, sleep and CO₂-leak scenarios. With no
     * problem and no hazard it sends the 'Escaneo registrado' message. Otherwise the hazard text
     * comes first, followed by the list of out-of-range vitals. Missing vitals read as NaN and are
     * skipped rather than flagged.
     */
    private fun notifyScan(scan: JSONObject) {
        // Después de un escaneo, la notificación resume la prioridad del resultado.
        val vitals = scan.optJSONObject("vitals") ?: JSONObject()
        val outOfRange = mutableListOf<String>()
        val heart = vitals.optDouble("hr", Double.NaN)
        val oxygen = vitals.optDouble("spo2", Double.NaN)
        val temperature = vitals.optDouble("temp", Double.NaN)
        val sleep = vitals.optDouble("sleep", Double.NaN)
        if (!heart.isNaN() && heart !in 50.0..100.0) outOfRange += "frecuencia cardíaca"
        if (!oxygen.isNaN() && oxygen < 95.0) outOfRange += "oxígeno en sangre"
        if (!temperature.isNaN() && temperature !in 36.1..37.5) outOfRange += "temperatura"
        // Example: the 'sleep' scenario turns 7.2 h into 4.7 h, so both this check and the
        // scenario hazard fire.
        if (!sleep.isNaN() && sleep < 5.0) outOfRange += "sueño de demostración"

        // Other zone scenarios, such as radiation, have no hazard text here, so with normal vitals
        // they produce the "all good" notification.
        val scenarioHazard = when (scan.optString("scenarioId")) {
            "fatigue", "sleep" -> "Fatiga o descanso insuficiente simulado. Pausa la actividad, descansa e informa al responsable si persiste. No es una medición fisiológica."
            "co2_leak" -> "Fuga de CO₂ simulada. Comprueba ventilación y sensores, e informa al responsable de misión. No es una lectura real."
            else -> null
        }

        if (outOfRange.isEmpty() && scenarioHazard == null) {
            postLocalNotification(
                "Escaneo registrado",
                "Todo bien: los indicadores de demostración están dentro de los rangos configurados. No son mediciones clínicas."
            )
        } else {
            val reasons = buildList {
                scenarioHazard?.let { add(it) }
                if (outOfRange.isNotEmpty()) add("Indicadores de demostración fuera del rango configurado (${outOfRange.joinToString()}).")
            }.joinToString(" ")
            postLocalNotification(
                "Alerta de bienestar · ${scan.optString("title", "Escaneo")}",
                "$reasons Pausa la actividad si corresponde, informa al responsable médico y repite cualquier lectura con un dispositivo real. Si hay síntomas intensos, busca ayuda urgente."
            )
        }
    }

    /**
     * Lower-cases and decomposes the note, then strips combining marks, so accented input matches
     * the unaccented keywords. 'Náusea y VÓMITO' becomes 'nausea y vomito' and matches two
     * keywords. Matching is by plain substring, so 'dolores' also matches 'dolor'.
     */
    private fun notifyCheckIn(mood: String, note: String) {
        val normalizedNote = Normalizer.normalize(note.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
        val symptomKeywords = listOf(
            "dolor", "mareo", "dificultad para respirar", "falta de aire", "desmayo", "fiebre",
            "nausea", "vomito", "palpitaciones", "confusion", "vision borrosa", "debilidad intensa", "sangrado"
        )
        val symptomReported = symptomKeywords.any { normalizedNote.contains(it) }
        // Priority: a symptom wins over the mood. 'Cansado' without a symptom gets the rest
        // advice; 'Mal' or any symptom gets the medical advice. For example, mood 'Cansado' with
        // the note 'fiebre' gives the symptom reason and the medical action.
        if (mood == "Mal" || mood == "Cansado" || symptomReported) {
            val reason = when {
                symptomReported -> "Se registró un síntoma que requiere atención."
                mood == "Cansado" -> "Se registró cansancio."
                else -> "Se registró malestar."
            }
            val action = if (mood == "Cansado" && !symptomReported) {
                "Pausa la actividad, descansa e informa al responsable de misión si persiste."
            } else {
                "Informa al responsable médico y evita continuar una actividad exigente; si es intenso o empeora, busca ayuda urgente."
            }
            postLocalNotification("Alerta de bienestar", "$reason $action")
        } else if (mood == "Muy bien" || mood == "Bien") {
            postLocalNotification("Registro guardado", "Todo bien: estado de ánimo registrado sin alertas.")
        } else {
            postLocalNotification("Registro guardado", "Ánimo neutral registrado; no se detectó una alerta en este registro.")
        }
    }

    /**
     * Registers the channel on every call; creating a channel whose id already exists does not add
     * a duplicate.
     */
    private fun postLocalNotification(title: String, message: String) {
        // Android 13 en adelante exige permiso antes de mostrar notificaciones.
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "Alertas de bienestar", NotificationManager.IMPORTANCE_HIGH)
        channel.description = "Avisos al guardar escaneos y registros de bienestar"
        manager.createNotificationChannel(channel)
        // Without the permission on TIRAMISU or later, the message is parked in
        // pendingNotification and the method returns; onRequestPermissionsResult posts it if the
        // permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            pendingNotification = title to message
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST)
            return
        }
        // BigTextStyle lets the long advice text expand beyond the single collapsed line.
        val notification = Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(Notification.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_STATUS)
            .build()
        // The id comes from the current time: millis modulo Int.MAX_VALUE always fits in an Int,
        // so each post normally gets a new id and does not replace earlier alerts.
        manager.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
    }

    /**
     * Clears the pending message before deciding, so a denial discards it and a grant posts it
     * once. An empty result array makes firstOrNull return null, which shows the denial toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            val pending = pendingNotification
            pendingNotification = null
            if (grantResults.firstOrNull() == android.content.pm.PackageManager.PERMISSION_GRANTED && pending != null) {
                postLocalNotification(pending.first, pending.second)
            } else {
                Toast.makeText(this, "Permite notificaciones en Ajustes para recibir alertas de bienestar", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * 'during' matches by prefix, covering 'during_departure' and 'during_stay'; any other phase
     * needs an exact match. Entries that are not objects are skipped.
     */
    private fun scansFor(phase: String) = (0 until missionScans.length()).mapNotNull { missionScans.optJSONObject(it) }.filter {
        if (phase == "during") it.optString("stage").startsWith("during") else it.optString("stage") == phase
    }
    /**
     * Newest by 'time'; null when the phase has no scans.
     */
    private fun latestScan(phase: String) = scansFor(phase).maxByOrNull { it.optLong("time") }
    /**
     * First scan whose time equals the given value; null if none exists, for example after
     * trimming.
     */
    private fun scanByTime(time: Long) = (0 until missionScans.length()).mapNotNull { missionScans.optJSONObject(it) }.firstOrNull { it.optLong("time") == time }
    /**
     * Converting to a set drops duplicates and order, which is all the 3D view and the labels
     * need.
     */
    private fun scanZones(scan: JSONObject): Set<String> {
        val array = scan.optJSONArray("zones") ?: JSONArray()
        return (0 until array.length()).map { array.optString(it) }.toSet()
    }
    /**
     * Keeps the stored order and any duplicates; unknown zone keys are shown as they are. The
     * mapping must stay identical to the Set overload below.
     */
    private fun zonesToLabel(array: JSONArray) =
        (0 until array.length()).joinToString(", ") {
            when (val zone = array.optString(it)) {
                "body" -> "cuerpo"; "bones" -> "esqueleto (referencia visual a tejidos formadores de sangre)"; "brain" -> "cerebro/SNC (referencia visual)"; "heart" -> "corazón y vasos (referencia visual)"; "lungs" -> "pulmones"; "muscle" -> "extremidades (referencia visual del esqueleto)"; else -> zone
            }
        }
    private fun zonesToLabel(zones: Set<String>) =
        zones.joinToString(", ") { when (it) { "body" -> "cuerpo"; "bones" -> "esqueleto (referencia visual a tejidos formadores de sangre)"; "brain" -> "cerebro/SNC (referencia visual)"; "heart" -> "corazón y vasos (referencia visual)"; "lungs" -> "pulmones"; "muscle" -> "extremidades (referencia visual del esqueleto)"; else -> it } }
    /**
     * A missing 'time' reads as 0 and prints as the epoch date in local time.
     */
    private fun scanDate(scan: JSONObject) = SimpleDateFormat("dd/MM/yyyy · HH:mm", Locale.getDefault()).format(Date(scan.optLong("time")))

    /**
     * Pre-selects the newest scan of the phase so that a selection left over from another stage is
     * not shown. Null leaves the page on its "no scan yet" card.
     */
    private fun openMissionStage(phase: String) {
        selectedPhase = phase
        selectedScanTime = latestScan(phase)?.optLong("time")
        activeTab = "Etapa"
        setContentView(buildScreen())
    }

    /**
     * Standard rounded panel used for every card-style block.
     */
    private fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(14.dp(), 14.dp(), 14.dp(), 14.dp())
        background = rounded(panel, 18, Color.argb(48, 255, 255, 255))
    }

    /**
     * Home-page preview: a 3D figure coloured by the newest scan, with a button that starts the
     * stage picker and then the scenario picker.
     */
    private fun personPreview() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(14.dp(), 14.dp(), 14.dp(), 14.dp())
        background = rounded(Color.argb(172, 24, 25, 28), 20, Color.argb(72, 255, 255, 255))
        addView(sectionTitle("Tripulante", "ESCANEO 3D"))
        addView(text("Modelo anatómico local · arrastra la figura para girarla", 10, muted), top(4))
        // Si existe un escaneo guardado, sus zonas se muestran en rojo; si no, el cuerpo se ve verde.
        val latestScan = (0 until missionScans.length()).mapNotNull { missionScans.optJSONObject(it) }
            .maxByOrNull { it.optLong("time") }
        val latestZones = latestScan?.let { scanZones(it) } ?: emptySet()
        // This assignment makes the preview the target of lifecycle forwarding until a stage page
        // builds its own view.
        val body = GlbBodyView(this@MainActivity, latestZones)
        bodyModelView = body
        body.contentDescription = "Modelo 3D del tripulante. Verde representa indicadores simulados estables; rojo indica zonas marcadas en el último escaneo."
        val modelState = text("Cargando modelo 3D local…", 9, muted)
        body.setOnModelState { state -> modelState.text = state }
        val viewport = FrameLayout(this@MainActivity).apply {
            background = GradientDrawable().apply {
                // The last two setStroke arguments make the border dashed, with 7 dp dashes and 5
                // dp gaps.
                setColor(Color.argb(125, 0, 0, 0)); cornerRadius = 16.dp().toFloat(); setStroke(1.dp(), Color.argb(115, 205, 209, 215), 7.dp().toFloat(), 5.dp().toFloat())
            }
            addView(body, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        addView(viewport, LinearLayout.LayoutParams(MATCH_PARENT, 208.dp()).apply { topMargin = 12.dp() })
        addView(modelState, top(4))
        addView(actionButton("◉  Escanear y guardar resultados"), top(10))
        getChildAt(childCount - 1).setOnClickListener { showScanStagePicker() }
    }

    /**
     * labels and phases are parallel arrays: the index which picks both the stage key and the
     * title, so the two must stay aligned. The chosen label is reused as the scan title.
     */
    private fun showScanStagePicker() {
        val labels = arrayOf("Escaneo inicial · antes del viaje", "Escaneo al salir del planeta", "Nuevo escaneo durante la estancia", "Escaneo posterior · regreso")
        val phases = arrayOf("before", "during_departure", "during_stay", "after")
        AlertDialog.Builder(this)
            .setTitle("¿En qué etapa estás?")
            .setItems(labels) { _, which -> chooseScanScenario(phases[which], labels[which]) }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * The title takes the remaining width (weight 1), which pushes the secondary tag to the right
     * edge.
     */
    private fun sectionTitle(title: String, secondary: String) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; addView(text(title, 16, ink, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)); addView(text(secondary, 8, muted, true))
    }

    private fun chip(label: String) = text(label, 11, mint).apply { setPadding(12.dp(), 8.dp(), 12.dp(), 8.dp()); background = rounded(Color.argb(180, 39, 40, 43), 24, Color.argb(72, 255, 255, 255)) }

    /**
     * Every action button is wired afterwards by fetching its parent's last child, so it must be
     * added immediately before that lookup.
     */
    private fun actionButton(label: String) = Button(this).apply {
        text = label; textSize = 12f; isAllCaps = false; setTextColor(Color.rgb(9, 32, 30)); background = rounded(mint, 12, mint)
    }

    /**
     * Bold keeps the view's current typeface family and only changes its style.
     */
    private fun text(value: String, size: Int, color: Int, bold: Boolean = false) = TextView(this).apply {
        text = value; textSize = size.toFloat(); setTextColor(color); if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * Rounds with String.format in the device locale: formatValue(36.74, 1) gives '36.7', or
     * '36,7' where the decimal separator is a comma.
     */
    private fun formatValue(value: Double, decimals: Int): String =
        String.format(Locale.getDefault(), "%.${decimals}f", value)

    /**
     * Radius is in dp; the border is always 1 dp wide.
     */
    private fun rounded(fill: Int, radius: Int, stroke: Int) = GradientDrawable().apply {
        setColor(fill); cornerRadius = radius.dp().toFloat(); setStroke(1.dp(), stroke)
    }

    private fun weightedLayout() = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
    /**
     * The density conversion truncates: 18 dp at density 2.625 is 47.25, which becomes 47 px.
     */
    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()
    /**
     * MATCH_PARENT width and WRAP_CONTENT height with a top margin in dp; used for almost every
     * vertical child.
     */
    private fun top(top: Int) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = top.dp() }
    private fun left(left: Int) = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = left.dp() }

    /**
     * The permission code is matched in onRequestPermissionsResult. The channel id must stay
     * constant so later posts reuse the same channel.
     */
    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "orbita_scan_alerts"
        private const val NOTIFICATION_PERMISSION_REQUEST = 4107

        /**
         * Saves the profile page; ProfileSaveListener forwards the save button's
         * clicks here, with the clicked view last.
         */
        fun handleClick(
            name: EditText, age: EditText, activity: MainActivity, prefs: SharedPreferences,
            blood: EditText, allergies: EditText, conditions: EditText, contact: EditText, missionDay: EditText,
            button: Button, view: View
        ) {
            // Required: a non-blank name and an age that parses as an Int. '35' passes, while '35
            // años' or an empty box shows the toast and saves nothing.
            if (name.text.toString().isBlank() || age.text.toString().toIntOrNull() == null) {
                Toast.makeText(activity, "Agrega un nombre y una edad válida para guardar el perfil", Toast.LENGTH_LONG).show()
            } else {
                // Values are trimmed before storing; optional fields may be saved as empty
                // strings.
                prefs.edit().putString("name", name.text.toString().trim()).putString("age", age.text.toString().trim()).putString("blood", blood.text.toString().trim()).putString("allergies", allergies.text.toString().trim()).putString("conditions", conditions.text.toString().trim()).putString("contact", contact.text.toString().trim()).putString("mission_day", missionDay.text.toString().trim()).apply()
                // Ocultar el teclado y regresar al panel para reflejar el nombre guardado.
                val input = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                // 'view' is the clicked button, whose window token is enough to close the keyboard.
                input?.hideSoftInputFromWindow(view.windowToken, 0)
                // Switching to the home tab and rebuilding makes the greeting read the newly saved
                // name.
                activity.activeTab = "Inicio"
                activity.setContentView(activity.buildScreen())
                Toast.makeText(activity, "Perfil guardado en este dispositivo", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
