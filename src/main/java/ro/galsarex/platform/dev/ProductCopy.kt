/*
 * Turns backend state codes, HTTP statuses and raw values into Romanian UI text through one
 * stateless object, so its functions share no state and can be called in any order. Most state
 * mappers compare exact upper-case strings with `when` and fall back to a neutral "unavailable"
 * message for any unknown, differently cased or empty code. Functions that take a
 * PresentationProfile pick simpler wording for CHILD_SIMPLE, and integrationsTitle also has its
 * own title for YOUTH_GUIDED. outwardError sends an HTTP status to the profile-aware message
 * helpers, and shouldInvalidatePrivateState flags the same 403 and 404 statuses that outwardError
 * reports as changed access.
 */
package ro.galsarex.platform.dev

import java.util.Locale

object ProductCopy {
    // Replaces text that looks like mis-decoded UTF-8 (mojibake) with a generic message.
    fun healthStatusDisplay(value: String): String =
        if (
            value.any { character -> character.code in 0x80..0x9F } ||
            value.any { character ->
                character.code == 0xFFFD || character.code in setOf(0xC3, 0xC4, 0xC5, 0x10C)
            } ||
            value.zipWithNext().any { (left, right) ->
                left.code in setOf(0xC2, 0x102, 0xE2) &&
                    right.code in setOf(0xAE, 0xB7, 0x17D, 0x20AC, 0x15A, 0x2013, 0x2014, 0x2030, 0x2020)
            }
        ) {
            "Starea sincronizării nu este disponibilă. Sincronizează din nou."
        } else {
            value
        }

    fun healthSyncStopped(): String = "Sincronizare oprită"

    fun healthPermissionMissing(): String = "Permisiunea pentru activități lipsește"

    fun separator(): String = " · "

    fun aiQuestion(): String = "Întrebare"

    fun aiAsk(): String = "Întreabă"

    /**
     * Unknown or misspelled keys get the same fallback glyph as any other unlisted destination, so
     * a typo shows no error.
     */
    fun navigationIcon(key: String): String = when (key) {
        "home" -> "⌂"
        "week" -> "▦"
        "goals" -> "◎"
        "competitions" -> "◆"
        else -> "≋"
    }

    /**
     * Uses the same sport keys as sport(). A sport added to one of the two functions but not the
     * other gets a real label with a generic icon, or the reverse.
     */
    fun sportIcon(key: String): String = when (key) {
        "RUNNING" -> "↑"
        "CYCLING" -> "○"
        "SWIMMING" -> "≈"
        else -> "•"
    }

    fun sport(key: String): String = when (key) {
        "RUNNING" -> "Alergare"
        "CYCLING" -> "Bicicletă"
        "SWIMMING" -> "Înot"
        else -> "Activitate"
    }

    /**
     * Several backend synonyms collapse to one label each. "UPCOMING" also appears in result(),
     * where it gets different wording.
     */
    fun participation(state: String): String = when (state) {
        "PLANNED", "UPCOMING" -> "Urmează"
        "REGISTERED", "CONFIRMED", "PARTICIPATING" -> "Participare confirmată"
        "ENTERED" -> "Înscris"
        "COMPLETED", "FINISHED" -> "Încheiat"
        "WITHDRAWN", "CANCELLED" -> "Nu mai participă"
        else -> "Stare indisponibilă"
    }

    fun result(state: String): String = when (state) {
        "AVAILABLE", "CONFIRMED", "OFFICIAL" -> "Rezultat disponibil"
        "PENDING", "PROVISIONAL" -> "Rezultat în curs de confirmare"
        "UPCOMING" -> "Concursul urmează"
        "NONE", "NOT_AVAILABLE" -> "Rezultat indisponibil"
        else -> "Stare rezultat indisponibilă"
    }

