/*
 * Robolectric tests that call the account repository and PhotoCompanionSyncEngine directly against
 * StandInServer. Each test starts the server and registers a fresh account, which stays signed in.
 * Records written through the repository with chosen base versions act as another device. Each
 * sync's report and the local and remote copies are then compared. withAccountService swaps the
 * account host's handler for one block, to simulate a service that lost its sessions or a
 * concurrent writer.
 */
package de.lanveria.photocompanion

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.lanveria.photocompanion.standin.AccountStandIn
import de.lanveria.photocompanion.standin.StandInHost
import de.lanveria.photocompanion.standin.StandInRequest
import de.lanveria.photocompanion.standin.StandInServer
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account client's and the sync engine's rules, against the account service stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountSyncRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repository = UntamedAccountRepository(context)
    private val email = "test-${UUID.randomUUID()}@example.org"

    @Before
    fun startService() {
        StandInServer.start()
        repository.register(email, "Passwort-1234", "Mara", "Leipzig", "")
    }

    @After
    fun stopService() = StandInServer.stop()

    @Test
    fun failedCallsKeepOrEndTheSessionAsTheClientSays() {
        repository.signOut()
        val wrong = assertThrows(AccountServiceException::class.java) { repository.signIn(email, "falsch") }
        assertEquals("E-Mail-Adresse oder Passwort ist falsch.", wrong.message)
        assertNull(repository.currentAccount())

        repository.signIn(email, "Passwort-1234")
        // A refused deletion leaves the session in place.
        assertThrows(AccountServiceException::class.java) { repository.deleteAccount("") }
        assertEquals("Mara", repository.currentAccount()?.username)

        // The service forgot every session: the next sync call signs the app out.
        withAccountService({ AccountStandIn() }) {
            assertThrows(UnauthorizedException::class.java) { repository.listPhotoRecords() }
        }
        assertNull(repository.currentAccount())
    }

    @Test
    fun syncMergesEachSideAndHoldsConflicts() {
        val account = repository.currentAccount()!!
        val projects = PhotoProjectStore(context)
        val notebook = PhotoNotebookStore(context)
        val metadata = PhotoSyncMetadataStore(context)
        // Each call builds a fresh engine over the same stores and metadata, so per-record sync
        // state carries over between runs.
        fun sync() = PhotoCompanionSyncEngine(repository, account, projects, PhotoSpotStore(context), notebook, metadata).synchronize()
        // single() fails unless exactly one remote record matches the type and id.
        fun remote(type: String, id: String) = repository.listPhotoRecords().single { it.getString("record_type") == type && it.getString("record_id") == id }
        fun otherDevice(type: String, id: String, baseVersion: Int, payload: JSONObject) =
            repository.savePhotoRecord(type, id, baseVersion, UUID.randomUUID().toString(), payload)
        // Three cameras that differ only in model, so each can be changed independently below.
        val (a, b, c) = listOf("Z6", "Z7", "Z8").map { CameraProfile(kind = CameraKind.DIGITAL, manufacturer = "Nikon", model = it, format = "Kleinbild", sensorWidthMm = 35.9, sensorHeightMm = 23.9) }
        listOf(a, b, c).forEach(projects::saveCamera)
        val noteId = UUID.randomUUID().toString()
        otherDevice("note", noteId, 0, JSONObject().put("body", "Nebel am See").put("createdAt", 1L))

        // The three new cameras are sent and the other device's note is fetched.
        assertEquals(PhotoSyncReport(3, 1, 0, 0), sync())
        assertEquals(listOf("Nebel am See"), notebook.allNotes().map { it.body })
        assertTrue(metadata.firstSyncComplete(account.id))

        // Changed on one side: pushed, or fetched.
        projects.saveCamera(projects.camera(a.id)!!.copy(model = "Z6 II"))
        // Base 1 is the note's version after its one earlier write, so the service accepts this as
        // an update.
        otherDevice("note", noteId, 1, JSONObject().put("body", "Nebel am Morgen").put("createdAt", 1L))
        assertEquals(PhotoSyncReport(1, 1, 0, 0), sync())
        assertEquals("Z6 II", remote("camera", a.id).getJSONObject("payload").getString("model"))
        assertEquals(listOf("Nebel am Morgen"), notebook.allNotes().map { it.body })

        // Changed on both sides: a conflict, neither copy is overwritten.
        projects.saveCamera(projects.camera(a.id)!!.copy(model = "Z6 III"))
        // Camera a was written twice from this device (first push, then Z6 II), so base 2 matches
        // the remote version and this write succeeds, leaving both sides changed.
        otherDevice("camera", a.id, 2, remote("camera", a.id).getJSONObject("payload").put("model", "Z6 IIs"))
        assertEquals(PhotoSyncReport(0, 0, 1, 0), sync())
        assertEquals("Z6 III", projects.camera(a.id)!!.model)
        assertEquals("Z6 IIs", remote("camera", a.id).getJSONObject("payload").getString("model"))

        // A local deletion travels as a tombstone; a write another device made after the listing
        // is refused with 409 and kept as a conflict while the rest of the sync goes on.
        projects.deleteCamera(b.id)
        projects.saveCamera(projects.camera(c.id)!!.copy(model = "Z8 Pro"))
        // The wrapper first forwards a competing write to camera c, reusing the app's headers and
        // path, and then the app's own request. The app's write therefore meets a newer version
        // than the one it listed.
        withAccountService({ service ->
            StandInHost { request ->
                if (request.method == "PUT" && request.path.endsWith("/camera/${c.id}")) {
                    val write = JSONObject().put("baseVersion", 1).put("mutationId", UUID.randomUUID().toString()).put("payload", JSONObject().put("model", "Z8 anders"))
                    service.handle(StandInRequest("PUT", request.path, emptyMap(), request.headers, write.toString().toByteArray()))
                }
                service.handle(request)
            }
        }) {
            // Reading the third count as conflicts, as in the both-sides case above, this expects
            // one sent tombstone for b and two conflicts: a, still changed on both sides, and c,
            // refused by the service.
            assertEquals(PhotoSyncReport(1, 0, 2, 0), sync())
        }
        assertFalse(remote("camera", b.id).isNull("deleted_at"))
        assertEquals("Z8 Pro", projects.camera(c.id)!!.model)

        // A retried change keeps its mutation id, so the service answers it as the first time.
        val base = metadata.get(account.id, "note", noteId)
        val payload = JSONObject().put("body", "Nebel").put("createdAt", 1L)
        val mutationId = metadata.mutationId(account.id, "note", noteId, payload, base)
        assertEquals(mutationId, metadata.mutationId(account.id, "note", noteId, JSONObject(payload.toString()), metadata.get(account.id, "note", noteId)))
        val first = repository.savePhotoRecord("note", noteId, base!!.version, mutationId, payload)
        assertEquals(first.toString(), repository.savePhotoRecord("note", noteId, base.version, mutationId, payload).toString())
        assertNotNull(first.optJSONObject("payload"))
    }

    /**
     * The original handler is restored in finally, so a failing assertion inside block does not
     * leave the replacement installed for later tests.
     */
    private fun withAccountService(replace: (StandInHost) -> StandInHost, block: () -> Unit) {
        val service = StandInServer.hosts.getValue(ACCOUNT_HOST)
        StandInServer.hosts[ACCOUNT_HOST] = replace(service)
        try {
            block()
        } finally {
            StandInServer.hosts[ACCOUNT_HOST] = service
        }
    }

    private companion object {
        /**
         * Key of the account service's handler in StandInServer.hosts.
         */
        const val ACCOUNT_HOST = "api.photo-sync.example"
    }
}
