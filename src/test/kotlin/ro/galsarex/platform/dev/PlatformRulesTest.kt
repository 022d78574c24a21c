/*
 * Checks the sign-in callback parser and HealthConnectSync's blocking and cursor rules under
 * Robolectric, against StubServer and a reset Health Connect client. Each test gets a fresh sync
 * built on a plain NativeApi. The run helper feeds it the server's bootstrap and bearer in a
 * blocking call. Tests change availability, permissions, stored records, change-page size or the
 * bootstrap's self contexts, then assert the exact status each run returns and how many sessions
 * the server received.
 */
package ro.galsarex.platform.dev

import android.net.Uri
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ro.galsarex.platform.dev.stubs.HealthConnectStandIn
import ro.galsarex.platform.dev.stubs.StubNetwork
import ro.galsarex.platform.dev.stubs.StubServer
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.time.Instant
import java.time.temporal.ChronoUnit

/** The rules that need Android's classes: the sign-in callback and the Health Connect sync's blocks. */
@RunWith(RobolectricTestRunner::class)
class PlatformRulesTest {
    private val server = StubServer()
    /**
     * Taken straight from the server, so no sign-in flow is needed.
     */
    private val bearer = server.bearer()
    private val bootstrap = server.data.getJSONObject("bootstrap")
    private lateinit var sync: HealthConnectSync

    @Before fun start() {
        StubNetwork.install(server.port)
        HealthConnectStandIn.reset()
        sync = HealthConnectSync(RuntimeEnvironment.getApplication(), NativeApi())
    }
    @After fun stop() = server.close()

    /**
     * Returns the status text of one sync run. Passing a different bootstrap changes the self
     * contexts the sync sees.
     */
    private fun HealthConnectSync.run(data: JSONObject = bootstrap) = runBlocking { sync(data) { bearer } }
    /**
     * Inserts count 30-minute pool-swim sessions, where session n starts n hours before a point
     * one hour ago. For example, session 1 runs from 120 to 90 minutes ago. Returns the new record
     * ids.
     */
    private fun insert(count: Int): List<String> {
        val end = Instant.now().minus(1, ChronoUnit.HOURS)
        return runBlocking { HealthConnectStandIn.client.insertRecords((1..count).map { index ->
            ExerciseSessionRecord(end.minus(index * 60L, ChronoUnit.MINUTES), null, end.minus(index * 60L - 30, ChronoUnit.MINUTES), null,
                Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL, exerciseRoute = null)
        }).recordIdsList }
    }

    @Test
    fun callbackChecksSchemeAuthorityPathAndStateBeforeTheError() {
        fun callback(raw: String) = parseCallback(Uri.parse(raw), "good")
        assertEquals(AuthCallback.Code("abc"), callback("ro.galsarex.platform:/oauth2redirect?code=abc&state=good"))
        assertEquals(AuthCallback.Cancel, callback("ro.galsarex.platform:/oauth2redirect?error=access_denied&state=good"))
        // Each URI differs from a valid one in one respect: the scheme, an authority, the path, a
        // missing slash, a wrong state on a code or an error, both code and error present, or a
        // blank code.
        for (invalid in listOf(
            "other.scheme:/oauth2redirect?code=abc&state=good",
            "ro.galsarex.platform://evil/oauth2redirect?code=abc&state=good",
            "ro.galsarex.platform:/elsewhere?code=abc&state=good",
            "ro.galsarex.platform:oauth2redirect?code=abc&state=good",
            "ro.galsarex.platform:/oauth2redirect?code=abc&state=bad",
            "ro.galsarex.platform:/oauth2redirect?error=access_denied&state=bad",
            "ro.galsarex.platform:/oauth2redirect?code=abc&error=server_error&state=good",
            "ro.galsarex.platform:/oauth2redirect?code=%20&state=good",
        )) assertEquals(invalid, AuthCallback.Invalid, callback(invalid))
    }

