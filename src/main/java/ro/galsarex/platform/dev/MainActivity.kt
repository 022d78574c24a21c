/*
 * Runs the app's one screen from Compose state kept in activity fields, showing sign-in, a home
 * view with context chips and Health Connect controls, or the profile screen. Sign-in opens a PKCE
 * authorization page in the browser. The redirect comes back through onCreate or onNewIntent into
 * handle, which exchanges the code for tokens and then loads the bootstrap that fills the context
 * choices. All network and sync work goes through background, which marks the screen busy and
 * turns failures into the message line. Permission and route-consent results return through
 * activity-result launchers that rerun the sync or reread its status.
 */
package ro.galsarex.platform.dev

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.contracts.ExerciseRouteRequestContract
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.security.MessageDigest

/**
 * The launcher: signs in through the browser, picks the context and joins the profile screen and
 * the Health Connect sync. Tokens live in memory only.
 */
class MainActivity : ComponentActivity() {
    private val api = NativeApi()
    private lateinit var health: HealthConnectSync
    /**
     * The picked context's ref is saved here under context_ref, so a later bootstrap can restore
     * the same choice.
     */
    private val prefs by lazy { getSharedPreferences("main_v1", MODE_PRIVATE) }
    private val copyProfile = PresentationProfile.ADULT_STANDARD
    /**
     * Set when the browser opens and cleared once a code or a cancel arrives. handle treats any
     * redirect that comes while it is null as invalid.
     */
    private var pending: PendingAuth? = null
    private var refreshToken: String? = null
    /**
     * Null means signed out, and the screen then shows only the sign-in view. Because it is
     * Compose state, setting it redraws the screen.
     */
    private var bearer by mutableStateOf<String?>(null)
    /**
     * Raw bootstrap response kept for the Health Connect sync. sync returns without doing anything
     * while this is null.
     */
    private var bootstrap: JSONObject? = null
    private var selection by mutableStateOf(ProductContextSelection(emptyList()))
    private var choice by mutableStateOf<ContextChoice?>(null)
    private var showProfile by mutableStateOf(false)
    private var profile by mutableStateOf<JSONObject?>(null)
    private var busy by mutableStateOf(false)
    private var message by mutableStateOf("")
    private var healthStatus by mutableStateOf("")
    private var diagnostics by mutableStateOf("")
    /**
     * Id of a session whose route still needs the user's consent, reread from the sync on every
     * refreshHealth. While it is non-null, the route button is shown.
     */
    private var routeRecordId by mutableStateOf<String?>(null)

    /**
     * Runs sync whether the user granted or denied, since sync checks the permissions itself.
     */
    private val requestPermissions = registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { sync() }
    private val requestRoute = registerForActivityResult(ExerciseRouteRequestContract()) { route ->
        val recordId = routeRecordId
        // route is null when the user declines. The id is read once into a local, so the null
        // check and the call see the same value.
        if (route != null && recordId != null) health.acceptRouteConsent(recordId, route)
        // Status, diagnostics and the pending route id are reread in every case.
        refreshHealth()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before refreshHealth and setContent, which both read it. Reading the
        // lateinit field earlier would throw.
        health = HealthConnectSync(this, api)
        refreshHealth()
        setContent {
            MaterialTheme { Surface {
                Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The order of the branches matters: with no bearer, the sign-in view always
                    // wins, even if showProfile is still true.
                    when {
                        bearer == null -> SignedOut()
                        showProfile -> CompleteProfileScreen(profile, busy, message, onReload = ::loadProfile, onReturn = { showProfile = false; message = "" }, onSave = ::saveProfile)
                        else -> Home()
                    }
                }
            } }
        }
        // A redirect that cold-starts the activity arrives in the launch intent. In that case
        // pending is null, so handle reports it as invalid.
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    @Composable
    private fun SignedOut() {
        Text("Galsarex", style = MaterialTheme.typography.headlineLarge)
        if (message.isNotBlank()) Text(message)
        Button(onClick = ::signIn, enabled = !busy) { Text("Conectează-te") }
    }

