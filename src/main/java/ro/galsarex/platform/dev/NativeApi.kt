/*
 * Wraps a JSON-over-HTTP backend reached at a fixed build-time origin, so each public method
 * checks its reference arguments and then sends one request. Most calls go through call, which
 * returns a JSONObject, or callArray, which returns a JSONArray. Both set timeouts and an Accept
 * header, add a bearer token when given, and turn any status outside 200..299 into ApiFailure.
 * importFit builds its own multipart upload instead. Each request opens a fresh connection from
 * connectionFactory and disconnects it in a finally block, so no connection outlives a method
 * call.
 */
package ro.galsarex.platform.dev

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * connectionFactory is called once per request with the full URL; the default opens a real
 * HttpURLConnection, and a caller may pass any function that returns one.
 */
class NativeApi(private val connectionFactory: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection }) {
    // Every request URL is this origin with a path appended, so the path guards below only accept
    // paths that begin with exactly one slash.
    private val origin = BuildConfig.API_BASE_URL

    // Sends no body and sets no method, so the connection keeps HttpURLConnection's default GET.
    private fun callArray(path: String, bearer: String): JSONArray {
        // A path without a leading slash, or one starting with "//", fails here with
        // IllegalArgumentException before any connection is opened.
        require(path.startsWith("/") && !path.startsWith("//"))
        val connection = connectionFactory(URL(origin + path))
        connection.connectTimeout = 12_000
        connection.readTimeout = 12_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $bearer")
        return try {
            // Reading responseCode is what sends the request and waits for the status.
            val status = connection.responseCode
            // Error bodies are parsed best-effort and capped at 16 KiB of text.
            if (status !in 200..299) throw ApiFailure(status, runCatching {
                connection.errorStream?.bufferedReader()?.use { JSONObject(it.readText().take(16_384)) }
            }.getOrNull())
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // An empty or whitespace-only body becomes an empty array instead of a parse error.
            if (body.isBlank()) JSONArray() else JSONArray(body)
        } finally {
            // Runs on success and also when ApiFailure or a parse error escapes.
            connection.disconnect()
        }
    }

    // The method argument only matters when json is given; with neither json nor form the request
    // stays a GET, and with form it is always POST.
    private fun call(path: String, bearer: String? = null, form: Map<String, String>? = null, json: JSONObject? = null, ifMatch: String? = null, method: String = "POST"): JSONObject {
        require(path.startsWith("/") && !path.startsWith("//"))
        val connection = connectionFactory(URL(origin + path))
        connection.connectTimeout = 12_000
        connection.readTimeout = 12_000
        // Redirects are not followed, so a 3xx reply falls outside 200..299 and surfaces as
        // ApiFailure.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        if (bearer != null) connection.setRequestProperty("Authorization", "Bearer $bearer")
        if (ifMatch != null) connection.setRequestProperty("If-Match", ifMatch)
        // The JSON body is written before responseCode is read; for example, garminJrBind sends
        // the two bytes "{}" with POST.
        json?.let {
            connection.requestMethod = method
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(json.toString().toByteArray()) }
        }
        // Each key and value is URL-encoded as UTF-8 and the pairs are joined with "&", so
        // mapOf("a" to "x y") is sent as "a=x+y"; an empty map still forces a POST with an empty
        // body.
        form?.let {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { out ->
                out.write(form.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray())
            }
        }
        return try {
            val status = connection.responseCode
            // Error bodies are parsed best-effort and capped at 16 KiB of text.
            if (status !in 200..299) throw ApiFailure(status, runCatching { connection.errorStream?.bufferedReader()?.use { JSONObject(it.readText().take(16_384)) } }.getOrNull())
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // A blank 2xx body yields an empty JSONObject, so callers see {} rather than an
            // exception.
            if (body.isBlank()) JSONObject() else JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }

    fun importHealthConnect(bearer: String, athleteRef: String, batch: JSONObject): JSONObject {
        // Regex.matches must cover the whole string, so the ref needs the "ath_" prefix followed
        // by letters, digits, "_" or "-"; a "/", "?" or "." can never reach the path.
        require(Regex("ath_[A-Za-z0-9_-]+").matches(athleteRef))
        return call("/api/v1/native/athletes/$athleteRef/health-connect/exercises", bearer, json = batch)
    }