    @Test
    fun syncIsBlockedUntilAvailableEnabledSelfPermittedAndSmallEnough() {
        // Blocks are lifted one at a time, and each status names the first block still in place:
        // SDK unavailable, sync not enabled, two self contexts, READ_EXERCISE missing, then 101
        // sessions, one over the limit of 100.
        HealthConnectStandIn.status = HealthConnectClient.SDK_UNAVAILABLE
        assertEquals("Health Connect indisponibil", sync.run())
        HealthConnectStandIn.status = HealthConnectClient.SDK_AVAILABLE
        assertEquals(ProductCopy.healthSyncStopped(), sync.run())
        sync.enable()
        val twoSelves = JSONObject(bootstrap.toString()).put("selfContexts", JSONArray().put(JSONObject().put("athleteRef", "ath_1")).put(JSONObject().put("athleteRef", "ath_2")))
        assertEquals("Este necesar un singur context SELF", sync.run(twoSelves))
        HealthConnectStandIn.permissions.grantPermissions(HealthConnectSync.permissions - "android.permission.health.READ_EXERCISE")
        assertEquals(ProductCopy.healthPermissionMissing(), sync.run())
        HealthConnectStandIn.permissions.grantPermissions(HealthConnectSync.permissions)
        insert(101)
        assertEquals("Peste 100 de sesiuni în fereastră; cursor păstrat", sync.run())
        // Past the limit nothing is sent, but the diagnostics still report how many sessions were
        // found.
        assertTrue(sync.diagnosticsText().contains("Sesiuni găsite: 101"))
        assertEquals(0, server.healthSessions.length())
    }

    @Test
    fun rejectionKeepsTheCursorADeletionRestartsTheFeedAndAnAccountChangeClearsIt() {
        sync.enable()
        HealthConnectStandIn.permissions.grantPermissions(HealthConnectSync.permissions)
        val ids = insert(1)
        // This connection answers 200 with one REJECTED record and cursorMayAdvance false.
        val rejecting = NativeApi { url -> object : HttpURLConnection(url) {
            override fun connect() {}
            override fun disconnect() {}
            override fun usingProxy() = false
            override fun getOutputStream() = ByteArrayOutputStream()
            override fun getResponseCode() = 200
            override fun getInputStream() = """{"records":[{"outcome":"REJECTED"}],"cursorMayAdvance":false}""".byteInputStream()
        } }
        assertEquals("Înregistrare respinsă; reîncearcă", HealthConnectSync(RuntimeEnvironment.getApplication(), rejecting).run())
        // After the rejection, the next run of the shared sync still sends that session as new.
        assertTrue(sync.run().startsWith("Sincronizat: 1 noi"))
        runBlocking { HealthConnectStandIn.client.deleteRecords(ExerciseSessionRecord::class, ids, emptyList()) }
        // Deleting the source record makes the next run reset the cursor and report that
        // reconciliation is needed.
        assertEquals("Ștergere sursă: necesită reconciliere; cursor resetat", sync.run())
        insert(1)
        assertTrue(sync.run().startsWith("Sincronizat: 1 noi"))
        val otherAccount = JSONObject(bootstrap.toString()).put("selfContexts", JSONArray().put(JSONObject().put("athleteRef", "ath_other")))
        // A bootstrap whose only self context names another athlete disables the sync. The server
        // keeps the two sessions sent by the successful runs.
        assertEquals("Cont schimbat; reconectează Health Connect", sync.run(otherAccount))
        assertFalse(sync.enabled())
        assertEquals(2, server.healthSessions.length())
    }

    @Test
    fun aHistoricRevisionOrAPartialFeedBlocksOneRunOnly() {
        sync.enable()
        HealthConnectStandIn.permissions.grantPermissions(HealthConnectSync.permissions)
        insert(1)
        assertTrue(sync.run().startsWith("Sincronizat: 1 noi"))
        // Forty days back lies outside the read window. This insert makes one run reset the
        // cursor, and the next run finds the earlier session already on the server.
        val old = Instant.now().minus(40, ChronoUnit.DAYS)
        runBlocking { HealthConnectStandIn.client.insertRecords(listOf(ExerciseSessionRecord(old, null, old.plusSeconds(1800), null,
            Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null))) }
        assertEquals("Revizie istorică în afara ferestrei; cursor resetat", sync.run())
        assertTrue(sync.run().startsWith("Sincronizat: 0 noi, 1 deja existente"))
        // With change pages of one record, two inserts produce too many changes for a single run,
        // so that run resets the cursor. The run after it sends both as new and counts the earlier
        // session as existing.
        HealthConnectStandIn.client.pageSizeGetChanges = 1
        insert(2)
        assertEquals("Prea multe modificări; cursor resetat", sync.run())
        assertTrue(sync.run().startsWith("Sincronizat: 2 noi, 1 deja existente"))
    }
}
