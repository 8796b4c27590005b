/*
 * Test helpers: start MainActivity as Android does, let its background work finish, then read and
 * tap the views that it built.
 */
package org.pelratro.bienestar

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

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
