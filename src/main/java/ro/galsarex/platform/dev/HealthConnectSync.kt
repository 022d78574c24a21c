/*
 * Imports running, cycling and swimming sessions from Health Connect into a backend through
 * NativeApi, posting one session per request, and keeps its progress and diagnostics in a private
 * SharedPreferences file. sync drives each run. It checks availability, the enabled flag, a single
 * SELF athlete context and read permissions. It then consults the stored change token to decide
 * whether anything must be read, reads sessions in a time window, attaches same-source metrics to
 * each and posts them. The cursor, subject and change token are written together only after every
 * posted session was allowed to advance. Route data the user consents to is held in memory by
 * record id until that session is posted.
 */
package ro.galsarex.platform.dev

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.PlannedExerciseSessionRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.reflect.KClass

class HealthConnectSync(private val context: Context, private val api: NativeApi) {
    /**
     * Holds both sync state (enabled, changes_token, cursor_ms, grant_key, subject,
     * route_consent_record_id, last_status) and the diag_* counters, so stop and clear wipe all of
     * them at once.
     */
    private val prefs = context.getSharedPreferences("health_connect_v1", Context.MODE_PRIVATE)
    /**
     * Lives only in memory. An entry is removed once its session's import lets the cursor advance,
     * or by clear.
     */
    private val routeOverrides = mutableMapOf<String, ExerciseRoute>()
    fun available() = HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
    private fun client() = HealthConnectClient.getOrCreate(context)
    /**
     * Gives an empty set without touching the client when the SDK isn't available.
     */
    suspend fun granted(): Set<String> = if (available()) client().permissionController.getGrantedPermissions() else emptySet()
    fun enabled() = prefs.getBoolean("enabled", false)
    fun lastStatus() = ProductCopy.healthStatusDisplay(prefs.getString("last_status", "Nesincronizat") ?: "Nesincronizat")
    /**
     * Keys a run never wrote fall back to defaults: availability to a live check and the required
     * count to permissions.size. A blank blocker shows the same as a missing one, which is how the
     * empty blocker written by a successful run appears.
     */
    fun diagnosticsText() = listOf(
        "Disponibil: ${if (prefs.getBoolean("diag_available", available())) "da" else "nu"}",
        "Permisiuni: ${prefs.getInt("diag_granted",0)}/${prefs.getInt("diag_required",permissions.size)} · istoric extins: ${if (prefs.getBoolean("diag_history",false)) "da" else "nu"}",
        "Ultima încercare: ${prefs.getString("diag_last_attempt",null)?:"—"}","Ultimul succes: ${prefs.getString("diag_last_success",null)?:"—"}",
        "Fereastră: ${prefs.getString("diag_from",null)?:"—"} → ${prefs.getString("diag_until",null)?:"—"}","Sesiuni găsite: ${prefs.getInt("diag_found",0)}",
        "Rezultat: ${prefs.getInt("diag_imported",0)} importate · ${prefs.getInt("diag_duplicate",0)} deja existente · ${prefs.getInt("diag_revised",0)} revizuite · ${prefs.getInt("diag_rejected",0)} respinse","Blocaj: ${prefs.getString("diag_blocker",null)?.ifBlank{"niciunul"}?:"niciunul"}")
        .joinToString("\n")
    /**
     * An empty origin set is passed as the data-origin filter, which Health Connect treats as no
     * restriction, so reads and change tokens cover every source app.
     */
    private fun allOrigins()=emptySet<DataOrigin>()
    /**
     * Returns the message so callers can hand it straight back as the result of sync.
     */
    private fun diagnosticBlock(message: String):String{prefs.edit().putString("diag_blocker",message).apply();return message}
    // Drops the change token and the cursor, so the next run starts a new feed and re-reads the
    // full 30-day window.
    private fun restartFeed(message: String):String{prefs.edit().remove("changes_token").remove("cursor_ms").apply();return diagnosticBlock(message)}
    fun enable() = prefs.edit().putBoolean("enabled", true).apply()
    /**
     * Clearing also removes enabled, so later syncs stop at the enabled check until enable is
     * called again.
     */
    fun stop() { prefs.edit().clear().apply() }
    fun clear() { routeOverrides.clear(); prefs.edit().clear().apply() }
    fun pendingRouteConsentId() = prefs.getString("route_consent_record_id", null)
    /**
     * Accepts a route only for the record id currently pending consent, and returns false for any
     * other id. The route is used in place of that session's own route result on the next sync.
     */
    fun acceptRouteConsent(recordId: String, route: ExerciseRoute): Boolean {
        if (pendingRouteConsentId() != recordId) return false
        routeOverrides[recordId] = route
        prefs.edit().remove("route_consent_record_id").apply()
        return true
    }

