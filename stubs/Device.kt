package ro.galsarex.platform.dev.stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL

/**
 * Stand-in for the parts of the device that are not the app: the browser that shows the sign-in
 * page and the system's Health Connect permission screen, played against a running activity.
 */
class Device<A : Activity>(val controller: ActivityController<A>, private val rule: ComposeTestRule) {
    /** The browser opens the page the app asked for; the user accepts (or refuses); the redirect comes back to the app. */
    fun browseSignIn(refuse: Boolean = false): Uri {
        val page = shadowOf(controller.get()).nextStartedActivity ?: error("The app opened no page")
        check(page.action == Intent.ACTION_VIEW)
        val connection = URL(page.dataString + if (refuse) "&decision=deny" else "").openConnection() as HttpURLConnection
        check(connection.responseCode == 302) { "Sign-in page answered ${connection.responseCode}" }
        return Uri.parse(connection.getHeaderField("Location")).also { redirect(it) }
    }

    /** The system routes a redirect to the app's callback filter. */
    fun redirect(uri: Uri) {
        controller.newIntent(Intent(Intent.ACTION_VIEW, uri))
        rule.waitForIdle()
    }

    /** The system's permission screen: the user grants [grant] of what the app asked for. */
    fun answerPermissions(grant: Set<String>) {
        val request = shadowOf(controller.get()).lastRequestedPermission ?: error("The app asked for no permission")
        HealthConnectStandIn.permissions.grantPermissions(grant.intersect(request.requestedPermissions.toSet()))
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            request.requestedPermissions.map { if (it in grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
        rule.waitForIdle()
    }

    /** The texts on the screen, in order. */
    fun texts(): List<String> = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    fun waitFor(text: String) = rule.waitUntil(20_000) { texts().any { it.startsWith(text) } }

    /** Waits until the profile screen is loaded and not busy. */
    fun settle() = rule.waitUntil(20_000) { rule.onAllNodes(hasText("Reîncarcă profilul") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
}
