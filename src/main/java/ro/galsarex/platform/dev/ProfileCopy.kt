/*
 * Turns the profile screen's requirement keys, field keys and choice values into display text,
 * using exact-match when expressions that return plain strings.
 */
package ro.galsarex.platform.dev

/**
 * Copy for the profile screen. Keys match exactly; an unlisted key falls back to neutral text.
 */
object ProfileCopy {
    /**
     * Known requirement keys get fixed titles. Any other key gets a generic title built around the
     * server's label.
     */
    fun section(requirementKey: String, label: String): String = when (requirementKey) {
        "RQ-01" -> "Datele de bază ale sportivului"
        "RQ-02" -> "Sporturile și participările tale"
        else -> "Informații cerute pentru secțiunea $label"
    }

    /**
     * An unlisted field key is shown as the raw key itself.
     */
    fun label(key: String): String = when (key) {
        "preferredName" -> "Numele preferat"
        "birthDate" -> "Data nașterii"
        "hasMedicalCondition" -> "Afecțiune medicală cunoscută"
        "medicalConditionNote" -> "Detalii despre afecțiune"
        "guardianPhone" -> "Telefonul tutorelui"
        "primarySport" -> "Sportul principal"
        "trainingDays" -> "Zile de antrenament"
        else -> key
    }

    fun choice(value: String): String = when (value) {
        "UNANSWERED" -> "Fără răspuns"
        "VALUE" -> "Completez"
        "UNKNOWN" -> "Necunoscut"
        "NOT_APPLICABLE" -> "Nu se aplică"
        "DAY" -> "Zi"
        "MONTH" -> "Lună"
        "YEAR" -> "An"
        else -> value
    }

    /**
     * Prefers the label and falls back to the raw value only when the label is empty or
     * whitespace.
     */
    fun choice(value: String, label: String): String = label.ifBlank { value }
}