    /**
     * A null, NaN, infinite, zero or negative distance gets the placeholder before any formatting
     * is done.
     */
    fun competitionDistance(distance: Double?, unit: String?): String {
        if (distance == null || !distance.isFinite() || distance <= 0) return "Distanță indisponibilă"
        // Whole numbers drop the ".0": 10.0 gives "10" and 21.1 gives "21.1". Fractions use
        // Double.toString, so a very small value such as 0.0001 comes out as "1.0E-4".
        val renderedDistance = if (distance % 1.0 == 0.0) {
            distance.toLong().toString()
        } else {
            distance.toString()
        }
        // The unit is upper-cased with Locale.ROOT, so "km", "Km" and "KILOMETERS" all match.
        // Unknown units are trimmed and passed through, and a null unit becomes empty text.
        val renderedUnit = when (unit?.uppercase(Locale.ROOT)) {
            "METERS", "M", "METER" -> "m"
            "KILOMETERS", "KM", "KILOMETER" -> "km"
            else -> unit?.trim().orEmpty()
        }
        // Example: (5.0, "kilometers") gives "5 km". (400.0, null) gives "400" with no trailing
        // space, because the blank unit is left out.
        return if (renderedUnit.isBlank()) renderedDistance else "$renderedDistance $renderedUnit"
    }

    fun connection(state: String): String = when (state) {
        "ACTIVE", "CONNECTED" -> "Conectat"
        "REQUIRES_ACTION" -> "Necesită atenție"
        "DISCONNECTED", "NOT_CONNECTED" -> "Neconectat"
        else -> "Stare indisponibilă"
    }

    /**
     * Each state has two wordings. The child wording uses "sent" instead of "synced", and it gives
     * FAILED and NEVER_SYNCED the same text, so a child cannot tell them apart.
     */
    fun sync(state: String, profile: PresentationProfile): String = when (state) {
        "SUCCEEDED", "SYNCED" -> if (profile == PresentationProfile.CHILD_SIMPLE) "Trimis" else "Sincronizat"
        "SYNCING", "PENDING" -> if (profile == PresentationProfile.CHILD_SIMPLE) "Se trimite" else "Se sincronizează"
        "FAILED", "ERROR" -> if (profile == PresentationProfile.CHILD_SIMPLE) "Nu s-a trimis încă" else "Sincronizarea nu a reușit"
        "NEVER_SYNCED" -> if (profile == PresentationProfile.CHILD_SIMPLE) "Nu s-a trimis încă" else "Încă nu s-a sincronizat"
        else -> if (profile == PresentationProfile.CHILD_SIMPLE) "Stare indisponibilă" else "Sincronizarea nu poate fi confirmată"
    }

    /**
     * Success synonyms from both groups map to the same sentence, and "UNKNOWN" gives the same
     * text as the catch-all branch.
     */
    fun importOutcome(state: String): String = when (state) {
        "IMPORTED", "CREATED" -> "Datele activității au fost importate."
        "REVISED" -> "Datele activității au fost actualizate."
        "DUPLICATE" -> "Activitatea era deja importată"
        "FAILED", "ERROR", "REJECTED" -> "Importul nu a reușit"
        "SUCCEEDED", "SUCCESS", "ACCEPTED" -> "Datele activității au fost importate."
        "UNKNOWN" -> "Stare import indisponibilă"
        else -> "Stare import indisponibilă"
    }

    /**
     * All the re-authentication and rebinding codes collapse to a single "needs reconnecting"
     * label. NOT_BOUND and DISCONNECTED both show as not connected.
     */
    fun garminState(state: String): String = when (state) {
        "ACTIVE", "READY", "CONNECTED" -> "Conectat"
        "PENDING" -> "În curs"
        "NOT_BOUND", "NOT_CONNECTED" -> "Neconectat"
        "DISCONNECTED" -> "Neconectat"
        "REFRESH_REQUIRED", "MFA_REQUIRED", "PARENT_REAUTH_REQUIRED",
        "CHILD_BINDING_REBUILD_REQUIRED" -> "Necesită reconectare"
        "RATE_LIMITED" -> "Încearcă din nou mai târziu"
        else -> "Stare indisponibilă"
    }

    /**
     * Any outcome string other than the two listed gets a generic "connection status updated"
     * sentence.
     */
    fun garminBindOutcome(outcome: String): String = when (outcome) {
        "BOUND" -> "Conectarea Garmin Jr a fost salvată."
        "ALREADY_BOUND" -> "Conectarea Garmin Jr era deja salvată."
        else -> "Starea conectării a fost actualizată."
    }

