/*
 * Serves the API and the sign-in pages with the JDK HttpServer, handling one request at a time
 * under a lock on the server object. serve turns each request into a Reply, and a thrown Refusal
 * becomes a JSON body that carries its code and status. route answers authorize and token without
 * a bearer, checks every other call against the issued bearers, and then works on the in-memory
 * data, which PATCH and POST calls change in place. Sign-in runs in order: authorize stores its
 * query under a one-time code, and token accepts that code once with the matching PKCE verifier.
 */
package ro.galsarex.platform.dev.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.util.Base64

/**
 * Stand-in for the app's server: the REST API that NativeApi calls and the sign-in pages, on
 * 127.0.0.1 at a free port. Its state is in memory, loaded from server-data.json; writes change it.
 * Sign-in is a plain stand-in: one account, no passwords; `decision=deny` on the sign-in page
 * plays a user who refuses.
 */
class StubServer : AutoCloseable {
    val data = JSONObject(StubServer::class.java.getResource("/server-data.json")!!.readText())
    /** The Health Connect sessions that were accepted or revised, in arrival order. */
    val healthSessions = JSONArray()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val codes = mutableMapOf<String, Map<String, String>>()
    private val bearers = mutableSetOf<String>()
    private val refreshTokens = mutableSetOf<String>()
    private val operations = mutableMapOf<String, String>()
    private val healthRecords = mutableMapOf<String, String>()
    private val fitFiles = mutableSetOf<String>()
    private val random = SecureRandom()
    val port: Int get() = http.address.port

    init {
        http.createContext("/") { exchange -> synchronized(this) { serve(exchange) } }
        http.start()
    }

    override fun close() = http.stop(0)

    /** A live bearer for the one account, as if it had just signed in. */
    fun bearer(): String = token().also(bearers::add)

    fun athlete(ref: String): JSONObject = data.getJSONObject("athletes").getJSONObject(ref)

