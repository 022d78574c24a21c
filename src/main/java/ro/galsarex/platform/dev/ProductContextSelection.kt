/*
 * Turns a JSON payload of organizations, each holding a list of contexts, into one flat list of
 * context choices. Contexts without a "ctx_"-prefixed id or a non-blank kind are skipped. Only the
 * first choice for each context reference is kept. Callers can then restore an earlier choice by
 * its reference, or take a default that prefers the athlete's own context.
 */
package ro.galsarex.platform.dev

import org.json.JSONArray
import org.json.JSONObject

data class ProductContextSelection(val choices: List<ContextChoice>) {
    companion object {
        fun from(data: JSONObject): ProductContextSelection {
            val choices = mutableListOf<ContextChoice>()
            val organizations = data.optJSONArray("organizations")
            if (organizations != null) {
                for (organizationIndex in 0 until organizations.length()) {
                    val organization = organizations.optJSONObject(organizationIndex) ?: continue
                    // The reference becomes null unless it starts with "org_", but that
                    // organization's contexts are still read.
                    val organizationRef = organization.optString("organizationRef").takeIf { it.startsWith("org_") }
                    val contexts = organization.optJSONArray("contexts") ?: continue
                    for (contextIndex in 0 until contexts.length()) {
                        val context = contexts.optJSONObject(contextIndex) ?: continue
                        val contextRef = context.optString("contextId").takeIf { it.startsWith("ctx_") } ?: continue
                        val contextKind = context.optString("contextKind").ifBlank { null } ?: continue
                        val athleteRef = context.optString("athleteRef").takeIf { it.startsWith("ath_") }
                        // A blank label falls back to a fixed label for each known kind, or to the
                        // raw kind otherwise. For example, "COACH" with no label gives "Antrenor".
                        val managedAthleteLabel = context.optString("managedAthleteLabel").ifBlank {
                            when (contextKind) {
                                "ATHLETE_SELF" -> "Sportiv"
                                "COACH" -> "Antrenor"
                                "GUARDIAN" -> "Părinte / tutore"
                                "ORGANIZATION_ADMIN" -> "Administrator"
                                else -> contextKind
                            }
                        }
                        choices += ContextChoice(
                            contextRef = contextRef,
                            contextKind = contextKind,
                            displayLabel = managedAthleteLabel,
                            athleteRef = athleteRef,
                            organizationRef = organizationRef,
                            capabilities = context.stringSet("capabilities"),
                            navigation = context.stringSet("navigationSurfaceKeys"),
                        )
                    }
                }
            }
            // distinctBy keeps the first choice seen for each contextRef, so a context listed
            // under two organizations yields one entry.
            return ProductContextSelection(
                choices.distinctBy { it.contextRef }
            )
        }

        /**
         * A missing array gives an empty set, and blank entries are dropped.
         */
        private fun JSONObject.stringSet(field: String): Set<String> {
            val values = optJSONArray(field) ?: return emptySet()
            return (0 until values.length()).mapNotNull { index ->
                values.optString(index).takeIf(String::isNotBlank)
            }.toSet()
        }
    }

    // Returns null when the reference is missing or matches more than one choice.
    fun restore(contextRef: String?): ContextChoice? =
        contextRef?.let { requestedContextRef -> choices.singleOrNull { it.contextRef == requestedContextRef } }

    /**
     * Returns the first ATHLETE_SELF choice if there is one, otherwise the first parsed choice, or
     * null when the list is empty.
     */
    fun defaultChoice(): ContextChoice? =
        choices.firstOrNull { it.contextKind == "ATHLETE_SELF" } ?: choices.firstOrNull()
}
