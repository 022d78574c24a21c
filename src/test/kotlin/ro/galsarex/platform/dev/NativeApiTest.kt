/*
 * Runs every NativeApi call against StubServer. The connection factory records each opened path,
 * so a test can check which endpoint a call reached. The companion installs StubNetwork once for
 * the whole class and closes the server after all tests. The first test follows one signed-in
 * session through refresh, imports, executed sessions, feedback revisions, goals, competitions,
 * integrations and assistant calls, ending with revoke. The second test shows that ref checks
 * throw before any connection is opened.
 */
package ro.galsarex.platform.dev

import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import ro.galsarex.platform.dev.stubs.StubNetwork
import ro.galsarex.platform.dev.stubs.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64

/** NativeApi's calls against the server stand-in, each through the connection factory. */
class NativeApiTest {
    companion object {
        private val server = StubServer().also { StubNetwork.install(it.port) }
        @JvmStatic @AfterClass fun stop() = server.close()
    }

    private val opened = mutableListOf<String>()
    /**
     * Records each URL path before opening the connection, so a test can assert which endpoint the
     * last call used.
     */
    private val api = NativeApi { url -> opened += url.path; url.openConnection() as HttpURLConnection }
    private val self = "ath_0123456789abcdef01234567"

    private fun signIn(): JSONObject {
        // 43 characters is the shortest verifier length PKCE permits.
        val verifier = "v".repeat(43)
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val page = URL(BuildConfig.API_BASE_URL + "/api/v1/native-auth/authorize?response_type=code&client_id=$CLIENT_ID&redirect_uri=" +
            URLEncoder.encode(CALLBACK, "UTF-8") + "&state=s1&code_challenge=$challenge&code_challenge_method=S256").openConnection() as HttpURLConnection
        // The authorization code is read from the Location header of the authorize response,
        // without going through a browser.
        val code = Regex("code=([^&]+)").find(page.getHeaderField("Location"))!!.groupValues[1]
        return api.exchange(code, verifier)
    }

    /**
     * Runs a call that must fail and returns the HTTP status carried by the ApiFailure it throws.
     */
    private fun status(call: () -> Any) = assertThrows(ApiFailure::class.java) { call() }.status

