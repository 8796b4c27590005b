/*
 * Forwards each click to MainActivity.handleClick with the activity, preferences, seven text
 * fields and a button captured at construction.
 */
package org.pelratro.bienestar

import android.content.SharedPreferences
import android.view.View
import android.widget.Button
import android.widget.EditText

class MainActivityExternalSyntheticLambda9(
    private val firstText: EditText,
    private val secondText: EditText,
    private val activity: MainActivity,
    private val preferences: SharedPreferences,
    private val thirdText: EditText,
    private val fourthText: EditText,
    private val fifthText: EditText,
    private val sixthText: EditText,
    private val seventhText: EditText,
    private val button: Button
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Arguments must follow handleClick's parameter order, with the clicked view last; the
        // seven EditText fields share one type, so swapping two would still compile.
        MainActivity.handleClick(
            firstText,
            secondText,
            activity,
            preferences,
            thirdText,
            fourthText,
            fifthText,
            sixthText,
            seventhText,
            button,
            view
        )
    }
}
