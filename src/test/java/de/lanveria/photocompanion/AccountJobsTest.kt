/*
 * Robolectric UI tests that launch MainActivity, open the Profil tab and drive the account screens
 * by visible text. They check both the messages shown and the session the repository holds
 * afterwards. Each test starts StandInServer and marks the tour completed before any launch. Every
 * launched scenario is recorded so it can be closed before the server stops. waitFor polls for up
 * to ten seconds because account and sync calls finish asynchronously.
 */
package de.lanveria.photocompanion

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.lanveria.photocompanion.standin.StandInServer
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** The Profil page's account jobs, used through the app against the account service stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * The empty rule launches no activity. Each test launches MainActivity itself through
     * openProfile.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A second client on the same application context, used to set up accounts directly and to
     * check the session the app's own actions left behind.
     */
    private val repository = UntamedAccountRepository(context)
    /**
     * A fresh address per test instance keeps registrations from colliding with accounts earlier
     * tests created.
     */
    private val email = "mara-${UUID.randomUUID()}@example.org"
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun startService() {
        StandInServer.start()
        markTourCompleted()
    }

    @After
    fun stopService() {
        // Scenarios are closed before the server stops, so no activity is still talking to it when
        // it goes away.
        scenarios.forEach { it.close() }
        StandInServer.stop()
    }

    @Test
    fun register() {
        openProfile()
        tap("REGISTRIEREN")
        type("E-Mail", email)
        type("Benutzername", "Mara")
        type("Wohnort (optional)", "Leipzig")
        type("Passwort (mindestens 12 Zeichen)", PASSWORD)
        // The repeat differs by one character, which should trigger the mismatch message instead
        // of a registration.
        type("Passwort wiederholen", "$PASSWORD!")
        tap("ONLINE-KONTO ERSTELLEN")
        // Checked right after the tap without polling, so the mismatch has to be reported on
        // screen at once.
        compose.onNodeWithText("Die Passwörter stimmen nicht überein.").assertExists()
        type("Passwort wiederholen", PASSWORD)
        tap("ONLINE-KONTO ERSTELLEN")
        waitFor("Mit deinem Untamed-Nature-Konto angemeldet.")
        compose.onNodeWithText("Mara").assertExists()
        compose.onNodeWithText("Wohnort: Leipzig").assertExists()
        assertEquals(email, repository.currentAccount()?.email)
    }

    @Test
    fun signInShowsTheServiceMessageAndTheSessionLastsToTheNextStart() {
        // An existing account that is signed out, so the UI sign-in has something valid to reach
        // after the wrong password.
        repository.register(email, PASSWORD, "Mara", "", "")
        repository.signOut()
        // use closes this scenario at the end of the block. The next openProfile launches a fresh
        // activity, and finding the email there shows the session survived the restart.
        openProfile().use {
            tap("ANMELDEN")
            type("E-Mail", email)
            type("Passwort", "falsches-Passwort")
            tap("ANMELDEN")
            waitFor("E-Mail-Adresse oder Passwort ist falsch.")
            type("Passwort", PASSWORD)
            tap("ANMELDEN")
            waitFor("Mit deinem Untamed-Nature-Konto angemeldet.")
            compose.onNodeWithText("Mara").assertExists()
            compose.onNodeWithText("Online-Konto").assertExists()
        }
        openProfile()
        waitFor(email)
    }

    @Test
    fun editProfile() {
        signedUpAndOnProfile()
        tap("PROFIL BEARBEITEN")
        type("Benutzername", "Mara K.")
        type("Wohnort (optional)", "Dresden")
        type("Über mich (optional)", "Nebel und Wald")
        tap("PROFIL SPEICHERN")
        waitFor("Profil gespeichert.")
        compose.onNodeWithText("Wohnort: Dresden").assertExists()
        assertEquals("Nebel und Wald", repository.currentAccount()?.about)
    }

    @Test
    fun pickedProfilePhotoIsUploadedAndShown() {
        val scenario = signedUpAndOnProfile()
        tap("PROFILBILD AUSWÄHLEN")
        // The shadow hands back the picker request the app started and answers it with RESULT_OK
        // and a JPEG URI, as a real picker would.
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(jpeg()))
        }
        waitFor("Dein Profilbild wurde aktualisiert.")
        // Passes only once an image node with the account's content description appears, not just
        // the success text.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Profilbild von Mara").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun signOut() {
        signedUpAndOnProfile()
        tap("ABMELDEN")
        waitFor("Du wurdest abgemeldet.")
        compose.onNodeWithText("ANMELDEN").assertExists()
        assertNull(repository.currentAccount())
    }

    @Test
    fun deleteAccount() {
        signedUpAndOnProfile()
        tap("KONTO LÖSCHEN")
        type("Zur Bestätigung LÖSCHEN eingeben", "LÖSCHEN")
        compose.onNodeWithText("ENDGÜLTIG LÖSCHEN").performClick()
        waitFor("Dein Konto und die zugehörigen serverseitigen Daten wurden gelöscht.")
        assertNull(repository.currentAccount())
        // After deletion the same credentials are rejected by the service, not merely signed out
        // locally.
        assertThrows(AccountServiceException::class.java) { repository.signIn(email, PASSWORD) }
    }

    @Test
    fun syncSendsLocalDataFetchesOtherDevicesAndFollowsTheNetwork() {
        // Local data is one note, one spot with one photo and one project, and the service also
        // holds one note written as from another device. The expected first report counts these as
        // 3 sent, 1 fetched, 1 image, 0 conflicts.
        repository.register(email, PASSWORD, "Mara", "", "")
        // Writes straight to the service with base version 0 and a random mutation id, as a
        // different device creating a new note would.
        fun otherDeviceNote(body: String) = repository.savePhotoRecord("note", UUID.randomUUID().toString(), 0, UUID.randomUUID().toString(), JSONObject().put("body", body).put("createdAt", 1L))
        otherDeviceNote("Nebel am See")
        PhotoNotebookStore(context).saveLocal("Morgenlicht am Hang")
        val spot = PhotoSpot(name = "Hang", latitude = 51.05, longitude = 13.74)
        PhotoSpotStore(context).run { save(spot); savePhoto(spot.id, jpeg()) }
        PhotoProjectStore(context).saveProject(PhotoProject(name = "Hang im Nebel"))
        openProfile()
        waitFor("Mara")
        tap("PLANUNGEN MIT DIESEM KONTO VERBINDEN")
        waitFor("Synchronisierung abgeschlossen: 3 übertragen, 1 geladen, 1 Bilder. Konflikte: 0.")
        assertEquals(setOf("Nebel am See", "Morgenlicht am Hang"), PhotoNotebookStore(context).allNotes().map { it.body }.toSet())

        // Only what changed is sent again, and a second device that only syncs meets no conflict.
        PhotoNotebookStore(context).saveLocal("Tau am Steg")
        // Only the newly saved note is expected to be sent, hence 1 sent and nothing fetched.
        tap("JETZT SYNCHRONISIEREN")
        waitFor("Synchronisierung abgeschlossen: 1 übertragen, 0 geladen, 0 Bilder. Konflikte: 0.")
        // The second engine gets its own project, spot and metadata databases, so it starts from
        // empty local stores for those.
        val secondDevice = PhotoCompanionSyncEngine(repository, repository.currentAccount()!!, PhotoProjectStore(context, "second.db", "second"), PhotoSpotStore(context, "second-spots.db"), PhotoNotebookStore(context), PhotoSyncMetadataStore(context, "second-sync.db"))
        secondDevice.synchronize()
        // Right after its own first sync, a second run has nothing to send or fetch.
        assertEquals(PhotoSyncReport(0, 0, 0, 0), secondDevice.synchronize())
        tap("JETZT SYNCHRONISIEREN")
        waitFor("Synchronisierung abgeschlossen: 0 übertragen, 0 geladen, 0 Bilder. Konflikte: 0.")

        // After the first sync a network that comes up starts the next one.
        otherDeviceNote("Raureif")
        // Calls onAvailable on every callback the app registered, standing in for a network coming
        // up.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        // The note written as from another device has to arrive in the local notebook through the
        // network-triggered sync.
        compose.waitUntil(10_000) { PhotoNotebookStore(context).allNotes().any { it.body == "Raureif" } }
        // The note is stored mid-sync; the test ends only when that sync is over, so none of its work runs into the next test.
        waitFor("JETZT SYNCHRONISIEREN")
    }

    /**
     * Each launch is recorded for teardown before the Profil tab is tapped.
     */
    private fun openProfile(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            scenarios += it
            compose.onNodeWithText("Profil").performClick()
        }

    private fun signedUpAndOnProfile(): ActivityScenario<MainActivity> {
        // The city is set so profile screens have a Wohnort line to show.
        repository.register(email, PASSWORD, "Mara", "Leipzig", "")
        return openProfile().also { waitFor("Mara") }
    }

    private fun tap(text: String) {
        // Scrolling first reaches buttons placed below the visible part of the page.
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun type(label: String, value: String) {
        // hasText also matches a field's label, which is how fields are found by the label shown
        // before any input.
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    }

    private fun waitFor(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    private companion object {
        /**
         * Thirteen characters, above the twelve the password field asks for.
         */
        const val PASSWORD = "Passwort-1234"
    }
}
