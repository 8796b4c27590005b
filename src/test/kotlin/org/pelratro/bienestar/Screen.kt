/*
 * Test helpers: start MainActivity as Android does, let its background work finish, then read and
 * tap the views that it built.
 */
package org.pelratro.bienestar

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle(it) }

/** Waits for the fetches queued on the activity's single worker, then runs what they posted. */
fun settle(activity: MainActivity) {
    val io = MainActivity::class.java.getDeclaredField("io").apply { isAccessible = true }.get(activity) as ExecutorService
    io.submit {}.get(30, TimeUnit.SECONDS)
    shadowOf(Looper.getMainLooper()).idle()
}

fun views(activity: Activity): List<View> {
    val found = mutableListOf<View>()
    fun walk(view: View) {
        found += view
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.window.decorView)
    return found
}

fun texts(activity: Activity): List<String> = views(activity).filterIsInstance<TextView>().map { it.text.toString() }

fun textStarting(activity: Activity, prefix: String): String = texts(activity).first { it.startsWith(prefix) }

/** Taps the first view showing the text (or described by it) that is clickable itself or through a parent. */
fun tap(activity: MainActivity, text: String) {
    views(activity).filter { (it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text }
        .firstNotNullOf { generateSequence(it) { view -> view.parent as? View }.firstOrNull(View::hasOnClickListeners) }
        .performClick()
    settle(activity)
}

fun grantNotifications() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

/** Title and text of each posted notification. */
fun notifications(activity: Activity): List<Pair<String, String>> =
    shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.map {
        it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    }

fun prefs(name: String): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

/** Saves a scan through the home button's two dialogs, picking the stage's row, then the scenario's. */
fun scan(activity: MainActivity, stage: Int, scenario: Int) {
    tap(activity, "⌂\nInicio")
    tap(activity, "◉  Escanear y guardar resultados")
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(stage)
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(scenario)
    settle(activity)
}

fun savedScans(): JSONArray = JSONArray(prefs("orbita_mission_scans").getString("entries", "[]"))