    fun importFit(bearer: String, athleteRef: String, bytes: ByteArray): JSONObject {
        require(Regex("ath_[A-Za-z0-9_-]+").matches(athleteRef))
        // The file must be between 1 and 33,554,432 bytes (32 MiB) inclusive.
        require(bytes.isNotEmpty() && bytes.size <= 33_554_432)
        // A fresh random boundary per upload keeps it from clashing with the file bytes in
        // practice.
        val boundary = "triathlon-fit-" + UUID.randomUUID().toString()
        val connection = connectionFactory(URL("$origin/api/v1/athletes/$athleteRef/fit-activity-import"))
        connection.connectTimeout = 12_000
        // The read timeout is 60 s here, against 12 s elsewhere, to leave time for the server to
        // process the upload.
        connection.readTimeout = 60_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $bearer")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary)
        return try {
            connection.outputStream.use { output ->
                output.write(("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"activity.fit\"\r\nContent-Type: application/octet-stream\r\n\r\n").toByteArray())
                output.write(bytes)
                output.write(("\r\n--$boundary--\r\n").toByteArray())
            }
            val status = connection.responseCode
            // Unlike call, this path does not read the error body, so ApiFailure gets only the
            // status.
            if (status !in 200..299) throw ApiFailure(status)
            // There is no blank check here, so an empty 2xx body makes org.json throw
            // JSONException.
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    fun createExecutedSession(bearer: String, athleteRef: String, body: JSONObject): JSONObject {
        require(Regex("ath_[A-Za-z0-9_-]+").matches(athleteRef))
        return call("/api/v1/native/athletes/$athleteRef/executed-sessions", bearer, json = body)
    }
    fun profile(bearer: String, athleteRef: String) = productGet(bearer, athleteRef, "profile")
    fun patchProfile(bearer: String, athleteRef: String, assignmentRef: String, body: JSONObject): JSONObject {
        // These patterns are stricter than elsewhere: exactly 24 lowercase hex characters after
        // the prefix, so a ref like "ath_Ab-1" that profile accepts is rejected here.
        require(Regex("ath_[0-9a-f]{24}").matches(athleteRef)); require(Regex("asn_[0-9a-f]{24}").matches(assignmentRef))
        return call("/api/v1/product/athletes/$athleteRef/profile/sections/$assignmentRef", bearer, json = body, method = "PATCH")
    }
    fun goals(bearer: String, athleteRef: String) = productGet(bearer, athleteRef, "goals")
    fun goal(bearer: String, athleteRef: String, goalRef: String): JSONObject {
        require(Regex("goal_[A-Za-z0-9_-]+").matches(goalRef)); return productGet(bearer, athleteRef, "goals/$goalRef")
    }
    // The query string is part of the suffix, giving ".../competitions?scope=all".
    fun competitions(bearer: String, athleteRef: String) = productGet(bearer, athleteRef, "competitions?scope=all")
    fun competition(bearer: String, athleteRef: String, competitionRef: String): JSONObject {
        require(Regex("comp_[A-Za-z0-9_-]+").matches(competitionRef)); return productGet(bearer, athleteRef, "competitions/$competitionRef")
    }
    // There is no body, so this is a GET despite call's default method argument.
    fun garminJrStatus(bearer: String, athleteRef: String): JSONObject {
        require(Regex("ath_[A-Za-z0-9_-]+").matches(athleteRef))
        return call("/api/v1/athletes/$athleteRef/garmin-jr/status", bearer)
    }
    fun garminJrBind(bearer: String, athleteRef: String): JSONObject {
        require(Regex("ath_[A-Za-z0-9_-]+").matches(athleteRef))
        return call("/api/v1/athletes/$athleteRef/garmin-jr/bind", bearer, json = JSONObject())
    }
    fun garminJrSync(bearer: String, athleteRef: String, fromDate: String, untilDate: String): JSONObject {
        require(Regex("ath_[A-Za-z0-9_-]+").matches(athleteRef))
        // The dates are forwarded exactly as given; their format is not checked here.
        val body = JSONObject().put("fromDate", fromDate).put("untilDate", untilDate)
        return call("/api/v1/athletes/$athleteRef/garmin-jr/sync", bearer, json = body)
    }
    fun guardianPrivacyState(bearer: String, athleteRef: String): JSONObject {
        require(Regex("ath_[A-Za-z0-9_-]+").matches(athleteRef))
        return call("/api/v1/guardian-consent/athletes/$athleteRef/state", bearer)
    }
    fun aiStatus(bearer: String) = call("/api/v1/product/ai-assistant/status", bearer)
    fun aiRespond(bearer: String, contextRef: String, athleteRef: String?, prompt: String, operationId: String): JSONObject {
        require(Regex("ctx_[A-Za-z0-9_-]+").matches(contextRef)); require(athleteRef == null || Regex("ath_[A-Za-z0-9_-]+").matches(athleteRef))
        // A null athleteRef is sent as an explicit JSON null. teamRef and sessionRef are always
        // null, and locale and purposeKey are fixed.
        return call("/api/v1/product/ai-assistant/respond", bearer, json = JSONObject().put("contextRef", contextRef).put("athleteRef", athleteRef ?: JSONObject.NULL).put("teamRef", JSONObject.NULL).put("prompt", prompt).put("locale", "ro-RO").put("purposeKey", "GENERAL_PRODUCT_HELP").put("clientOperationId", operationId).put("sessionRef", JSONObject.NULL))
    }
    fun integrations(bearer: String, athleteRef: String) = productGet(bearer, athleteRef, "integrations")
    fun integrationHistory(bearer: String, athleteRef: String, connectionRef: String): JSONObject {
        // Any alphabetic prefix followed by "_" is accepted, because connection refs are not
        // limited to one prefix.
        require(Regex("[A-Za-z]+_[A-Za-z0-9_-]+").matches(connectionRef))
        return productGet(bearer, athleteRef, "integrations/$connectionRef/history?limit=20")
    }
    fun executedSession(bearer: String, athleteRef: String, sessionRef: String): JSONObject {
        require(Regex("ath_[A-Za-z0-9_-]+").matches(athleteRef))
        return productGet(bearer, athleteRef, "executed-sessions/${session(sessionRef)}")
    }
    fun executedSessionHistory(bearer: String, athleteRef: String, sessionRef: String): JSONArray {
        require(Regex("ath_[A-Za-z0-9_-]+").matches(athleteRef))
        // The history endpoints return a top-level array, so they go through callArray.
        return callArray("/api/v1/product/athletes/$athleteRef/executed-sessions/${session(sessionRef)}/history", bearer)
    }
    fun executedPlanLinkHistory(bearer: String, athleteRef: String, sessionRef: String): JSONArray {
        require(Regex("ath_[A-Za-z0-9_-]+").matches(athleteRef))
        return callArray("/api/v1/product/athletes/$athleteRef/executed-sessions/${session(sessionRef)}/plan-link-history", bearer)
    }
    fun feedback(bearer: String, athleteRef: String, sessionRef: String) = productGet(bearer, athleteRef, "executed-sessions/${session(sessionRef)}/feedback")
    fun submitFeedback(bearer: String, athleteRef: String, sessionRef: String, choice: String, note: String?, operationId: String, correction: Boolean = false, revision: Int = 0): JSONObject {
        // With org.json, putting a null note removes the key, so a missing note is left out of the
        // body instead of being sent as null. A correction with revision 3 sends the header
        // If-Match: "3", including the quotes.
        require(Regex("ath_[A-Za-z0-9_-]+").matches(athleteRef)); val suffix = if (correction) "/revisions" else ""
        // Corrections go to the revisions endpoint, guarded by the quoted revision as If-Match.
        return call("/api/v1/product/athletes/$athleteRef/executed-sessions/${session(sessionRef)}/feedback$suffix", bearer, json = JSONObject().put("vocabularyVersion", "ws04.athlete-feedback.child-qualitative@1.0.0").put("choiceKey", choice).put("note", note).put("clientOperationId", operationId), ifMatch = if (correction) "\"$revision\"" else null)
    }
    // Validates the ref and returns it unchanged, so it can be used inline inside the URL
    // templates above.
    private fun session(ref: String): String { require(Regex("[A-Za-z]+_[A-Za-z0-9_-]+").matches(ref)); return ref }
    // All product reads share the prefix /api/v1/product/athletes/{ref}/ and are sent as GET.
    private fun productGet(bearer: String, athleteRef: String, suffix: String): JSONObject {
        require(Regex("ath_[A-Za-z0-9_-]+").matches(athleteRef))
        return call("/api/v1/product/athletes/$athleteRef/$suffix", bearer)
    }
    // The token exchange sends no bearer and posts the code and its PKCE verifier as a form.
    fun exchange(code: String, verifier: String): JSONObject = call("/api/v1/native-auth/token", form = mapOf("grant_type" to "authorization_code", "client_id" to CLIENT_ID, "redirect_uri" to CALLBACK, "code" to code, "code_verifier" to verifier))
    fun refresh(token: String): JSONObject = call("/api/v1/native-auth/token", form = mapOf("grant_type" to "refresh_token", "client_id" to CLIENT_ID, "refresh_token" to token))
    // The bearer being revoked authenticates the call; the empty form only makes it a POST.
    fun revoke(bearer: String): JSONObject = call("/api/v1/native-auth/revoke", bearer, form = emptyMap())
    fun bootstrap(bearer: String): JSONObject = call("/api/v1/native/bootstrap", bearer)
    fun domain(bearer: String, athleteRef: String, suffix: String): JSONObject {
        // The suffix must be one of three exact strings, which is why
        // "training-consistency/current" may contain a slash.
        require(Regex("ath_[A-Za-z0-9_-]+").matches(athleteRef) && suffix in setOf("upcoming-training", "recent-training", "training-consistency/current"))
        return call("/api/v1/native/athletes/$athleteRef/$suffix", bearer)
    }
}