    private class Reply(val status: Int, val body: Any? = null, val location: String? = null)
    private class Refusal(val status: Int, val code: String) : Exception(code)

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val uri = exchange.requestURI
            route(exchange.requestMethod, uri.rawPath, decode(uri.rawQuery), exchange.requestHeaders, exchange.requestBody.readBytes())
        } catch (refusal: Refusal) {
            Reply(refusal.status, JSONObject().put("code", refusal.code))
        }
        val bytes = reply.body?.toString()?.toByteArray() ?: ByteArray(0)
        reply.location?.let { exchange.responseHeaders.add("Location", it) }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, query: Map<String, String>, headers: Headers, body: ByteArray): Reply {
        if (method == "GET" && path == "/api/v1/native-auth/authorize") return authorize(query)
        if (method == "POST" && path == "/api/v1/native-auth/token") return token(decode(String(body)))
        val bearer = headers.getFirst("Authorization")?.removePrefix("Bearer ")
        if (bearer == null || bearer !in bearers) throw Refusal(401, "UNAUTHENTICATED")
        when ("$method $path") {
            "POST /api/v1/native-auth/revoke" -> { bearers.remove(bearer); return Reply(204) }
            "GET /api/v1/native/bootstrap" -> return Reply(200, data.getJSONObject("bootstrap"))
            "GET /api/v1/product/ai-assistant/status" -> return Reply(200, data.getJSONObject("aiAssistant"))
            "POST /api/v1/product/ai-assistant/respond" -> return aiRespond(JSONObject(String(body)))
        }
        val (area, athleteRef, rest) = Regex("/api/v1/(native/|product/|guardian-consent/|)athletes/([^/]+)/(.+)").matchEntire(path)?.destructured
            ?: throw Refusal(404, "NOT_FOUND")
        val athlete = data.getJSONObject("athletes").optJSONObject(athleteRef) ?: throw Refusal(404, "ATHLETE_NOT_FOUND")
        if (athleteRef !in visibleAthletes()) throw Refusal(403, "ATHLETE_NOT_VISIBLE")
        val key = "$method $area$rest"
        fun match(pattern: String) = Regex(pattern).matchEntire(key)?.groupValues
        fun session(ref: String) = athlete.getJSONObject("executedSessions").optJSONObject(ref) ?: throw Refusal(404, "SESSION_NOT_FOUND")
        return when {
            key == "GET product/profile" -> Reply(200, athlete.getJSONObject("profile"))
            match("PATCH product/profile/sections/(asn_[0-9a-f]+)") != null -> patchSection(athlete, rest.substringAfterLast('/'), JSONObject(String(body)))
            key == "GET product/goals" -> Reply(200, JSONObject().put("items", athlete.getJSONArray("goals")))
            match("GET product/goals/(goal_.+)") != null -> Reply(200, item(athlete.getJSONArray("goals"), "goalRef", rest.substringAfter('/')))
            key == "GET product/competitions" -> Reply(200, JSONObject().put("items", JSONArray(objects(athlete.getJSONArray("competitions")).filter {
                query["scope"] == "all" || it.optString("participationState") != "COMPLETED" })))
            match("GET product/competitions/(comp_.+)") != null -> Reply(200, item(athlete.getJSONArray("competitions"), "competitionRef", rest.substringAfter('/')))
            key == "GET product/integrations" -> Reply(200, JSONObject().put("items", athlete.getJSONArray("integrations")))
            match("GET product/integrations/([^/]+)/history") != null -> {
                val history = athlete.getJSONObject("integrationHistory").optJSONArray(rest.split('/')[1]) ?: throw Refusal(404, "CONNECTION_NOT_FOUND")
                Reply(200, JSONObject().put("items", JSONArray(objects(history).take(query["limit"]?.toIntOrNull() ?: 20))))
            }
            match("GET product/executed-sessions/([^/]+)") != null -> Reply(200, session(rest.split('/')[1]).getJSONObject("session"))
            match("GET product/executed-sessions/([^/]+)/history") != null -> Reply(200, session(rest.split('/')[1]).getJSONArray("history"))
            match("GET product/executed-sessions/([^/]+)/plan-link-history") != null -> Reply(200, session(rest.split('/')[1]).getJSONArray("planLinkHistory"))
            match("GET product/executed-sessions/([^/]+)/feedback") != null -> Reply(200, session(rest.split('/')[1]).optJSONObject("feedback") ?: throw Refusal(404, "FEEDBACK_NOT_FOUND"))
            match("POST product/executed-sessions/([^/]+)/feedback") != null -> {
                val stored = session(rest.split('/')[1])
                if (stored.optJSONObject("feedback") != null) throw Refusal(409, "FEEDBACK_EXISTS")
                stored.put("feedback", JSONObject(String(body)).put("revision", 1))
                Reply(201, stored.getJSONObject("feedback"))
            }
            match("POST product/executed-sessions/([^/]+)/feedback/revisions") != null -> {
                val feedback = session(rest.split('/')[1]).optJSONObject("feedback") ?: throw Refusal(404, "FEEDBACK_NOT_FOUND")
                val ifMatch = headers.getFirst("If-Match") ?: throw Refusal(428, "PRECONDITION_REQUIRED")
                if (ifMatch != "\"${feedback.getInt("revision")}\"") throw Refusal(412, "PRECONDITION_FAILED")
                val next = JSONObject(String(body))
                for (name in listOf("choiceKey", "note", "clientOperationId")) feedback.put(name, next.opt(name))
                Reply(200, feedback.put("revision", feedback.getInt("revision") + 1))
            }
            key == "POST native/health-connect/exercises" -> healthConnect(JSONObject(String(body)))
            key == "POST native/executed-sessions" -> {
                val ref = "exs_" + hex(12)
                val stored = JSONObject(String(body)).put("sessionRef", ref)
                athlete.getJSONObject("executedSessions").put(ref, JSONObject().put("session", stored)
                    .put("history", JSONArray().put(JSONObject().put("revisionNumber", 1).put("recordedAt", Instant.now().toString())))
                    .put("planLinkHistory", JSONArray()))
                Reply(201, stored)
            }
            match("GET native/(upcoming-training|recent-training|training-consistency/current)") != null -> Reply(200, athlete.getJSONObject("training").getJSONObject(rest))
            key == "POST fit-activity-import" -> fitImport(headers.getFirst("Content-Type").orEmpty(), body)
            key == "GET garmin-jr/status" -> Reply(200, athlete.getJSONObject("garminJr"))
            key == "POST garmin-jr/bind" -> {
                val garmin = athlete.getJSONObject("garminJr")
                val outcome = if (garmin.getString("state") == "NOT_BOUND") "BOUND" else "ALREADY_BOUND"
                Reply(200, JSONObject().put("outcome", outcome).put("state", garmin.put("state", "ACTIVE").getString("state")))
            }
            key == "POST garmin-jr/sync" -> {
                if (athlete.getJSONObject("garminJr").getString("state") == "NOT_BOUND") throw Refusal(409, "NOT_BOUND")
                val request = JSONObject(String(body))
                val from = runCatching { LocalDate.parse(request.getString("fromDate")) }.getOrNull()
                val until = runCatching { LocalDate.parse(request.getString("untilDate")) }.getOrNull()
                if (from == null || until == null || from > until) throw Refusal(422, "INVALID_DATE_RANGE")
                Reply(202, JSONObject().put("state", "ACCEPTED").put("fromDate", from.toString()).put("untilDate", until.toString()))
            }
            key == "GET guardian-consent/state" -> Reply(200, athlete.getJSONObject("guardianPrivacy"))
            else -> throw Refusal(404, "NOT_FOUND")
        }
    }

    private fun authorize(query: Map<String, String>): Reply {
        val redirect = query["redirect_uri"].orEmpty()
        if (data.getJSONObject("clients").optString(query["client_id"].orEmpty()) != redirect || redirect.isEmpty()) throw Refusal(400, "invalid_client")
        if (query["response_type"] != "code" || query["code_challenge_method"] != "S256" || query["code_challenge"].isNullOrBlank()) throw Refusal(400, "invalid_request")
        val state = "&state=" + URLEncoder.encode(query["state"].orEmpty(), "UTF-8")
        if (query["decision"] == "deny") return Reply(302, location = "$redirect?error=access_denied$state")
        val code = token()
        codes[code] = query
        return Reply(302, location = "$redirect?code=$code$state")
    }

    private fun token(form: Map<String, String>): Reply {
        when (form["grant_type"]) {
            "authorization_code" -> {
                val request = codes.remove(form["code"].orEmpty()) ?: throw Refusal(400, "invalid_grant")
                val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(form["code_verifier"].orEmpty().toByteArray()))
                if (request["client_id"] != form["client_id"] || request["redirect_uri"] != form["redirect_uri"] || request["code_challenge"] != challenge) throw Refusal(400, "invalid_grant")
            }
            "refresh_token" -> if (!refreshTokens.remove(form["refresh_token"].orEmpty())) throw Refusal(400, "invalid_grant")
            else -> throw Refusal(400, "unsupported_grant_type")
        }
        val access = bearer()
        val refresh = token().also(refreshTokens::add)
        // expires_in promises 3600 seconds, but this server never expires a bearer; it stays valid
        // until revoke removes it or the server is closed.
        return Reply(200, JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "Bearer").put("expires_in", 3600))
    }

    private fun patchSection(athlete: JSONObject, assignmentRef: String, body: JSONObject): Reply {
        val section = objects(athlete.getJSONObject("profile").getJSONArray("sections")).firstOrNull { it.optString("assignmentRef") == assignmentRef }
            ?: throw Refusal(404, "SECTION_NOT_FOUND")
        val operation = "$assignmentRef/${body.optString("clientOperationId")}"
        val earlier = operations[operation]
        if (earlier == body.toString()) return Reply(200, section)
        if (body.optInt("baseRevisionNumber", -1) != section.getInt("revisionNumber")) {
            throw if (earlier != null) Refusal(409, "CLIENT_OPERATION_ID_CONFLICT") else Refusal(412, "REVISION_MISMATCH")
        }
        operations[operation] = body.toString()
        val participation = objects(section.optJSONArray("participationItems") ?: JSONArray()).firstOrNull { it.optString("participationRef") == body.optString("participationRef") }
        val target = participation ?: section
        target.put("payload", (target.optJSONObject("payload") ?: JSONObject()).put("answers", body.getJSONObject("answers")))
        if (participation == null && body.has("participationRef")) {
            section.getJSONArray("participationItems").put(JSONObject().put("participationRef", body.getString("participationRef")).put("payload", JSONObject().put("answers", body.getJSONObject("answers"))))
        }
        if (body.optString("participationRef") == section.optString("pendingParticipationRef")) section.remove("pendingResponse")
        val revision = section.getInt("revisionNumber") + 1
        section.put("revisionNumber", revision).put("state", "COMPLETED")
        section.getJSONArray("history").put(JSONObject().put("revisionNumber", revision).put("kind", body.optString("kind")).put("submittedAt", Instant.now().toString()))
        return Reply(200, section)
    }

    private fun healthConnect(batch: JSONObject): Reply {
        var cursorMayAdvance = true
        val outcomes = JSONArray()
        for (record in objects(batch.getJSONArray("records"))) {
            val artifact = record.optJSONObject("sourceArtifact")
            val id = record.optString("sourceRecordId")
            val modified = record.optString("lastModifiedTime")
            val outcome = when {
                artifact == null || artifact.optString("contentHash") != hexOf(sha256(artifact.optString("payload").toByteArray())) -> "REJECTED"
                healthRecords[id] == null -> "ACCEPTED"
                healthRecords[id] == modified -> "DUPLICATE"
                else -> "REVISED"
            }
            if (outcome == "REJECTED") cursorMayAdvance = false else healthRecords[id] = modified
            if (outcome == "ACCEPTED" || outcome == "REVISED") healthSessions.put(record)
            outcomes.put(JSONObject().put("sourceRecordId", id).put("outcome", outcome))
        }
        return Reply(200, JSONObject().put("batchId", batch.optString("batchId")).put("records", outcomes).put("cursorMayAdvance", cursorMayAdvance))
    }

    private fun fitImport(contentType: String, body: ByteArray): Reply {
        val boundary = contentType.substringAfter("boundary=", "")
        val text = String(body, Charsets.ISO_8859_1)
        val start = text.indexOf("name=\"file\"").takeIf { boundary.isNotEmpty() && it >= 0 }?.let { text.indexOf("\r\n\r\n", it) }
            ?: throw Refusal(400, "FILE_PART_MISSING")
        val end = text.indexOf("\r\n--$boundary", start + 4).takeIf { it >= 0 } ?: throw Refusal(400, "MULTIPART_UNTERMINATED")
        val file = text.substring(start + 4, end).toByteArray(Charsets.ISO_8859_1)
        if (file.size < 12 || String(file, 8, 4, Charsets.ISO_8859_1) != ".FIT") throw Refusal(422, "NOT_A_FIT_FILE")
        val hash = hexOf(sha256(file))
        val outcome = if (fitFiles.add(hash)) "IMPORTED" else "DUPLICATE"
        return Reply(200, JSONObject().put("importRef", "fit_" + hash.take(24).lowercase()).put("outcome", outcome).put("sizeBytes", file.size))
    }

    private fun aiRespond(request: JSONObject): Reply {
        val context = objects(data.getJSONObject("bootstrap").getJSONArray("organizations")).flatMap { objects(it.getJSONArray("contexts")) }
            .firstOrNull { it.optString("contextId") == request.optString("contextRef") }
        val answer = JSONObject().put("clientOperationId", request.optString("clientOperationId")).put("contextRef", request.optString("contextRef"))
        return Reply(200, when {
            context == null -> answer.put("status", "VALIDATION_REJECTED")
            !data.getJSONObject("aiAssistant").optBoolean("enabled") -> answer.put("status", "PROVIDER_UNAVAILABLE")
            else -> answer.put("status", "AVAILABLE").put("text", "Despre „${request.optString("prompt")}” în contextul ${context.optString("contextKind")}: " +
                "aplicația îți arată antrenamentele, obiectivele și concursurile acestui context.")
        })
    }

    private fun visibleAthletes(): Set<String> {
        val bootstrap = data.getJSONObject("bootstrap")
        return (objects(bootstrap.getJSONArray("organizations")).flatMap { objects(it.getJSONArray("contexts")) } + objects(bootstrap.getJSONArray("selfContexts")))
            .map { it.optString("athleteRef") }.toSet()
    }

    private fun item(items: JSONArray, refName: String, ref: String) = objects(items).firstOrNull { it.optString(refName) == ref } ?: throw Refusal(404, "NOT_FOUND")
    private fun objects(array: JSONArray) = (0 until array.length()).map(array::getJSONObject)
    private fun decode(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
    private fun hexOf(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
    private fun hex(size: Int) = hexOf(ByteArray(size).also(random::nextBytes)).lowercase()
    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
}
