package de.lanveria.photocompanion

import de.lanveria.photocompanion.standin.StandInServer
import de.lanveria.photocompanion.standin.UpdateStandIn
import org.junit.rules.ExternalResource

/**
 * Runs before the activity starts: the stand-ins answer every outside address, the update check
 * offers [publishedVersion] (null: nothing published), and the tour is marked done unless [tourDone]
 * is false.
 */
fun shellStart(tourDone: Boolean = true, publishedVersion: Long? = null, publishedName: String = "") = object : ExternalResource() {
    override fun before() {
        StandInServer.start()
        // UpdateStandIn keeps static fields, so every run sets them again; no value leaks from the
        // previous test.
        UpdateStandIn.versionCode = publishedVersion
        UpdateStandIn.versionName = publishedName
        // Reset so a test counts only the update requests of its own run.
        UpdateStandIn.requests = 0
        // The flag is written only when asked; with `tourDone` false the tour shows as on a fresh
        // install.
        if (tourDone) markTourCompleted()
    }

    // Stopped after every test, so the next `before()` can start it again.
    override fun after() = StandInServer.stop()
}