    /**
     * Keys are matched literally, including their numbered prefixes. Any other key gets the
     * generic privacy-control label.
     */
    fun privacyFamily(key: String): String = when (key) {
        "P08_MEDIA_INTERNAL" -> "Media internă"
        "P08_MEDIA_PUBLICATION" -> "Publicare media"
        "P09_CROSS_ATHLETE_REFERENCE" -> "Comparații între sportivi"
        "P05_EXTERNAL_AI" -> "AI extern"
        "P06_COACH_AI_RESULT" -> "Rezultate AI pentru antrenor"
        "P07_DEVICE_INTEGRATION" -> "Dispozitive și integrări"
        "P10_RESEARCH" -> "Cercetare"
        "P11_MARKETING" -> "Marketing"
        "P04_COACH_ACCESS" -> "Acces antrenor"
        else -> "Control de confidențialitate"
    }

    fun privacyState(state: String): String = when (state) {
        "ACTIVE", "GRANTED" -> "Permis"
        "PENDING" -> "În așteptare"
        "WITHDRAWN", "DECLINED", "DENIED", "OFF" -> "Nepermis"
        else -> "Stare neconfirmată"
    }

    /**
     * A null value is a separate third case, so "unknown" is never shown as "disabled".
     */
    fun aiAvailability(enabled: Boolean?): String = when (enabled) {
        true -> "Asistent disponibil în mod local. Nu poate modifica datele."
        false -> "Asistent indisponibil."
        null -> "Starea asistentului nu este disponibilă."
    }

    /**
     * Unlisted statuses, including empty ones, get a generic "not available right now" reply. Two
     * rejection codes share one message.
     */
    fun aiResponse(status: String): String = when (status) {
        "AVAILABLE" -> "Pot explica funcțiile aplicației din contextul autorizat selectat. " +
            "Nu pot modifica planuri, obiective sau alte date."
        "PRIVACY_DENIED" -> "Asistentul nu poate folosi acest context din cauza setărilor de confidențialitate."
        "PROVIDER_UNAVAILABLE" -> "Serviciul extern nu este disponibil. Nu s-a modificat nicio dată."
        "BUDGET_EXHAUSTED" -> "Răspunsul extern nu este disponibil acum. " +
            "Funcțiile aplicației rămân neschimbate."
        "VALIDATION_REJECTED", "UNSUPPORTED_REQUEST" ->
            "Cererea nu poate fi procesată în acest context."
        else -> "Răspunsul nu este disponibil momentan."
    }

    /**
     * Any profile other than the two named ones gets the adult title "Integrări".
     */
    fun integrationsTitle(profile: PresentationProfile): String = when (profile) {
        PresentationProfile.CHILD_SIMPLE -> "Ceas și aplicații"
        PresentationProfile.YOUTH_GUIDED -> "Dispozitive și aplicații"
        else -> "Integrări"
    }

    fun consistencyLabel(profile: PresentationProfile): String =
        if (profile == PresentationProfile.CHILD_SIMPLE) "Activitate recentă" else "Consecvență"

    fun manualTitle(profile: PresentationProfile): String =
        if (profile == PresentationProfile.CHILD_SIMPLE) "Ce ai făcut?" else "Activitate manuală"

    fun manualDuration(profile: PresentationProfile): String =
        if (profile == PresentationProfile.CHILD_SIMPLE) "Cât a durat?" else "Durată (minute)"

    fun manualNote(profile: PresentationProfile): String =
        if (profile == PresentationProfile.CHILD_SIMPLE) "Vrei să adaugi ceva?" else "Notă (opțional)"

    fun saveAction(profile: PresentationProfile): String =
        if (profile == PresentationProfile.CHILD_SIMPLE) "Gata" else "Salvează"

    fun retry(profile: PresentationProfile): String =
        if (profile == PresentationProfile.CHILD_SIMPLE) "Încearcă din nou" else "Reîncearcă"

    fun networkError(profile: PresentationProfile): String = if (profile == PresentationProfile.CHILD_SIMPLE) {
        "Nu avem internet acum. Încearcă din nou."
    } else {
        "Conexiunea nu este disponibilă. Reîncearcă."
    }

    fun loginRequired(profile: PresentationProfile): String = if (profile == PresentationProfile.CHILD_SIMPLE) {
        "Trebuie să te conectezi din nou."
    } else {
        "Sesiunea a expirat. Conectează-te din nou."
    }

    fun accessChanged(profile: PresentationProfile): String = if (profile == PresentationProfile.CHILD_SIMPLE) {
        "Această zonă nu mai este disponibilă."
    } else {
        "Accesul la acest sportiv s-a schimbat."
    }

