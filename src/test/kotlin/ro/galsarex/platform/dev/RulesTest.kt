/*
 * Checks the pure rules behind context choice, goal progress, error and status copy, distance text
 * and Health Connect source artifacts. Each test feeds a helper inline JSON text or Health Connect
 * records and compares whole results. The tests share no state with each other. The one exception
 * is the distance check, which swaps the JVM default Locale and puts it back in a finally block.
 * The artifact test recomputes the SHA-256 of the payload itself, which fixes the exact hash form
 * a receiver has to match.
 */
package ro.galsarex.platform.dev

import androidx.health.connect.client.records.ExerciseCompletionGoal
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.PlannedExerciseBlock
import androidx.health.connect.client.records.PlannedExerciseSessionRecord
import androidx.health.connect.client.records.PlannedExerciseStep
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ro.galsarex.platform.dev.HealthConnectSourceArtifactV1.PermissionState
import ro.galsarex.platform.dev.HealthConnectSourceArtifactV1.PlannedSource
import ro.galsarex.platform.dev.HealthConnectSourceArtifactV1.RouteCapability
import ro.galsarex.platform.dev.PresentationProfile.ADULT_STANDARD
import ro.galsarex.platform.dev.PresentationProfile.CHILD_SIMPLE
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.Locale

/** The rules the jobs rest on that need no Android host. */
class RulesTest {
    @Test
    fun contextSelectionSkipsIncompleteContextsAndKeepsTheFirstOfADuplicate() {
        // The input mixes kept and rejected contexts. x_1 and ctx_2, whose kind is blank, are
        // expected to be left out. The second ctx_3, under org_2, is dropped because the first
        // occurrence of a contextId wins.
        val selection = ProductContextSelection.from(JSONObject("""{"organizations":[
            {"organizationRef":"club","contexts":[{"contextId":"x_1","contextKind":"COACH"},{"contextId":"ctx_2","contextKind":""},
              {"contextId":"ctx_3","contextKind":"GUARDIAN","athleteRef":"ath_3"},
              {"contextId":"ctx_4","contextKind":"REFEREE","managedAthleteLabel":" ","capabilities":["A","","A"]}]},
            {"organizationRef":"org_2","contexts":[{"contextId":"ctx_3","contextKind":"COACH"},{"contextId":"ctx_5","contextKind":"ATHLETE_SELF","athleteRef":"5"}]}]}"""))
        val choices = selection.choices
        assertEquals(listOf("ctx_3", "ctx_4", "ctx_5"), choices.map { it.contextRef })
        // GUARDIAN and ATHLETE_SELF map to fixed Romanian labels, while an unmapped kind such as
        // REFEREE shows as its raw name; a blank managedAthleteLabel does not replace it.
        assertEquals(listOf("Părinte / tutore", "REFEREE", "Sportiv"), choices.map { it.displayLabel })
        // Only org_2 and ath_3 pass through as references, while the values club and 5 are
        // expected to come out as null. Each choice keeps the organization it came from, so ctx_5
        // carries org_2.
        assertEquals(listOf(null, null, "org_2"), choices.map { it.organizationRef })
        assertEquals(listOf("ath_3", null, null), choices.map { it.athleteRef })
        // The capability list ["A","","A"] collapses to {A}: blank entries are dropped and repeats
        // merge.
        assertEquals(setOf("A"), choices[1].capabilities)
        // The default prefers the ATHLETE_SELF choice ctx_5 even though it comes last. With only
        // the first two choices, the first one, ctx_3, wins. A document with no organizations key
        // gives no default instead of failing.
        assertEquals("ctx_5", selection.defaultChoice()?.contextRef)
        assertEquals("ctx_3", ProductContextSelection(choices.take(2)).defaultChoice()?.contextRef)
        assertNull(ProductContextSelection.from(JSONObject()).defaultChoice())
        // restore looks a choice up by contextRef and returns the equal choice, or null for a ref
        // that is not among the choices.
        assertEquals(choices[1], selection.restore("ctx_4"))
        assertNull(selection.restore("ctx_9"))
    }

