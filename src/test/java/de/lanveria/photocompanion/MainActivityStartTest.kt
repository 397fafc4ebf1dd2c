/*
 * Launches MainActivity under Robolectric after the shell start rule, and checks that it resumes
 * with a dark status bar colour.
 */
package de.lanveria.photocompanion

import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule
    val outside = shellStart()

    @Test
    fun startsAndPaintsTheSystemBarsDark() {
        // use closes the scenario after the block, which ends the activity.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            assertEquals(Lifecycle.State.RESUMED, scenario.state)
            scenario.onActivity { activity ->
                assertEquals(android.graphics.Color.rgb(16, 14, 12), activity.window.statusBarColor)
            }
        }
    }
}
