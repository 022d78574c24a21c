/*
 * Drives MainActivity end to end under Robolectric. Each test builds the activity, clicks Compose
 * nodes by their text, and checks both the screen and the records StubServer kept. Before every
 * test, StubNetwork is pointed at the server's port and the Health Connect client is reset, so no
 * records or grants carry over from one test to the next. Sign-in goes through
 * Device.browseSignIn. After that, the tests open and send profile sections or run the Health
 * Connect sync.
 */
package ro.galsarex.platform.dev

import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ro.galsarex.platform.dev.stubs.Device
import ro.galsarex.platform.dev.stubs.HealthConnectStandIn
import ro.galsarex.platform.dev.stubs.StubNetwork
import ro.galsarex.platform.dev.stubs.StubServer
import java.time.Instant
import java.time.temporal.ChronoUnit

/** Each job from MainActivity's start, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * Empty rule, because each test launches the activity itself through Robolectric.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val server = StubServer()
    /**
     * A getter, so each use reads the signed-in athlete's sections from the server again instead
     * of keeping an earlier result.
     */
    private val sections get() = server.athlete("ath_0123456789abcdef01234567").getJSONObject("profile").getJSONArray("sections")

    @Before fun start() { StubNetwork.install(server.port); HealthConnectStandIn.reset() }
    @After fun stop() = server.close()

    private fun launch() = Device(Robolectric.buildActivity(MainActivity::class.java).setup(), rule)
    /**
     * useUnmergedTree also finds texts nested inside buttons and chips. index picks one node when
     * the same text appears more than once.
     */
    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text, useUnmergedTree = true)[index].performClick()
    /**
     * Waiting for the heading confirms that the bootstrap arrived and a context was chosen.
     */
    private fun signIn(heading: String = "Ana Popescu") = launch().apply { click("Conectează-te"); browseSignIn(); waitFor(heading) }
    private fun Device<*>.openSection(label: String) { click("Profil"); waitFor(label); settle(); click(label) }
    private fun Device<*>.send() { click("Trimite secțiunea"); settle() }

    @Test
    fun signInShowsTheChosenContextAndRefusalsStaySignedOut() {
        val device = launch()
        click("Conectează-te")
        // The state in this redirect does not match the pending one, so the invalid-response
        // message must appear.
        device.redirect(Uri.parse("ro.galsarex.platform:/oauth2redirect?code=abc&state=forged"))
        device.waitFor("Răspunsul de conectare nu este valid.")
        device.browseSignIn(refuse = true)
        device.waitFor("Conectarea a fost anulată.")
        assertTrue("Conectează-te" in device.texts())
        click("Conectează-te")
        device.browseSignIn()
        device.waitFor("Ana Popescu")
        // The heading and the first chip show the same default context, followed by the second
        // chip and then the profile button.
        assertEquals(listOf("Ana Popescu", "Ana Popescu", "Antrenor", "Profil"), device.texts().take(4))
    }

    @Test
    fun pickedContextIsRestoredAfterANewBootstrap() {
        // Destroying the activity leaves only the saved context_ref. The new activity's sign-in
        // restores it, so its heading is the second context.
        signIn().apply { click("Antrenor"); controller.pause().stop().destroy() }
        val again = signIn(heading = "Antrenor")
        assertEquals("Antrenor", again.texts().first())
    }

    @Test
    fun savedProfileSectionReachesTheServerAndAStaleSaveIsRefused() {
        val device = signIn()
        device.openSection("Date personale")
        rule.onNodeWithText("Ana").performTextReplacement("Ana Maria")
        device.send()
        val section = sections.getJSONObject(0)
        // The first save creates revision 1 on the server.
        assertEquals(1, section.getInt("revisionNumber"))
        assertEquals("Ana Maria", section.getJSONObject("payload").getJSONObject("answers").getJSONObject("preferredName").getString("value"))
        click("Date personale")
        device.waitFor("Versiunea 1")
        rule.onNodeWithText("Ana Maria").assertExists()
        // Raising the server's revision makes the screen's copy out of date. The next save, still
        // based on revision 1, gets the stale-precondition message, and the server keeps revision
        // 2.
        section.put("revisionNumber", 2)
        rule.onNodeWithText("Ana Maria").performTextReplacement("Ana M.")
        device.send()
        device.waitFor(ProductCopy.preconditionStale(PresentationProfile.ADULT_STANDARD))
        assertEquals(2, section.getInt("revisionNumber"))
    }

    @Test
    fun profileSendsOnlyVisibleFieldsAndConditionalAnswers() {
        val device = signIn()
        device.openSection("Date personale")
        // A field the user cannot edit shows an availability note instead of an input, and the
        // condition's details field stays hidden until the condition is answered yes.
        assertTrue("Telefonul tutorelui: disponibilă contributorului autorizat." in device.texts())
        assertFalse(device.texts().any { it.startsWith("Detalii despre afecțiune") })
        click("Răspuns: Fără răspuns", 1); click("Completez")
        click("Afecțiune medicală cunoscută: Alege"); click("Da")
        click("Răspuns: Nu se aplică"); click("Completez")
        rule.onAllNodesWithText("Detalii despre afecțiune")[1].performTextReplacement("Astm")
        // Switching the condition back to no hides the details field. The payload below records
        // that field as NOT_APPLICABLE, so the typed text is not sent.
        click("Afecțiune medicală cunoscută: Da"); click("Nu")
        assertFalse(device.texts().any { it.startsWith("Detalii despre afecțiune") })
        device.send()
        assertEquals(JSONObject("""{"preferredName":{"state":"VALUE","value":"Ana"},"birthDate":{"state":"UNANSWERED"},
            "hasMedicalCondition":{"state":"VALUE","value":false},"medicalConditionNote":{"state":"NOT_APPLICABLE"}}""").toString(),
            sections.getJSONObject(0).getJSONObject("payload").getJSONObject("answers").toString())

        // In the other context, sending the sport section adds a CORRECTION entry to its history
        // and leaves no pendingResponse.
        click("Asistentul școlar"); device.openSection("Sport")
        device.send()
        val sport = sections.getJSONObject(1)
        assertEquals("CORRECTION", sport.getJSONArray("history").getJSONObject(1).getString("kind"))
        assertEquals("SWIMMING", sport.getJSONArray("participationItems").getJSONObject(1).getJSONObject("payload").getJSONObject("answers").getJSONObject("primarySport").getString("value"))
        assertFalse(sport.has("pendingResponse"))
    }

    @Test
    fun healthConnectSessionsReachTheServerOnce() {
        // The session ended two hours ago and its time is truncated to whole seconds. Only this
        // biking session is expected on the server, not the yoga one from a day earlier.
        val end = Instant.now().minus(2, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS)
        val start = end.minus(40, ChronoUnit.MINUTES)
        runBlocking {
            HealthConnectStandIn.client.insertRecords(listOf(
                ExerciseSessionRecord(start, null, end, null, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_BIKING, exerciseRoute = null),
                DistanceRecord(start.plusSeconds(60), null, end.minusSeconds(60), null, Length.meters(14_200.0), Metadata.manualEntry()),
                ExerciseSessionRecord(start.minus(1, ChronoUnit.DAYS), null, end.minus(1, ChronoUnit.DAYS), null, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_YOGA, exerciseRoute = null),
            ))
        }
        val device = signIn()
        click("Sincronizează")
        // Answering the permission request fires the result callback, which starts the sync.
        device.answerPermissions(HealthConnectSync.permissions)
        device.waitFor("Sincronizat: 1 noi, 0 deja existente")
        assertEquals(1, server.healthSessions.length())
        val record = server.healthSessions.getJSONObject(0)
        assertEquals("BIKING", record.getString("exerciseType"))
        assertEquals(14_200.0, record.getDouble("distanceMeters"), 0.0)
        val artifact = record.getJSONObject("sourceArtifact")
        // contentHash must equal the SHA-256 of the payload string, as
        // HealthConnectSourceArtifactV1 computes it.
        assertEquals(HealthConnectSourceArtifactV1.sha256(artifact.getString("payload")), artifact.getString("contentHash"))
        click("Sincronizează")
        device.answerPermissions(HealthConnectSync.permissions)
        // A second run over unchanged records sends nothing, so the server still holds one
        // session.
        device.waitFor("Fără modificări")
        assertEquals(1, server.healthSessions.length())
    }

    @Test
    fun rationaleScreenTellsWhatIsRead() {
        // Building the activity composes the rationale screen, so its text can be found.
        Robolectric.buildActivity(HealthConnectRationaleActivity::class.java).setup()
        rule.onNodeWithText("Aplicația citește sesiunile de alergare, ciclism și înot din ultimele 30 de zile.").assertExists()
    }
}