    @Test
    fun goalProgressTrustsAgreeingFlatAndNestedValuesOnly() {
        // Every case below uses the CHILD_SIMPLE profile, so the fallback texts are that profile's
        // copy.
        fun progress(json: String) = GoalUiProjection.progress(GoalUiProjection.CHILD_SIMPLE, JSONObject(json))
        val nested = """"progress":{"state":"AVAILABLE","display":"5 km","currentValue":5,"targetValue":10,"remainingGap":5}"""
        val available = GoalProgressUi("AVAILABLE", "5 km", 5.0, 10.0, 5.0)
        // Nested progress alone is trusted, and remainingGap 5 is taken as given rather than
        // recomputed from 10 minus 5.
        assertEquals(available, progress("{$nested}"))
        // Flat fields that repeat the nested ones are accepted when they agree as numbers, so 5.0
        // against 5 is no conflict.
        assertEquals(available, progress("""{"progressState":"AVAILABLE","progressDisplay":"5 km","currentValue":5.0,"targetValue":10,"remainingGap":5,$nested}"""))
        // One disagreeing field (display 6 km against 5 km) makes the whole progress UNKNOWN
        // rather than picking a side.
        assertEquals("UNKNOWN", progress("""{"progressState":"AVAILABLE","progressDisplay":"6 km","currentValue":5,"targetValue":10,"remainingGap":5,$nested}""").state)
        // A flat STALE against a nested AVAILABLE is likewise a conflict.
        assertEquals("UNKNOWN", progress("""{"progressState":"STALE",$nested}""").state)
        // NOT_AVAILABLE drops every number, here currentValue 3, and replaces the display with
        // fixed copy.
        assertEquals(GoalProgressUi("NOT_AVAILABLE", "Nu există încă date de progres.", null, null, null), progress("""{"progressState":"NOT_AVAILABLE","currentValue":3}"""))
        // An unrecognised flat state such as WEIRD counts as absent, so the nested STALE decides.
        assertEquals("STALE", progress("""{"progressState":"WEIRD","progress":{"state":"STALE"}}""").state)
        // The literal text "null" counts as no display, and the string "5" is not accepted as a
        // number. The state survives, currentValue becomes null, targetValue 10 stays, and the
        // missing gap stays null.
        assertEquals(GoalProgressUi("AVAILABLE", "Progresul nu poate fi confirmat acum.", null, 10.0, null), progress("""{"progressState":"AVAILABLE","progressDisplay":"null","currentValue":"5","targetValue":10}"""))
        // A blank nested display also falls back to the fixed copy.
        assertEquals("Progresul nu poate fi confirmat acum.", progress("""{"progress":{"state":"AVAILABLE","display":" "}}""").display)
        // With no progress fields at all, the state is UNKNOWN.
        assertEquals("UNKNOWN", progress("{}").state)
    }