    @Composable
    private fun Home() {
        Text(choice?.displayLabel ?: "Nu există niciun context disponibil pentru contul tău.", style = MaterialTheme.typography.headlineLarge)
        if (message.isNotBlank()) Text(message)
        // A chip is selected when it equals the current choice. Tapping one only stores the choice
        // and reloads nothing.
        for (item in selection.choices) FilterChip(item == choice, { pick(item) }, label = { Text(item.displayLabel) }, enabled = !busy)
        // Disabled for a context without an athlete ref, because loadProfile needs one.
        Button(onClick = ::loadProfile, enabled = !busy && choice?.athleteRef != null) { Text("Profil") }
        Text("Health Connect", style = MaterialTheme.typography.titleMedium)
        Text(healthStatus)
        Text(diagnostics)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // This only asks for the permissions. The sync itself starts from the permission
            // result callback.
            Button(onClick = { requestPermissions.launch(HealthConnectSync.permissions) }, enabled = !busy) { Text("Sincronizează") }
            OutlinedButton(onClick = { health.stop(); refreshHealth() }, enabled = !busy) { Text("Oprește") }
        }
        routeRecordId?.let { recordId -> OutlinedButton(onClick = { requestRoute.launch(recordId) }, enabled = !busy) { Text("Permite traseul sesiunii") } }
    }

    private fun signIn() {
        val auth = newPendingAuth().also { pending = it }
        // PKCE: only the SHA-256 of the verifier goes into the URL. The verifier itself is sent
        // later, in the token exchange inside handle.
        val challenge = base64(MessageDigest.getInstance("SHA-256").digest(auth.verifier.toByteArray()))
        val page = Uri.parse(BuildConfig.API_BASE_URL + "/api/v1/native-auth/authorize").buildUpon()
            .appendQueryParameter("response_type", "code").appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("redirect_uri", CALLBACK).appendQueryParameter("state", auth.state)
            .appendQueryParameter("code_challenge", challenge).appendQueryParameter("code_challenge_method", "S256").build()
        message = ""
        startActivity(Intent(Intent.ACTION_VIEW, page))
    }

    private fun handle(intent: Intent?) {
        // Intents without data, such as a plain launcher start, are ignored.
        val uri = intent?.data ?: return
        val auth = pending
        // Without a pending sign-in the redirect is invalid whatever it contains. Otherwise
        // parseCallback checks it against the saved state.
        when (val callback = if (auth == null) AuthCallback.Invalid else parseCallback(uri, auth.state)) {
            is AuthCallback.Code -> {
                // Cleared before the exchange starts, so a second redirect with the same callback
                // is reported invalid.
                pending = null
                // auth cannot be null here, because a Code result only comes from the branch where
                // auth was non-null.
                background({ api.exchange(callback.value, auth!!.verifier) }) { tokens ->
                    refreshToken = tokens.optString("refresh_token")
                    bearer = tokens.getString("access_token")
                    // Called from the success handler, so the bootstrap request already has the
                    // new bearer.
                    loadBootstrap()
                }
            }
            AuthCallback.Cancel -> { pending = null; message = "Conectarea a fost anulată." }
            AuthCallback.Invalid -> message = "Răspunsul de conectare nu este valid. Conectează-te din nou."
        }
    }

    private fun loadBootstrap() = background({ api.bootstrap(bearer!!) }) { data ->
        bootstrap = data
        selection = ProductContextSelection.from(data)
        // When restore returns null, because nothing is saved or the saved ref matches no choice,
        // the default choice is used instead.
        choice = selection.restore(prefs.getString("context_ref", null)) ?: selection.defaultChoice()
    }

    private fun pick(item: ContextChoice) {
        choice = item
        prefs.edit().putString("context_ref", item.contextRef).apply()
    }

    private fun loadProfile() {
        val athleteRef = choice?.athleteRef ?: return
        // The screen opens at once and keeps showing any earlier profile until this load replaces
        // it.
        showProfile = true
        background({ api.profile(bearer!!, athleteRef) }) { profile = it }
    }

    private fun saveProfile(assignmentRef: String, body: JSONObject) {
        val athleteRef = choice?.athleteRef ?: return
        // After a successful save the profile is reloaded, so the screen shows what the server now
        // holds.
        background({ api.patchProfile(bearer!!, athleteRef, assignmentRef, body) }) { loadProfile() }
    }

    private fun sync() {
        val data = bootstrap ?: return
        // Called on every Sync tap, so a Stop only lasts until the next sync.
        health.enable()
        // The bearer is passed as a function, so it is read when the sync calls it rather than
        // when the job starts.
        background({ health.sync(data) { bearer!! } }) { status -> refreshHealth(); healthStatus = status }
    }

    private fun refreshHealth() {
        healthStatus = health.lastStatus()
        diagnostics = health.diagnosticsText()
        routeRecordId = health.pendingRouteConsentId()
    }

    /** Runs work off the main thread, then shows its result or its failure on the main thread. */
    private fun <T> background(work: suspend () -> T, done: (T) -> Unit) {
        // busy disables every button until the job ends, whether it succeeds or fails.
        busy = true
        message = ""
        lifecycleScope.launch {
            // runCatching also catches exceptions thrown by work, so every failure ends up in
            // onFailure rather than escaping the coroutine.
            val result = runCatching { withContext(Dispatchers.IO) { work() } }
            busy = false
            result.onSuccess(done).onFailure { failure ->
                message = if (failure is ApiFailure) {
                    // For the statuses ProductCopy picks, the loaded profile is also dropped.
                    if (ProductCopy.shouldInvalidatePrivateState(failure.status)) profile = null
                    // The message is built from the HTTP status and, if present, the error body's
                    // code field.
                    ProductCopy.outwardError(failure.status, failure.body?.optString("code"), copyProfile)
                } else {
                    ProductCopy.networkError(copyProfile)
                }
                // Run after every failure, so the Health Connect lines show the sync's stored
                // state.
                refreshHealth()
            }
        }
    }
}