    /**
     * Yields a ref only when selfContexts has exactly one entry whose athleteRef matches the
     * pattern. Two contexts, or a missing athleteRef (optString gives an empty string), yield
     * null.
     */
    private fun selfRef(bootstrap: JSONObject): String? {
        val contexts = bootstrap.optJSONArray("selfContexts") ?: return null
        return if (contexts.length() == 1) contexts.optJSONObject(0)?.optString("athleteRef")?.takeIf { it.matches(Regex("ath_[A-Za-z0-9_-]+")) } else null
    }

    /**
     * Reads pages of 100 and stops when the page token is null or empty, or once 500 records are
     * collected. For example, five full pages give 500 records and no sixth page is requested.
     */
    private suspend inline fun <reified T : Record> records(start: Instant, end: Instant): List<T> {
        val out = mutableListOf<T>(); var token: String? = null
        do { val response = client().readRecords(ReadRecordsRequest(T::class, TimeRangeFilter.between(start, end),allOrigins(),pageSize = 100,pageToken = token)); out += response.records; token = response.pageToken?.ifEmpty{null} } while (token != null && out.size < 500)
        return out
    }

    /**
     * Gives null for no values, and putting null into a JSONObject removes the key, so the metric
     * is then absent. Values 120 and 150 give average 135 and maximum 150.
     */
    private fun metric(values: List<Double>, unit: String) = if (values.isEmpty()) null else JSONObject().put("average", values.average()).put("maximum", values.maxOrNull()).put("unit", unit)