    @Test
    fun outwardErrorsFollowTheStatusTable() {
        // The status table works as follows. 401 asks for sign-in, and 403 and 404 both say access
        // changed. 409 with CLIENT_OPERATION_ID_CONFLICT is the operation conflict, while any
        // other 409 gets the generic conflict text. 412 gives the stale-precondition copy whatever
        // the error code (X here), 428 the missing-precondition copy and 503 unavailable. An
        // unlisted status such as 422 gets the generic save failure.
        assertEquals(ProductCopy.loginRequired(ADULT_STANDARD), ProductCopy.outwardError(401, null, ADULT_STANDARD))
        assertEquals(ProductCopy.accessChanged(CHILD_SIMPLE), ProductCopy.outwardError(404, null, CHILD_SIMPLE))
        assertEquals(ProductCopy.accessChanged(ADULT_STANDARD), ProductCopy.outwardError(403, null, ADULT_STANDARD))
        assertEquals(ProductCopy.operationConflict(ADULT_STANDARD), ProductCopy.outwardError(409, "CLIENT_OPERATION_ID_CONFLICT", ADULT_STANDARD))
        assertEquals("Schimbarea intră în conflict cu datele curente. Reîncarcă și încearcă din nou.", ProductCopy.outwardError(409, null, ADULT_STANDARD))
        assertEquals(ProductCopy.preconditionStale(ADULT_STANDARD), ProductCopy.outwardError(412, "X", ADULT_STANDARD))
        assertEquals(ProductCopy.preconditionMissing(CHILD_SIMPLE), ProductCopy.outwardError(428, null, CHILD_SIMPLE))
        assertEquals(ProductCopy.unavailable(ADULT_STANDARD), ProductCopy.outwardError(503, null, ADULT_STANDARD))
        assertEquals("Nu am putut salva schimbarea. Încearcă din nou.", ProductCopy.outwardError(422, null, CHILD_SIMPLE))
        // Only 403 and 404 invalidate private state; 401 and 409 keep it.
        assertEquals(listOf(false, true, true, false), listOf(401, 403, 404, 409).map(ProductCopy::shouldInvalidatePrivateState))
    }

    @Test
    fun copyHidesMisdecodedStatusAndRendersDistances() {
        val generic = "Starea sincronizării nu este disponibilă. Sincronizează din nou."
        // A well-formed status line passes through unchanged, bullet included.
        assertEquals("Sincronizat: 1 noi • 2026", ProductCopy.healthStatusDisplay("Sincronizat: 1 noi • 2026"))
        assertEquals(generic, ProductCopy.healthStatusDisplay("Sincronizare opritÄƒ"))
        assertEquals(generic, ProductCopy.healthStatusDisplay("Sincronizat â€¢ acum"))
        assertEquals(generic, ProductCopy.healthStatusDisplay("Sincronizat \u0085"))
        // A distance that is missing, not finite, zero or negative has no number to show.
        for (bad in listOf(null, Double.NaN, Double.POSITIVE_INFINITY, 0.0, -3.0)) assertEquals("Distanță indisponibilă", ProductCopy.competitionDistance(bad, "km"))
        val locale = Locale.getDefault()
        // Under Turkish rules the letter i changes case differently, so this checks that matching
        // kilometer to km does not depend on the default locale. The old locale is restored so
        // later tests are unaffected.
        Locale.setDefault(Locale.forLanguageTag("tr"))
        try {
            assertEquals("42 km", ProductCopy.competitionDistance(42.0, "kilometer"))
        } finally { Locale.setDefault(locale) }
        // Units are trimmed and normalised to lower case, and 21.1 keeps its decimal. Whole values
        // print without .0, and a null unit leaves the number alone.
        assertEquals("21.1 m", ProductCopy.competitionDistance(21.1, "M"))
        assertEquals("5 mi", ProductCopy.competitionDistance(5.0, " mi "))
        assertEquals("5", ProductCopy.competitionDistance(5.0, null))
    }

