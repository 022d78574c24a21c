/*
 * Runs the app once under Robolectric against StubServer and HealthConnectStandIn: it seeds one
 * 45-minute run ending a day ago, signs in through Device, edits and sends a profile section,
 * syncs Health Connect, and prints what the server and screen show.
 */
package ro.galsarex.platform.dev.stubs

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ro.galsarex.platform.dev.HealthConnectSync
import ro.galsarex.platform.dev.MainActivity
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * The start example (see README): launches MainActivity under Robolectric against the stand-ins,
 * signs in, saves a profile section, syncs one Health Connect run, and prints what the app shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() = StubServer().use { server ->
        StubNetwork.install(server.port)
        HealthConnectStandIn.reset()
        val end = Instant.now().minus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS)
        runBlocking {
            HealthConnectStandIn.client.insertRecords(listOf(ExerciseSessionRecord(end.minus(45, ChronoUnit.MINUTES), null, end, null,
                Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, "Alergare ușoară", exerciseRoute = null)))
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val device = Device(controller, rule)
        rule.onNodeWithText("Conectează-te").performClick()
        println("Browser returned: " + device.browseSignIn())
        device.waitFor("Ana Popescu")
        rule.onNodeWithText("Profil").performClick()
        device.waitFor("Date personale")
        device.settle()
        rule.onNodeWithText("Date personale").performClick()
        rule.onNodeWithText("Ana").performTextReplacement("Ana Maria")
        rule.onNodeWithText("Trimite secțiunea").performClick()
        device.settle()
        rule.onNodeWithText("Date personale").performClick()
        device.waitFor("Versiunea 1")
        val section = server.athlete("ath_0123456789abcdef01234567").getJSONObject("profile").getJSONArray("sections").getJSONObject(0)
        println("Server section revision: ${section.getInt("revisionNumber")}; profile shows: " + device.texts().first { it.startsWith("Versiunea") })
        rule.onNodeWithText("Asistentul școlar").performClick()
        rule.onNodeWithText("Sincronizează").performClick()
        device.answerPermissions(HealthConnectSync.permissions)
        device.waitFor("Sincronizat")
        println("Home shows:\n  " + device.texts().joinToString("\n  "))
        println("Server received ${server.healthSessions.length()} Health Connect session(s)")
    }
}
