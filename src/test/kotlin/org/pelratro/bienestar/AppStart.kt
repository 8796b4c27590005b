/*
 * The start: launches MainActivity the way Android does (create, start, resume, visible), lets the
 * main looper run what is due and prints the texts on screen, top to bottom. It is not part of the
 * test suite: mvn -q test -Dtest=AppStart
 */
package org.pelratro.bienestar

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        texts(startApp()).filter { it.isNotBlank() }.forEach(::println)
    }
}
