/*
 * Click listener of the profile page's save button. Forwards each click to MainActivity.handleClick
 * with the activity, preferences, seven text fields and a button captured at construction.
 */
package org.pelratro.bienestar

import android.content.SharedPreferences
import android.view.View
import android.widget.Button
import android.widget.EditText

class ProfileSaveListener(
    private val name: EditText,
    private val age: EditText,
    private val activity: MainActivity,
    private val preferences: SharedPreferences,
    private val blood: EditText,
    private val allergies: EditText,
    private val conditions: EditText,
    private val contact: EditText,
    private val missionDay: EditText,
    private val button: Button
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Arguments must follow handleClick's parameter order, with the clicked view last; the
        // seven EditText fields share one type, so swapping two would still compile.
        MainActivity.handleClick(
            name,
            age,
            activity,
            preferences,
            blood,
            allergies,
            conditions,
            contact,
            missionDay,
            button,
            view
        )
    }
}