    @Test
    fun sourceArtifactHashesItsPayloadAndStatesRouteAndPlan() {
        val start = Instant.parse("2026-12-01T07:00:00Z")
        // The session names plan-1 as its planned session and carries no route, so the plan and
        // route blocks depend only on the arguments passed to build below.
        val session = ExerciseSessionRecord(start, null, start.plusSeconds(3600), null, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
            exerciseRoute = null, plannedExerciseSessionId = "plan-1")
        // All other record lists are empty and every permission is false. Unless a PlannedSource
        // is given, the plan state comes from the record: NO_REFERENCE without a planned id,
        // PERMISSION_GATED with one.
        fun build(route: RouteCapability, planned: PlannedSource? = null, record: ExerciseSessionRecord = session) = HealthConnectSourceArtifactV1.build(
            record, emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(),
            PermissionState(false, false, false, false, false, false, false), route, planned ?: PlannedSource(if (record.plannedExerciseSessionId == null) "NO_REFERENCE" else "PERMISSION_GATED"))
        val points = ExerciseRoute(listOf(ExerciseRoute.Location(start.plusSeconds(60), 44.43, 26.1)))
        val data = build(RouteCapability(true, ExerciseRouteResult.Data(points)))
        // contentHash must be the SHA-256 of the payload text's UTF-8 bytes in upper-case hex with
        // no separators, the same form StubServer recomputes before it accepts a record.
        val digest = MessageDigest.getInstance("SHA-256").digest(data.payload.toByteArray()).joinToString("") { "%02X".format(it) }
        assertEquals(digest, data.contentHash)
        // The transport object carries the same hash, so the value sent and the artifact's own
        // value cannot drift apart.
        assertEquals(data.contentHash, data.transport().getString("contentHash"))
        fun payload(built: HealthConnectSourceArtifactV1.Built) = JSONObject(built.payload)
        // Reads each payload back as route state, routeIncluded and the points rendered as text,
        // which is "null" when the key is absent.
        fun route(built: HealthConnectSourceArtifactV1.Built) = payload(built).let { listOf(it.getJSONObject("route").getString("state"), it.getBoolean("routeIncluded"), it.getJSONObject("route").opt("points").toString()) }
        assertEquals(listOf("DATA", true), route(data).take(2))
        // A false capability overrides actual route data, giving SDK_UNAVAILABLE with the route
        // not included.
        assertEquals(listOf("SDK_UNAVAILABLE", false, "null"), route(build(RouteCapability(false, ExerciseRouteResult.Data(points)))))
        // An empty route is still included, as an empty array, under EMPTY_ROUTE, unlike NoData
        // below, which is left out.
        assertEquals(listOf("EMPTY_ROUTE", true, "[]"), route(build(RouteCapability(true, ExerciseRouteResult.Data(ExerciseRoute(emptyList()))))))
        assertEquals(listOf("NO_DATA", false, "null"), route(build(RouteCapability(true, ExerciseRouteResult.NoData()))))

        val gated = payload(data).getJSONObject("plannedExercise")
        // A gated plan keeps the reference id but carries no record.
        assertEquals(listOf("plan-1", "PERMISSION_GATED", true), listOf(gated.getString("referenceId"), gated.getString("state"), gated.isNull("record")))
        // Rebuilds the session without plannedExerciseSessionId, which must give NO_REFERENCE.
        val unplanned = session.let { ExerciseSessionRecord(it.startTime, null, it.endTime, null, Metadata.manualEntry(), it.exerciseType, exerciseRoute = null) }
        assertEquals("NO_REFERENCE", payload(build(RouteCapability(true, null), record = unplanned)).getJSONObject("plannedExercise").getString("state"))
        // One block repeated twice, with a single running step whose goal is 1 km. The plan is
        // given a date and a duration but no start time.
        val plan = PlannedExerciseSessionRecord(Metadata.manualEntry(), LocalDate.of(2026, 12, 1), Duration.ofHours(1), listOf(PlannedExerciseBlock(2, listOf(
            PlannedExerciseStep(ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, PlannedExerciseStep.EXERCISE_PHASE_ACTIVE, ExerciseCompletionGoal.DistanceGoal(Length.kilometers(1.0)), emptyList(), null)), null)),
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING)
        val found = payload(build(RouteCapability(true, null), PlannedSource("FOUND", plan))).getJSONObject("plannedExercise").getJSONObject("record")
        // A plan built from a LocalDate has no explicit time, and the artifact reports that.
        assertFalse(found.getBoolean("hasExplicitTime"))
        val goal = found.getJSONArray("blocks").getJSONObject(0).getJSONArray("steps").getJSONObject(0).getJSONObject("completionGoal")
        assertTrue(goal.getString("sdkType").endsWith("DistanceGoal"))
        // The distance goal is written in meters, so 1 km must appear as exactly 1000.0.
        assertEquals(1000.0, goal.getJSONObject("distance").getDouble("meters"), 0.0)
    }
}