    fun unavailable(profile: PresentationProfile): String =
        if (profile == PresentationProfile.CHILD_SIMPLE) "Nu putem încărca asta acum." else "Serviciul nu este disponibil momentan."

    fun trainingSummaryFallback(profile: PresentationProfile): String =
        if (profile == PresentationProfile.CHILD_SIMPLE) "Încă nu avem suficiente date pentru un rezumat." else "Rezumat indisponibil momentan."

    fun operationConflict(profile: PresentationProfile): String = if (profile == PresentationProfile.CHILD_SIMPLE) {
        "Schimbarea nu poate fi salvată așa. Reîncarcă și încearcă din nou."
    } else {
        "Această salvare nu mai corespunde conținutului curent. Reîncarcă și încearcă din nou."
    }

    /**
     * Used for HTTP 428 in outwardError. It asks the user to reopen or confirm the data before
     * saving.
     */
    fun preconditionMissing(profile: PresentationProfile): String = if (profile == PresentationProfile.CHILD_SIMPLE) {
        "Deschide din nou această zonă înainte de a salva."
    } else {
        "Confirmă versiunea curentă a datelor înainte de a salva."
    }

    /**
     * Used for HTTP 412 in outwardError, where the data changed after it was loaded.
     */
    fun preconditionStale(profile: PresentationProfile): String = if (profile == PresentationProfile.CHILD_SIMPLE) {
        "Datele s-au schimbat. Reîncarcă și încearcă din nou."
    } else {
        "Datele s-au schimbat de când le-ai deschis. Reîncarcă înainte de a salva din nou."
    }

    fun replay(profile: PresentationProfile): String = if (profile == PresentationProfile.CHILD_SIMPLE) {
        "Schimbarea era deja salvată."
    } else {
        "Aceeași schimbare fusese deja aplicată."
    }

    fun benchmarkCreate(): String = "Reper manual salvat"

    fun benchmarkCorrection(): String = "Corectare reper salvată"

    fun benchmarkHistory(): String = "Istoric corectări"

    fun benchmarkEligibility(eligible: Boolean): String = if (eligible) {
        "Poate fi folosit ca reper"
    } else {
        "Nu poate fi folosit ca reper"
    }

    fun executedRevision(): String = "Corectare activitate"

    fun executedRevisionHistory(): String = "Istoric corectări activitate"

    fun planLink(): String = "Legătură cu planul"

    fun planRelink(): String = "Legătura cu planul a fost corectată"

    fun skippedDisposition(): String = "Marcat ca neefectuat"

    fun skippedCorrection(): String = "Corectare stare planificată"

    fun coachObservation(): String = "Observație antrenor"

    fun coachObservationRevision(): String = "Corectare observație"

    fun coachObservationHistory(): String = "Istoric observații"

    /**
     * The code argument is read only for 409. (409, "CLIENT_OPERATION_ID_CONFLICT", CHILD_SIMPLE)
     * returns the operationConflict text, while (409, null, the adult profile) returns the generic
     * conflict sentence. 503 goes to unavailable(). Other statuses below 500, such as 400, 422 or
     * even 200, get the generic save-failed message.
     */
    fun outwardError(status: Int, code: String?, profile: PresentationProfile): String = when (status) {
        401 -> loginRequired(profile)
        403, 404 -> accessChanged(profile)
        409 -> if (code == "CLIENT_OPERATION_ID_CONFLICT") {
            operationConflict(profile)
        } else if (profile == PresentationProfile.CHILD_SIMPLE) {
            "Schimbarea nu poate fi salvată acum."
        } else {
            "Schimbarea intră în conflict cu datele curente. Reîncarcă și încearcă din nou."
        }
        412 -> preconditionStale(profile)
        428 -> preconditionMissing(profile)
        else -> if (status >= 500) {
            unavailable(profile)
        } else if (profile == PresentationProfile.CHILD_SIMPLE) {
            "Nu am putut salva schimbarea. Încearcă din nou."
        } else {
            "Schimbarea nu a putut fi salvată. Verifică datele și încearcă din nou."
        }
    }

    /**
     * True only for 403 and 404, which outwardError also reports as changed access. A 401 session
     * expiry returns false.
     */
    fun shouldInvalidatePrivateState(status: Int): Boolean = status == 403 || status == 404
}