    @Test
    fun everyCallGetsTheAnswerTheStandInComputed() {
        val tokens = signIn()
        val refreshed = api.refresh(tokens.getString("refresh_token"))
        // Using the same refresh token a second time is refused with 400, so each refresh token
        // works once.
        assertEquals(400, status { api.refresh(tokens.getString("refresh_token")) })
        val bearer = refreshed.getString("access_token")

        // A 64-byte buffer with .FIT at offset 8 is imported, and the same bytes come back as
        // DUPLICATE on the next import. All-zero bytes of the same length are refused with 422 and
        // a null body.
        val fit = ByteArray(64).also { ".FIT".toByteArray().copyInto(it, 8) }
        assertEquals("IMPORTED", api.importFit(bearer, self, fit).getString("outcome"))
        assertEquals("DUPLICATE", api.importFit(bearer, self, fit).getString("outcome"))
        val notFit = assertThrows(ApiFailure::class.java) { api.importFit(bearer, self, ByteArray(64)) }
        assertEquals(422, notFit.status)
        assertTrue(opened.last().endsWith("/fit-activity-import"))
        assertNull(notFit.body)

        val created = api.createExecutedSession(bearer, self, JSONObject().put("sport", "SWIMMING").put("durationMinutes", 35))
        val ref = created.getString("sessionRef")
        assertEquals(35, api.executedSession(bearer, self, ref).getInt("durationMinutes"))
        // A newly created session has one history entry, while the existing exs_run0001 has two.
        assertEquals(1, api.executedSessionHistory(bearer, self, ref).length())
        assertEquals(2, api.executedSessionHistory(bearer, self, "exs_run0001").length())
        assertEquals("pln_easy01", api.executedPlanLinkHistory(bearer, self, "exs_run0001").getJSONObject(0).getString("plannedRef"))

        // The first submit gives revision 1, and a second plain submit conflicts with
        // FEEDBACK_EXISTS. A correction naming revision 1 creates revision 2, and a further
        // correction still naming revision 1 gets 412, so the stored choice stays HARD.
        assertEquals(1, api.submitFeedback(bearer, self, ref, "EASY", null, "op-1").getInt("revision"))
        val conflict = assertThrows(ApiFailure::class.java) { api.submitFeedback(bearer, self, ref, "EASY", null, "op-2") }
        assertEquals(409 to "FEEDBACK_EXISTS", conflict.status to conflict.body?.getString("code"))
        assertEquals(2, api.submitFeedback(bearer, self, ref, "HARD", "vânt", "op-3", correction = true, revision = 1).getInt("revision"))
        assertEquals(412, status { api.submitFeedback(bearer, self, ref, "EASY", null, "op-4", correction = true, revision = 1) })
        assertEquals("HARD", api.feedback(bearer, self, ref).getString("choiceKey"))

        assertEquals(2, api.goals(bearer, self).getJSONArray("items").length())
        assertEquals("28:40 din 30:00", GoalUiProjection.progress(GoalUiProjection.ADULT_STANDARD, api.goal(bearer, self, "goal_swim01")).display)
        assertEquals(2, api.competitions(bearer, self).getJSONArray("items").length())
        val competition = api.competition(bearer, self, "comp_delta01")
        assertEquals("51.5 km", ProductCopy.competitionDistance(competition.getDouble("distance"), competition.getString("unit")))
        assertEquals("Tehnică 2 km", api.domain(bearer, self, "upcoming-training").getJSONArray("items").getJSONObject(0).getString("title"))
        assertEquals(1, api.domain(bearer, self, "recent-training").getJSONArray("items").length())
        assertEquals(11, api.domain(bearer, self, "training-consistency/current").getInt("sessionsLast28Days"))

        assertEquals("NOT_BOUND", api.garminJrStatus(bearer, self).getString("state"))
        // Syncing before binding gets 409, and a second bind reports ALREADY_BOUND. After binding,
        // a sync echoes its start date, and a range whose start is after its end gets 422.
        assertEquals(409, status { api.garminJrSync(bearer, self, "2026-12-01", "2026-12-10") })
        assertEquals("BOUND", api.garminJrBind(bearer, self).getString("outcome"))
        assertEquals("ALREADY_BOUND", api.garminJrBind(bearer, self).getString("outcome"))
        assertEquals("2026-12-01", api.garminJrSync(bearer, self, "2026-12-01", "2026-12-10").getString("fromDate"))
        assertEquals(422, status { api.garminJrSync(bearer, self, "2026-12-10", "2026-12-01") })

        assertEquals("CONNECTED", api.integrations(bearer, self).getJSONArray("items").getJSONObject(0).getString("state"))
        assertEquals(3, api.integrationHistory(bearer, self, "conn_garmin01").getJSONArray("items").length())
        assertEquals("DECLINED", api.guardianPrivacyState(bearer, self).getJSONArray("controls").getJSONObject(0).getString("state"))
        assertTrue(api.aiStatus(bearer).getBoolean("enabled"))
        val answer = api.aiRespond(bearer, "ctx_self01", self, "Ce fac mâine?", "op-ai")
        assertEquals("AVAILABLE", answer.getString("status"))
        assertTrue(answer.getString("text").contains("Ce fac mâine?"))

        // Another athlete's ref gets 403 and an unknown ref gets 404. After revoke, the same
        // bearer gets 401 on bootstrap.
        assertEquals(403, status { api.profile(bearer, "ath_fedcba9876543210fedcba98") })
        assertEquals(404, status { api.profile(bearer, "ath_000000000000000000000000") })
        assertEquals(0, api.revoke(bearer).length())
        assertEquals(401, status { api.bootstrap(bearer) })
    }

    @Test
    fun badRefsAreRefusedBeforeAnyRequest() {
        // The factory throws if it is ever used, so an IllegalArgumentException shows the ref was
        // refused before any connection was made.
        val offline = NativeApi { error("no request may be made") }
        // Each call breaks one rule: uppercase letters in a ref, a too-short or unprefixed ref,
        // path segments inside a ref, a domain name outside the accepted ones, empty FIT bytes, or
        // an athlete ref without the ath_ form.
        val refused = listOf<() -> Any>(
            { offline.patchProfile("t", "ath_0123456789ABCDEF01234567", "asn_0000000000000000000a0001", JSONObject()) },
            { offline.patchProfile("t", self, "asn_1", JSONObject()) },
            { offline.goal("t", self, "swim01") },
            { offline.competition("t", self, "comp_x/../goals") },
            { offline.domain("t", self, "goals") },
            { offline.profile("t", "ath_x/../../admin") },
            { offline.importFit("t", self, ByteArray(0)) },
            { offline.aiRespond("t", "ctx_1", "athlete", "?", "op") },
            { offline.executedSessionHistory("t", self, "exs_1/../x") },
        )
        for (call in refused) assertThrows(IllegalArgumentException::class.java) { call() }
    }
}