    /**
     * Each gate returns a status string instead of throwing. bearer is invoked once per posted
     * session.
     */
    suspend fun sync(bootstrap: JSONObject, bearer: () -> String): String {
        // Written before any gate, so a blocked run still shows its attempt time.
        prefs.edit().putString("diag_last_attempt",Instant.now().toString()).putBoolean("diag_available",available()).putInt("diag_required",permissions.size).apply()
        if (!available()) return diagnosticBlock("Health Connect indisponibil")
        if (!enabled()) return diagnosticBlock(ProductCopy.healthSyncStopped())
        val subject = selfRef(bootstrap) ?: return diagnosticBlock("Este necesar un singur context SELF")
        // required is the intersection with permissions. Cadence permissions aren't in that set,
        // so they count toward neither diag_granted nor grant_key.
        val granted = granted(); val required = granted.intersect(permissions)
        prefs.edit().putInt("diag_granted",required.size).putBoolean("diag_history",granted.contains("android.permission.health.READ_HEALTH_DATA_HISTORY")).apply()
        // Reading exercise sessions is the only permission the run cannot continue without.
        if (!granted.contains(HealthPermission.getReadPermission(ExerciseSessionRecord::class))) return diagnosticBlock(ProductCopy.healthPermissionMissing())
        // A different set of granted permissions restarts the change feed and the cursor.
        val grantKey = required.sorted().joinToString("|")
        if (prefs.getString("grant_key", null) != grantKey) {
            prefs.edit().remove("changes_token").remove("cursor_ms").putString("grant_key", grantKey).apply()
        }
        // subject is stored only by a successful run. A different athlete wipes every preference,
        // including the grant_key just written and enabled, and the message is returned without a
        // diagnostic blocker.
        prefs.getString("subject",null)?.let{ if(it != subject){ clear(); return "Cont schimbat; reconectează Health Connect" } }
        val now = Instant.now()
        val storedToken = prefs.getString("changes_token", null)
        var token: String? = null
        // An expired token leaves token null, so a new token is requested below. The window is
        // still 30 days because storedToken is set.
        if (storedToken != null) {
            val changes = client().getChanges(storedToken)
            if (!changes.changesTokenExpired) {
                changes.changes.filterIsInstance<UpsertionChange>().forEach { val t=when(val r=it.record){ is ExerciseSessionRecord->r.startTime; is DistanceRecord->r.startTime; is HeartRateRecord->r.startTime; is SpeedRecord->r.startTime; is ElevationGainedRecord->r.startTime; is PowerRecord->r.startTime; is CyclingPedalingCadenceRecord->r.startTime; is StepsCadenceRecord->r.startTime; is PlannedExerciseSessionRecord->r.startTime; else->now }
                    // An upserted record older than 30 days lies outside the read window, so the
                    // run stops and restarts the feed. Record types not listed use now and never
                    // trigger this.
                    if(t < now.minus(30, ChronoUnit.DAYS)) return restartFeed("Revizie istorică în afara ferestrei; cursor resetat") }
                // Any deletion in the feed blocks this run and restarts the feed, so the next run
                // re-reads the window instead of meeting the same deletion again.
                changes.changes.filterIsInstance<DeletionChange>().let{ if(it.isNotEmpty()) return restartFeed("Ștergere sursă: necesită reconciliere; cursor resetat") }
                // The no-change shortcut needs an empty, complete change page, a stored cursor and
                // an earlier success. It then saves the next token, keeps the cursor and reads no
                // sessions.
                val unrelated = changes.changes.isEmpty() && !changes.hasMore
                if (unrelated && prefs.getLong("cursor_ms",0L)>0L && prefs.getString("diag_last_success",null)!=null) { prefs.edit().putString("changes_token",changes.nextChangesToken).putString("last_status","Fără modificări • $now").apply(); return lastStatus() }
                // A partial feed is never consumed. The feed restarts, and the next run re-reads the
                // window.
                if(changes.hasMore) return restartFeed("Prea multe modificări; cursor resetat")
                // The token is only stored after a successful pass over the sessions.
                token = changes.nextChangesToken
            }
        }
        // The new token always tracks sessions, and tracks the other listed types only where their
        // read permission is granted.
        if (token == null) token = client().getChangesToken(ChangesTokenRequest(buildSet<KClass<out Record>> { add(ExerciseSessionRecord::class); listOf(DistanceRecord::class, HeartRateRecord::class, SpeedRecord::class, ElevationGainedRecord::class, PowerRecord::class, CyclingPedalingCadenceRecord::class, StepsCadenceRecord::class, PlannedExerciseSessionRecord::class).forEach { type -> if (granted.contains(HealthPermission.getReadPermission(type))) add(type) } },allOrigins()))
        val last = prefs.getLong("cursor_ms", 0)
        // A stored cursor of 10:00:00 gives a start of 09:59:00, a one-minute overlap. Without a
        // cursor the window begins 30 days before now.
        var start = if (last > 0) Instant.ofEpochMilli(last).minus(1, ChronoUnit.MINUTES) else now.minus(30, ChronoUnit.DAYS)
        // A previously stored change token always re-reads the full 30-day window.
        if (storedToken != null) start = now.minus(30, ChronoUnit.DAYS)
        prefs.edit().putString("diag_from",start.toString()).putString("diag_until",now.toString()).apply()
        // The 500-record read cap applies before this filter to the six supported exercise types.
        val sessions = records<ExerciseSessionRecord>(start, now).filter { it.exerciseType in listOf(ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL,ExerciseSessionRecord.EXERCISE_TYPE_BIKING,ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY,ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL,ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER) }
        prefs.edit().putInt("diag_found",sessions.size).apply()
        // Blocks before anything is posted. Cursor and token stay unchanged, so the next run faces
        // the same window.
        if(sessions.size>100) return diagnosticBlock("Peste 100 de sesiuni în fereastră; cursor păstrat")
        var imported=0; var duplicate=0; var revised=0; var rejected=0
        for (session in sessions) {
            // The else arm can only be open-water swimming, because the filter above leaves six
            // types.
            val type=when(session.exerciseType){ExerciseSessionRecord.EXERCISE_TYPE_RUNNING->"RUNNING";ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL->"RUNNING_TREADMILL";ExerciseSessionRecord.EXERCISE_TYPE_BIKING->"BIKING";ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY->"BIKING_STATIONARY";ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL->"SWIMMING_POOL";else->"SWIMMING_OPEN_WATER"}
            val originPackage=session.metadata.dataOrigin.packageName
            val end=session.endTime
            // The flags come from the permission snapshot taken at the start of the run, so they
            // are the same for every session.
            val distanceAllowed=granted.contains(HealthPermission.getReadPermission(DistanceRecord::class)); val heartAllowed=granted.contains(HealthPermission.getReadPermission(HeartRateRecord::class)); val speedAllowed=granted.contains(HealthPermission.getReadPermission(SpeedRecord::class)); val elevationAllowed=granted.contains(HealthPermission.getReadPermission(ElevationGainedRecord::class))
            val powerAllowed=granted.contains(HealthPermission.getReadPermission(PowerRecord::class)); val cadenceAllowed=granted.contains(HealthPermission.getReadPermission(CyclingPedalingCadenceRecord::class)); val stepsAllowed=granted.contains(HealthPermission.getReadPermission(StepsCadenceRecord::class)); val plannedAllowed=granted.contains(HealthPermission.getReadPermission(PlannedExerciseSessionRecord::class))
            // Only records from the session's own source and inside its interval are attached.
            val distance=if(distanceAllowed)records<DistanceRecord>(session.startTime,end).filter{it.metadata.dataOrigin.packageName==originPackage&&it.startTime>=session.startTime&&it.endTime<=end} else emptyList()
            val heart=if(heartAllowed)records<HeartRateRecord>(session.startTime,end).filter{it.metadata.dataOrigin.packageName==originPackage&&it.startTime>=session.startTime&&it.endTime<=end} else emptyList()
            val speed=if(speedAllowed)records<SpeedRecord>(session.startTime,end).filter{it.metadata.dataOrigin.packageName==originPackage&&it.startTime>=session.startTime&&it.endTime<=end} else emptyList()
            val elevation=if(elevationAllowed)records<ElevationGainedRecord>(session.startTime,end).filter{it.metadata.dataOrigin.packageName==originPackage&&it.startTime>=session.startTime&&it.endTime<=end} else emptyList()
            val power=if(powerAllowed)records<PowerRecord>(session.startTime,end).filter{it.metadata.dataOrigin.packageName==originPackage&&it.startTime>=session.startTime&&it.endTime<=end} else emptyList()
            // Pedaling cadence is read only for biking types, and step cadence only for running
            // types.
            val cadence=if(type.startsWith("BIKING")&&cadenceAllowed)records<CyclingPedalingCadenceRecord>(session.startTime,end).filter{it.metadata.dataOrigin.packageName==originPackage&&it.startTime>=session.startTime&&it.endTime<=end} else emptyList()
            val step=if(type.startsWith("RUNNING")&&stepsAllowed)records<StepsCadenceRecord>(session.startTime,end).filter{it.metadata.dataOrigin.packageName==originPackage&&it.startTime>=session.startTime&&it.endTime<=end} else emptyList()
            // An accepted consent override takes precedence over the route result stored with the
            // session.
            val route=routeOverrides[session.metadata.id]?.let{ExerciseRouteResult.Data(it)} ?: session.exerciseRouteResult; val routeConsent=route is ExerciseRouteResult.ConsentRequired
            // Only one pending id is kept, so a later session needing consent in the same run
            // replaces an earlier one. A session that no longer needs consent clears its own
            // pending entry.
            if(routeConsent)prefs.edit().putString("route_consent_record_id",session.metadata.id).apply() else if(pendingRouteConsentId()==session.metadata.id)prefs.edit().remove("route_consent_record_id").apply()
            // Any result that is neither Data nor NoData and doesn't require consent is reported
            // as SDK_UNAVAILABLE.
            val routeStatus=when(route){is ExerciseRouteResult.Data->if(route.exerciseRoute.route.isEmpty())"EMPTY_ROUTE" else "DATA"; is ExerciseRouteResult.NoData->"NO_DATA"; else->if(routeConsent)"CONSENT_REQUIRED" else "SDK_UNAVAILABLE"}
            val plannedSource=when{
                session.plannedExerciseSessionId==null->HealthConnectSourceArtifactV1.PlannedSource("NO_REFERENCE")
                // Any failure reading the referenced planned session becomes REFERENCE_UNAVAILABLE
                // instead of ending the run.
                plannedAllowed->runCatching{client().readRecord(PlannedExerciseSessionRecord::class,session.plannedExerciseSessionId!!).record}.fold({HealthConnectSourceArtifactV1.PlannedSource("FOUND",it)},{HealthConnectSourceArtifactV1.PlannedSource("REFERENCE_UNAVAILABLE")})
                else->HealthConnectSourceArtifactV1.PlannedSource("PERMISSION_GATED")
            }
            val built=HealthConnectSourceArtifactV1.build(session,distance,heart,speed,cadence,step,power,elevation,HealthConnectSourceArtifactV1.PermissionState(distanceAllowed,heartAllowed,speedAllowed,cadenceAllowed,stepsAllowed,powerAllowed,elevationAllowed,plannedAllowed),HealthConnectSourceArtifactV1.RouteCapability(available(),route),plannedSource)
            // Samples are also limited to the closed session interval, start and end included.
            val heartValues=heart.flatMap{it.samples}.filter{it.time in session.startTime..end}.map{it.beatsPerMinute.toDouble()}
            val speedValues=speed.flatMap{it.samples}.filter{it.time in session.startTime..end}.map{it.speed.inMetersPerSecond}
            // Elevation uses each record's total, since these records carry no samples.
            val elevationValues=elevation.map{it.elevation.inMeters}
            val powerValues=power.flatMap{it.samples}.filter{it.time in session.startTime..end}.map{it.power.inWatts}
            val cadenceValues=when{type.startsWith("BIKING")->cadence.flatMap{it.samples}.filter{it.time in session.startTime..end}.map{it.revolutionsPerMinute.toDouble()}; type.startsWith("RUNNING")->step.flatMap{it.samples}.filter{it.time in session.startTime..end}.map{it.rate}; else->emptyList()}
            // distanceMeters sums the attached records and is omitted when the sum is 0. Empty
            // metrics are omitted, while power is sent as an explicit JSON null. hasRoute is true
            // even for an empty route.
            val obj=JSONObject().put("sourceRecordId",session.metadata.id).put("dataOriginPackageName",originPackage).put("clientRecordId",session.metadata.clientRecordId).put("clientRecordVersion",session.metadata.clientRecordVersion).put("lastModifiedTime",session.metadata.lastModifiedTime.toString()).put("exerciseType",type).put("startTime",session.startTime.toString()).put("endTime",end.toString()).put("distanceMeters",distance.sumOf{it.distance.inMeters}.takeIf{it>0}).put("speed",metric(speedValues,"m/s")).put("heartRate",metric(heartValues,"bpm")).put("cadence",metric(cadenceValues,if(type.startsWith("BIKING"))"rpm" else "steps/min")).put("elevationGained",metric(elevationValues,"m")).put("power",if(powerValues.isEmpty())JSONObject.NULL else JSONObject().put("averageWatts",powerValues.average()).put("maximumWatts",powerValues.maxOrNull()).put("sourceQuality","HEALTH_CONNECT")).put("sourceArtifact",built.transport()).put("swimmingStrokes",JSONObject.NULL).put("hasRoute",routeStatus=="DATA"||routeStatus=="EMPTY_ROUTE").put("completeness","PARTIAL").put("qualityFlags",JSONArray().put("HEALTH_CONNECT_ACTIVITY_INTERVAL").put("HC_ROUTE_$routeStatus"))
            // Each batch holds one session. Its id comes from the session id cut to 100
            // characters, so a session gets the same batch id on every run.
            val request=JSONObject().put("batchId","hc-${session.metadata.id.take(100)}").put("records",JSONArray().put(obj))
            val result=api.importHealthConnect(bearer(),subject,request)
            // A missing or unrecognised outcome counts as rejected.
            when(result.optJSONArray("records")?.optJSONObject(0)?.optString("outcome")){"ACCEPTED"->imported++;"REVISED"->revised++;"DUPLICATE"->duplicate++;else->rejected++}
            // Saves the counts so far and stops without writing the cursor or token. The next run
            // re-reads the window and posts again any sessions sent earlier in this run.
            if(!result.optBoolean("cursorMayAdvance",false)){prefs.edit().putInt("diag_imported",imported).putInt("diag_duplicate",duplicate).putInt("diag_revised",revised).putInt("diag_rejected",rejected).putString("diag_blocker","Înregistrare respinsă; reîncearcă").putString("last_status","Înregistrare respinsă; reîncearcă").apply();return lastStatus()}
            // The override is dropped only after the backend allowed the cursor to advance, so a
            // refused import keeps it for the retry.
            routeOverrides.remove(session.metadata.id)
        }
        // Cursor, subject and token are committed together with the counts. The blocker is cleared
        // to an empty string, which diagnosticsText shows as none.
        if(sessions.size<=100) prefs.edit().putLong("cursor_ms",now.toEpochMilli()).putString("subject",subject).putString("changes_token",token).putString("last_status","Sincronizat: $imported noi, $duplicate deja existente, $revised revizuite • $now").putString("diag_last_success",now.toString()).putInt("diag_imported",imported).putInt("diag_duplicate",duplicate).putInt("diag_revised",revised).putInt("diag_rejected",rejected).putString("diag_blocker","").apply() else prefs.edit().putString("last_status","Lot limitat la 100; reîncearcă").apply()
        return lastStatus()
    }
    companion object {
        /**
         * Seven read permissions are listed. The two cadence types are read when granted but never
         * counted as required.
         */
        val permissions = setOf(HealthPermission.getReadPermission(ExerciseSessionRecord::class),HealthPermission.getReadPermission(DistanceRecord::class),HealthPermission.getReadPermission(HeartRateRecord::class),HealthPermission.getReadPermission(SpeedRecord::class),HealthPermission.getReadPermission(ElevationGainedRecord::class),HealthPermission.getReadPermission(PowerRecord::class),HealthPermission.getReadPermission(PlannedExerciseSessionRecord::class))
    }
}
