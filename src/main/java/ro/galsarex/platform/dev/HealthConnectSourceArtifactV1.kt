/*
 * Turns one Health Connect exercise session and its related record lists, route result,
 * planned-session reference and permission flags into a single JSON payload, then hashes it. build
 * is the main entry point. It resolves the route first, because that route's state decides the
 * routeIncluded flag. It then builds the rest through the private helpers and serializes the tree
 * once. Built keeps that exact string next to its SHA-256 hex digest, and transport wraps both in
 * an envelope. The object holds no mutable state, so calls are independent.
 */
package ro.galsarex.platform.dev

import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.PlannedExerciseSessionRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.metadata.Metadata
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.time.temporal.TemporalAccessor
import java.time.temporal.TemporalAmount
import java.util.Locale

internal object HealthConnectSourceArtifactV1 {
    /**
     * Written as schemaVersion both inside the payload by build and in the outer envelope by
     * Built.transport.
     */
    const val SCHEMA = "triathlon.health-connect.restricted-activity-source@1.2.0"
    const val ROUTE_SCHEMA = "triathlon.health-connect.restricted-activity-source@1.1.0"
    const val LEGACY_SCHEMA = "triathlon.health-connect.restricted-activity-source@1.0.0"

    const val MEDIA_TYPE = "application/vnd.galsarex.health-connect.restricted-activity+json"

    /**
     * These flags are copied verbatim into the payload's permissions object; build does not use
     * them to drop or filter any record list.
     */
    internal data class PermissionState(
        val distance: Boolean,
        val heartRate: Boolean,
        val speed: Boolean,
        val cyclingCadence: Boolean,
        val stepsCadence: Boolean,
        val power: Boolean,
        val elevation: Boolean,
        val plannedExercise: Boolean = false,
    )

    /**
     * state is written as given; when record is null, plannedJson writes the record key as an
     * explicit JSON null.
     */
    internal data class PlannedSource(
        val state: String,
        val record: PlannedExerciseSessionRecord? = null,
    )

    /**
     * When runtimeAvailable is false, routeJson reports SDK_UNAVAILABLE whatever result holds.
     */
    internal data class RouteCapability(
        val runtimeAvailable: Boolean,
        val result: ExerciseRouteResult?,
    )

    /**
     * contentHash is computed over exactly the payload string, so re-serializing or
     * pretty-printing payload would make the two disagree.
     */
    internal data class Built(
        val payload: String,
        val contentHash: String,
    ) {
        /**
         * payload is put as a string rather than a nested object, so the hashed characters reach
         * the receiver unchanged.
         */
        fun transport(): JSONObject = JSONObject()
            .put("schemaVersion", SCHEMA).put("mediaType", MEDIA_TYPE)
            .put("contentHash", contentHash).put("payload", payload)
    }

