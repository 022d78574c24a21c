/*
 * One selectable context: a reference, kind and label, optional athlete and organization
 * references, and capability and navigation sets.
 */
package ro.galsarex.platform.dev

data class ContextChoice(
    val contextRef: String,
    val contextKind: String,
    val displayLabel: String,
    val athleteRef: String?,
    val organizationRef: String?,
    val capabilities: Set<String>,
    val navigation: Set<String>,
) {
    val isGuardian get() = contextKind == "GUARDIAN"
    val isSelf get() = contextKind == "ATHLETE_SELF"
}
