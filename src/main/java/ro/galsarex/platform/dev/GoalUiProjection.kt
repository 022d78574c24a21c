/*
 * Turns a goal's JSON into a GoalProgressUi, reading either top-level progress fields or a nested
 * progress object. Both paths apply the same rules: a state outside the four known values becomes
 * UNKNOWN with fixed Romanian text, and only AVAILABLE keeps the server's display text and
 * numbers. When flat and nested copies both exist and disagree, the result is also UNKNOWN.
 */
package ro.galsarex.platform.dev

import org.json.JSONObject

object GoalUiProjection {
    private val validStates = setOf("AVAILABLE", "NOT_AVAILABLE", "UNKNOWN", "STALE")
    private const val UNKNOWN_COPY = "Progresul nu poate fi confirmat acum."
    private const val NO_PROGRESS_COPY = "Nu există încă date de progres."

    fun progress(presentationProfile: String, item: JSONObject): GoalProgressUi {
        // Presence of any one flat key, even holding JSON null, picks flatSummary. Otherwise only
        // the nested progress object is read.
        val flat = item.has("progressState") || item.has("progressDisplay") ||
            item.has("currentValue") || item.has("targetValue") || item.has("remainingGap")
        return if (flat) flatSummary(item) else nestedDetail(item)
    }

    private fun nestedDetail(item: JSONObject): GoalProgressUi {
        val progress = item.optJSONObject("progress")
        val state = progress?.optString("state").orEmpty()
        // A missing progress object yields an empty state, which is not in validStates and so
        // returns unknown().
        if (state !in validStates) return unknown()
        val display = when (state) {
            "AVAILABLE" -> displayValue(progress, "display") ?: UNKNOWN_COPY
            "NOT_AVAILABLE" -> NO_PROGRESS_COPY
            else -> UNKNOWN_COPY
        }
        // For example, NOT_AVAILABLE with currentValue 5 yields NO_PROGRESS_COPY and all three
        // numbers null.
        return GoalProgressUi(
            state = state,
            display = display,
            currentValue = nullableNumber(progress, "currentValue").takeIf { state == "AVAILABLE" },
            targetValue = nullableNumber(progress, "targetValue").takeIf { state == "AVAILABLE" },
            remainingGap = nullableNumber(progress, "remainingGap").takeIf { state == "AVAILABLE" },
        )
    }

    private fun flatSummary(item: JSONObject): GoalProgressUi {
        val flatState = item.optString("progressState")
        val flatDisplay = displayValue(item, "progressDisplay")
        val nestedProgress = item.optJSONObject("progress")
        val nestedState = nestedProgress?.optString("state").orEmpty()
        val trustedFlat = flatState in validStates
        // When both flat and nested progress are present they must agree, otherwise the state is unknown.
        if (trustedFlat && nestedProgress != null) {
            // Numbers compare as Double, so a flat currentValue of 3 matches a nested 3.0. For
            // states other than AVAILABLE, only the state names must agree.
            if (
                nestedState !in validStates || flatState != nestedState ||
                (
                    flatState == "AVAILABLE" && (
                        flatDisplay != displayValue(nestedProgress, "display") ||
                            nullableNumber(item, "currentValue") != nullableNumber(nestedProgress, "currentValue") ||
                            nullableNumber(item, "targetValue") != nullableNumber(nestedProgress, "targetValue") ||
                            nullableNumber(item, "remainingGap") != nullableNumber(nestedProgress, "remainingGap")
                    )
                )
            ) return unknown()
        }
        // An invalid flat state falls back to the nested object. If that is absent too, adultShape
        // gets null and an empty state and returns unknown().
        return if (trustedFlat) {
            adultShape(item, flatState, "progressDisplay")
        } else {
            adultShape(nestedProgress, nestedState, "display")
        }
    }

    /**
     * displayKey depends on the source: progressDisplay for top-level fields, display inside the
     * nested object.
     */
    private fun adultShape(json: JSONObject?, state: String, displayKey: String): GoalProgressUi {
        if (state !in validStates) return unknown()
        val display = when (state) {
            "AVAILABLE" -> displayValue(json, displayKey) ?: UNKNOWN_COPY
            "NOT_AVAILABLE" -> NO_PROGRESS_COPY
            else -> UNKNOWN_COPY
        }
        val available = state == "AVAILABLE"
        return GoalProgressUi(
            state = state,
            display = display,
            currentValue = if (available) nullableNumber(json, "currentValue") else null,
            targetValue = if (available) nullableNumber(json, "targetValue") else null,
            remainingGap = if (available) nullableNumber(json, "remainingGap") else null,
        )
    }

    private fun unknown() = GoalProgressUi("UNKNOWN", UNKNOWN_COPY, null, null, null)

    /**
     * Absent keys, blank text and the literal text "null" all count as missing, so a stringified
     * JSON null never reaches the screen.
     */
    private fun displayValue(item: JSONObject?, key: String): String? =
        item?.optString(key)?.takeIf { it.isNotBlank() && it != "null" }

    /**
     * Only real JSON numbers count. A numeric string such as "5" yields null, just as JSON null
     * does.
     */
    private fun nullableNumber(item: JSONObject?, key: String): Double? {
        if (item == null || !item.has(key) || item.isNull(key)) return null
        return when (val value = item.opt(key)) {
            is Number -> value.toDouble()
            else -> null
        }
    }

    const val ADULT_STANDARD = "ADULT_STANDARD"
    const val CHILD_SIMPLE = "CHILD_SIMPLE"
}