    /**
     * By default the route comes from the session itself and is assumed available. The planned
     * state becomes NO_REFERENCE when the session has no planned id, otherwise PERMISSION_GATED
     * with no record.
     */
    fun build(
        session: ExerciseSessionRecord,
        distance: List<DistanceRecord>,
        heartRate: List<HeartRateRecord>,
        speed: List<SpeedRecord>,
        cyclingCadence: List<CyclingPedalingCadenceRecord>,
        stepsCadence: List<StepsCadenceRecord>,
        power: List<PowerRecord>,
        elevation: List<ElevationGainedRecord>,
        permissions: PermissionState,
        routeCapability: RouteCapability = RouteCapability(
            runtimeAvailable = true,
            result = session.exerciseRouteResult,
        ),
        plannedSource: PlannedSource = PlannedSource(
            if (session.plannedExerciseSessionId == null) "NO_REFERENCE" else "PERMISSION_GATED",
        ),
    ): Built {
        // Built first because routeIncluded reads its state: true for DATA and EMPTY_ROUTE, false
        // for NO_DATA, CONSENT_REQUIRED and SDK_UNAVAILABLE.
        val route = routeJson(routeCapability)
        val root = JSONObject()
            .put("schemaVersion", SCHEMA)
            .put("sourceClass", "HEALTH_CONNECT_EXERCISE_ACTIVITY")
            .put("routeIncluded", route.getString("state") == "DATA" || route.getString("state") == "EMPTY_ROUTE")
            .put("exerciseSession", exerciseSessionJson(session))
            .put("plannedExercise", plannedJson(session.plannedExerciseSessionId, plannedSource))
            .put("route", route)
            .put(
                "permissions",
                JSONObject()
                    .put("distance", permissions.distance).put("heartRate", permissions.heartRate)
                    .put("speed", permissions.speed).put("cyclingCadence", permissions.cyclingCadence)
                    .put("stepsCadence", permissions.stepsCadence).put("power", permissions.power)
                    .put("elevation", permissions.elevation)
                    .put("plannedExercise", permissions.plannedExercise),
            )
            .put("distanceRecords", JSONArray(distance.map {
                JSONObject().put("metadata", metadata(it.metadata)).put("startTime", it.startTime.toString())
                    .put("endTime", it.endTime.toString()).put("meters", it.distance.inMeters)
            }))
            .put("heartRateRecords", JSONArray(heartRate.map {
                // Samples inside each record are sorted by time, but the records themselves keep
                // the caller's list order, so the payload and its hash depend on that order.
                JSONObject().put("metadata", metadata(it.metadata)).put("startTime", it.startTime.toString())
                    .put("endTime", it.endTime.toString()).put("samples", JSONArray(it.samples.sortedBy { s -> s.time }.map { s ->
                        JSONObject().put("time", s.time.toString()).put("beatsPerMinute", s.beatsPerMinute)
                    }))
            }))
            .put("speedRecords", JSONArray(speed.map {
                JSONObject().put("metadata", metadata(it.metadata)).put("startTime", it.startTime.toString())
                    .put("endTime", it.endTime.toString()).put("samples", JSONArray(it.samples.sortedBy { s -> s.time }.map { s ->
                        JSONObject().put("time", s.time.toString()).put("metersPerSecond", s.speed.inMetersPerSecond)
                    }))
            }))
            .put("cyclingCadenceRecords", JSONArray(cyclingCadence.map {
                JSONObject().put("metadata", metadata(it.metadata)).put("startTime", it.startTime.toString())
                    .put("endTime", it.endTime.toString()).put("samples", JSONArray(it.samples.sortedBy { s -> s.time }.map { s ->
                        JSONObject().put("time", s.time.toString()).put("rpm", s.revolutionsPerMinute)
                    }))
            }))
            .put("stepsCadenceRecords", JSONArray(stepsCadence.map {
                JSONObject().put("metadata", metadata(it.metadata)).put("startTime", it.startTime.toString())
                    .put("endTime", it.endTime.toString()).put("samples", JSONArray(it.samples.sortedBy { s -> s.time }.map { s ->
                        JSONObject().put("time", s.time.toString()).put("stepsPerMinute", s.rate)
                    }))
            }))
            .put("powerRecords", JSONArray(power.map {
                JSONObject().put("metadata", metadata(it.metadata)).put("startTime", it.startTime.toString())
                    .put("endTime", it.endTime.toString()).put("samples", JSONArray(it.samples.sortedBy { s -> s.time }.map { s ->
                        JSONObject().put("time", s.time.toString()).put("watts", s.power.inWatts)
                    }))
            }))
            .put("elevationRecords", JSONArray(elevation.map {
                JSONObject().put("metadata", metadata(it.metadata)).put("startTime", it.startTime.toString())
                    .put("endTime", it.endTime.toString()).put("meters", it.elevation.inMeters)
            }))
        // The hash is taken over this exact string, and the same string is stored as the payload.
        val payload = root.toString()
        return Built(payload, sha256(payload))
    }

    /**
     * Android's JSONObject.put removes the key when the value is null, so missing zone offsets,
     * title, notes or planned id are omitted rather than written as null.
     */
    private fun exerciseSessionJson(record: ExerciseSessionRecord): JSONObject = JSONObject()
        .put("metadata", metadata(record.metadata)).put("exerciseType", record.exerciseType)
        .put("startTime", record.startTime.toString()).put("endTime", record.endTime.toString())
        .put("startZoneOffset", record.startZoneOffset?.toString()).put("endZoneOffset", record.endZoneOffset?.toString())
        .put("title", record.title).put("notes", record.notes)
        .put("plannedExerciseSessionId", record.plannedExerciseSessionId)
        .put("segments", JSONArray(record.segments.map {
            JSONObject().put("startTime", it.startTime.toString()).put("endTime", it.endTime.toString())
                .put("segmentType", it.segmentType).put("repetitions", it.repetitions)
        }))
        .put("laps", JSONArray(record.laps.map {
            // lengthMeters is left out for laps whose length is null.
            JSONObject().put("startTime", it.startTime.toString()).put("endTime", it.endTime.toString())
                .put("lengthMeters", it.length?.inMeters)
        }))

