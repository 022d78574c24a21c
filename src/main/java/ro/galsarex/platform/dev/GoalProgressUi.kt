/*
 * Display-ready goal progress: a state, its text and optional numbers.
 */
package ro.galsarex.platform.dev

data class GoalProgressUi(
    val state: String,
    val display: String,
    val currentValue: Double?,
    val targetValue: Double?,
    val remainingGap: Double?,
)