    /**
     * referenceId is omitted when null, while state is always written.
     */
    private fun plannedJson(referenceId: String?, planned: PlannedSource): JSONObject {
        val base = JSONObject().put("referenceId", referenceId).put("state", planned.state)
        // Without a record the key is still present, set to JSON null, so readers can tell "no
        // record" from a missing field.
        val record = planned.record ?: return base.put("record", JSONObject.NULL)
        return base.put(
            "record",
            JSONObject()
                .put("metadata", metadata(record.metadata))
                .put("startTime", record.startTime.toString())
                .put("endTime", record.endTime.toString())
                .put("startZoneOffset", record.startZoneOffset?.toString())
                .put("endZoneOffset", record.endZoneOffset?.toString())
                .put("hasExplicitTime", record.hasExplicitTime)
                .put("exerciseType", record.exerciseType)
                .put("completedExerciseSessionId", record.completedExerciseSessionId)
                .put("title", record.title).put("notes", record.notes)
                .put(
                    "blocks",
                    JSONArray(record.blocks.map { block ->
                        JSONObject().put("repetitions", block.repetitions)
                            .put("description", block.description)
                            .put("steps", JSONArray(block.steps.map { step ->
                                JSONObject().put("exerciseType", step.exerciseType)
                                    .put("exercisePhase", step.exercisePhase)
                                    .put("description", step.description)
                                    .put("completionGoal", sdkStructure(step.completionGoal))
                                    .put("performanceTargets", JSONArray(step.performanceTargets.map(::sdkStructure)))
                            }))
                    }),
                ),
        )
    }

    // Unknown SDK types are serialized by reflecting over their no-argument getters, sorted by name.
    private fun sdkStructure(value: Any?): Any = when (value) {
        // Values map as follows: null becomes JSON null; strings, numbers and booleans pass
        // through; times and durations become their toString text; iterables are converted element
        // by element. Anything else becomes an object tagged with its runtime class name.
        null -> JSONObject.NULL
        is String, is Number, is Boolean -> value
        is TemporalAccessor, is TemporalAmount -> value.toString()
        is Iterable<*> -> JSONArray(value.map(::sdkStructure))
        else -> JSONObject().put("sdkType", value.javaClass.name)
            .apply {
                // Covers public methods, inherited ones included; getClass is excluded so the
                // class object is not walked. Sorting by name keeps key order independent of
                // reflection order.
                value.javaClass.methods
                    .filter { it.parameterCount == 0 && (it.name.startsWith("get") || it.name.startsWith("is")) }
                    .filter { it.name != "getClass" }
                    .sortedBy { it.name }
                    .forEach { method ->
                        val key = method.name.removePrefix("get").removePrefix("is")
                            .replaceFirstChar { it.lowercase(Locale.ROOT) }
                        // A getter that throws, or returns null, adds no key at all; any other
                        // result is converted recursively.
                        runCatching { method.invoke(value) }.getOrNull()?.let { put(key, sdkStructure(it)) }
                    }
            }
    }

    private fun routeJson(capability: RouteCapability): JSONObject {
        if (!capability.runtimeAvailable) {
            return JSONObject().put("state", "SDK_UNAVAILABLE").put("points", JSONObject.NULL)
        }
        // The else branch catches a null result and any result subtype not matched above.
        return when (val result = capability.result) {
            is ExerciseRouteResult.Data -> {
                val route = result.exerciseRoute.route
                // An empty route still writes an empty points array, unlike the other states,
                // which write points as JSON null.
                JSONObject().put("state", if (route.isEmpty()) "EMPTY_ROUTE" else "DATA").put(
                    "points",
                    JSONArray(
                        route.map {
                            // Altitude and the two accuracy keys are omitted for points where they
                            // are null.
                            JSONObject().put("time", it.time.toString())
                                .put("latitude", it.latitude).put("longitude", it.longitude)
                                .put("altitudeMeters", it.altitude?.inMeters)
                                .put("horizontalAccuracyMeters", it.horizontalAccuracy?.inMeters)
                                .put("verticalAccuracyMeters", it.verticalAccuracy?.inMeters)
                        },
                    ),
                )
            }
            is ExerciseRouteResult.NoData -> JSONObject().put("state", "NO_DATA").put("points", JSONObject.NULL)
            is ExerciseRouteResult.ConsentRequired -> JSONObject().put("state", "CONSENT_REQUIRED").put("points", JSONObject.NULL)
            else -> JSONObject().put("state", "SDK_UNAVAILABLE").put("points", JSONObject.NULL)
        }
    }

    /**
     * Every record, the session and the planned record share this shape, so one change here alters
     * all of them and changes the hash.
     */
    private fun metadata(value: Metadata): JSONObject = JSONObject()
        .put("id", value.id).put("dataOriginPackageName", value.dataOrigin.packageName)
        .put("clientRecordId", value.clientRecordId).put("clientRecordVersion", value.clientRecordVersion)
        .put("lastModifiedTime", value.lastModifiedTime.toString()).put("recordingMethod", value.recordingMethod)
        .also {
            // The device object is added only when the metadata has a device; otherwise the key is
            // absent.
            value.device?.let { d -> it.put("device", JSONObject().put("manufacturer", d.manufacturer).put("model", d.model).put("type", d.type)) }
        }

    /**
     * Each byte is written as two uppercase hex digits, giving 64 characters. A Byte argument is
     * formatted unsigned, so the byte value -1 becomes FF.
     */
    internal fun sha256(payload: String): String =
        MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02X".format(it) }
}
