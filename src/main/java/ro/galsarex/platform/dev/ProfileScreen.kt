/*
 * Renders an editable profile from server-supplied JSON. CompleteProfileScreen shows status
 * notices and one ProfileSection per section. Each section draws its fields with ProfileField,
 * which hands plain values to ProfileValue and list choices to ProfileSelect. Each section keeps
 * its answers as a JSONObject in Compose state and replaces it with a fresh copy on every edit
 * instead of changing it. Edits travel up through onChange lambdas to the section, and the send
 * button hands a request body to onSave, so no network code runs here.
 */
package ro.galsarex.platform.dev

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

@Composable
internal fun CompleteProfileScreen(profile: JSONObject?, busy: Boolean, message: String, onReload: () -> Unit, onReturn: () -> Unit, onSave: (String, JSONObject) -> Unit) {
    Text("Profil", style = MaterialTheme.typography.headlineLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = onReturn, enabled = !busy) { Text("Asistentul școlar") }
                    OutlinedButton(onClick = onReload, enabled = !busy) { Text("Reîncarcă profilul") } }
    if (message.isNotBlank()) Text(message)
    // When the profile is null, rendering stops after the header and message, and the navigation
    // buttons stay usable while loading.
    if (profile == null) { Text("Profilul se încarcă."); return }
    val dependencies = profile.optJSONObject("dependencies")
    // Each notice is skipped when the dependencies object is absent. optBoolean reads a missing
    // flag as false, so a present object that lacks contextAvailable still shows this notice.
    if (dependencies != null && !dependencies.optBoolean("contextAvailable")) {
            Text("Administratorul trebuie să pregătească profilul. Câmpurile necesare sunt afișate mai jos.")
    }
    if (dependencies != null && !dependencies.optBoolean("trainingPlanningKnown")) {
            Text("Aplicabilitatea contextului de antrenament așteaptă confirmarea administrativă.")
    }
    if (dependencies != null && dependencies.optBoolean("trainingPlanningEnabled") && !dependencies.optBoolean("trainingFactsAdopted")) {
            Text("Informațiile pentru antrenament necesită verificare și adoptare separată după completare.")
    }
    for (section in arrayObjects(profile.optJSONArray("sections"))) {
    // The key ties a section's remembered selection, draft and operation id to its athlete,
    // requirement and revision, so a new revision starts a fresh draft instead of carrying the old
    // one.
    key(profile.optString("athleteRef"), section.optString("requirementKey"), section.optInt("revisionNumber")) {
        ProfileSection(section, busy, onSave)
    } }
}

@Composable
private fun ProfileSection(section: JSONObject, busy: Boolean, onSave: (String, JSONObject) -> Unit) {
    val participationItems = arrayObjects(section.optJSONArray("participationItems"))
    // Only sections with requirementKey "RQ-02" use participation chips; every other section edits
    // its single payload.
    val isSport = section.optString("requirementKey") == "RQ-02"
    val pending = section.optJSONObject("pendingResponse")
    // The first choice prefers the pending response over the first participation item; with
    // neither, it is null, which means a new entry.
    val selected = remember { mutableStateOf(if (pending != null) "PENDING" else participationItems.firstOrNull()?.optString("participationRef")) }
    // Picks the JSON that seeds the draft. For example, a participation section with two items and
    // selected null yields null, so the form starts empty; one with no items falls through to the
    // section payload.
    val source = when {
        isSport && selected.value == "PENDING" -> pending
        isSport && selected.value != null -> participationItems.firstOrNull { it.optString("participationRef") == selected.value }?.optJSONObject("payload")
        isSport && participationItems.isNotEmpty() -> null
        else -> section.optJSONObject("payload")
    }
    // Because this is keyed on the selection, switching chips reloads the answers from the new
    // source. The clone keeps edits out of the caller's section JSON.
    val answers = remember(selected.value) { mutableStateOf(source?.optJSONObject("answers")?.clone() ?: JSONObject()) }
    // A new id is drawn when the selection changes and again on each field edit, so resending
    // unchanged answers reuses the same clientOperationId.
    val operation = remember(selected.value) { mutableStateOf(UUID.randomUUID().toString()) }
    val expanded = remember { mutableStateOf(false) }
    val revision = section.optInt("revisionNumber")
    // A participation section is a correction whenever an existing item or the pending response is
    // chosen; any other section is a correction once a revision exists. This decides both the
    // permission flag that is checked and the kind that is sent.
    val correction = if (isSport) selected.value != null else revision > 0
    // Example: an APPLICABLE section with revisionNumber 2, canCorrect false and canSubmit true is
    // read-only, because revision 2 makes it a correction.
    val editable = !busy && section.optString("applicability") == "APPLICABLE" && section.optBoolean(if (correction) "canCorrect" else "canSubmit")
    ElevatedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(onClick = { expanded.value = !expanded.value }) {
            Column { Text(section.optString("label")); Text(ProfileCopy.section(section.optString("requirementKey"), section.optString("label"))); Text(section.optString("summary", "Nu a fost furnizat un rezumat autorizat.")) }
        }
        // Applicability is checked before state, so a NOT_APPLICABLE section reads as not
        // applicable even when its state is COMPLETED.
        Text(when {
            section.optString("applicability") == "NOT_APPLICABLE" -> "Nu se aplică în contextul curent."
            section.optString("applicability") == "UNDETERMINED" -> "Aplicabilitatea trebuie clarificată."
            section.optString("state") == "NOT_MATERIALIZED" -> "Așteaptă pregătirea administrativă."
            section.optString("state") == "COMPLETED" -> "Completat"
            else -> "De completat"
        })
        if (expanded.value) {
            if (isSport) {
                if (pending != null) FilterChip(selected.value == "PENDING", { selected.value = "PENDING" }, label = { Text("Variantă completată din web") }, enabled = !busy)
                participationItems.forEachIndexed { index, item -> FilterChip(selected.value == item.optString("participationRef"), { selected.value = item.optString("participationRef") }, label = { Text("Participare ${index + 1}", fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold) }, enabled = !busy) }
                // Starting a new entry clears the selection, answers and operation id together.
                // With no selection, no participationRef is sent and the kind becomes SUBMISSION.
                if (section.optBoolean("canSubmit")) OutlinedButton(onClick = { selected.value = null; answers.value = JSONObject(); operation.value = UUID.randomUUID().toString() }, enabled = !busy) {
                    Text("Pornește completarea")
                }
            }
            if (!section.optBoolean("canRead") && revision > 0) Text("Nu ai dreptul de a vedea răspunsurile existente.")
            if (!editable) Text("Câmpurile sunt doar pentru consultare în acest context.")
            for (field in arrayObjects(section.optJSONArray("fields"))) {
                val key = field.getString("key")
                val condition = field.optJSONObject("condition")
                // Fields marked invisible show only a placeholder and are left out of the
                // submission. A conditional field is drawn only while its controller's answer has
                // state VALUE and the value true.
                if (!field.optBoolean("visible", true)) Text("${ProfileCopy.label(key)}: disponibilă contributorului autorizat.")
                else if (condition == null || answers.value.optJSONObject(condition.optString("controllerFieldKey"))?.let { it.optString("state") == "VALUE" && it.optBoolean("value") } == true) ProfileField(
                    field,
                    answers.value.optJSONObject(key) ?: JSONObject(),
                    editable
                ) { value ->
                    answers.value = answers.value.clone().put(key, value)
                    operation.value = UUID.randomUUID().toString()
                    // When a controller stops being VALUE with true, each field conditioned on it
                    // is overwritten with NOT_APPLICABLE. Turning the controller back on does not
                    // restore the earlier answers.
                    arrayObjects(section.optJSONArray("fields")).filter { it.optJSONObject("condition")?.optString("controllerFieldKey") == key }.forEach { child ->
                        if (value.optString("state") != "VALUE" || value.optBoolean("value") != true) answers.value = answers.value.clone().put(child.getString("key"), JSONObject().put("state", "NOT_APPLICABLE"))
                    }
                }
            }
            // The body lists every visible field and fills missing ones with UNANSWERED;
            // conditional fields that are currently hidden are still included. participationRef
            // comes from the chosen item, or, for the pending choice, from pendingParticipationRef
            // unless that is blank or the text "null".
            if (editable) Button(onClick = {
                val answersOut = JSONObject(); arrayObjects(section.optJSONArray("fields")).filter { it.optBoolean("visible", true) }.forEach { field -> answersOut.put(field.getString("key"), answers.value.optJSONObject(field.getString("key")) ?: JSONObject().put("state", "UNANSWERED")) }
                val body = JSONObject().put("kind", if (correction) "CORRECTION" else "SUBMISSION").put("baseRevisionNumber", revision).put("clientOperationId", operation.value).put("answers", answersOut)
                selected.value?.takeIf { it != "PENDING" }?.let { body.put("participationRef", it) }
                if (selected.value == "PENDING") section.optString("pendingParticipationRef").takeIf { it.isNotBlank() && it != "null" }?.let { body.put("participationRef", it) }
                onSave(section.getString("assignmentRef"), body)
            }) { Text("Trimite secțiunea") }
            for (entry in arrayObjects(section.optJSONArray("history"))) Text("Versiunea ${entry.optInt("revisionNumber")}: ${entry.optString("submittedAt")}")
        }
    } }
}

/**
 * Shows a state picker and, only when the state is VALUE, an editor. An answer is {state, value},
 * or {state, items} for STRUCTURED_GROUP. The function calls itself for each child of a group
 * item.
 */
@Composable
private fun ProfileField(field: JSONObject, answer: JSONObject, enabled: Boolean, onChange: (JSONObject) -> Unit) {
    val key = field.optString("key"); val state = answer.optString("state", "UNANSWERED")
    Text(ProfileCopy.label(key) + if (field.optBoolean("requiredWhenApplicable")) " *" else "", style = MaterialTheme.typography.titleSmall)
    // UNANSWERED and VALUE are always offered; UNKNOWN and NOT_APPLICABLE appear only when the
    // field allows them.
    val choices = buildList { add("UNANSWERED"); add("VALUE"); if (field.optBoolean("allowsUnknown")) add("UNKNOWN"); if (field.optBoolean("allowsNotApplicable")) add("NOT_APPLICABLE") }
    // Choosing VALUE keeps the existing value or items. Any other state replaces the answer with
    // the state alone and discards entered data.
    ProfileSelect("Răspuns", state, choices.map { it to ProfileCopy.choice(it) }, enabled) { selectedState -> onChange((if (selectedState == "VALUE") answer.clone() else JSONObject()).put("state", selectedState)) }
    if (field.optString("type") == "DOMAIN_REFERENCE" && (field.optJSONArray("options")?.length() ?: 0) == 0) Text("Nu există încă opțiuni autorizate pentru acest câmp.")
    if (state != "VALUE") return
    if (field.optString("type") == "STRUCTURED_GROUP") {
        // Each item is {value: {...}}, where value holds the child answers by key plus a _states
        // map of each child's state.
        val items = arrayObjects(answer.optJSONArray("items"))
        items.forEachIndexed { index, item -> OutlinedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Interval ${index + 1}")
            val value = item.optJSONObject("value") ?: JSONObject()
            for (child in arrayObjects(field.optJSONArray("children"))) {
                val childKey = child.getString("key")
                val storedStates = value.optJSONObject("_states")
                // An explicit _states entry wins; otherwise a present, non-null key counts as
                // VALUE. Example: {"hours": 3} with no _states gives VALUE 3, while _states
                // {"hours": "UNKNOWN"} gives UNKNOWN and hides the 3.
                val childState = storedStates?.optString(childKey)?.takeIf { it.isNotBlank() } ?: if (value.has(childKey) && !value.isNull(childKey)) "VALUE" else "UNANSWERED"
                val childAnswer = JSONObject().put("state", childState)
                if (childState == "VALUE") childAnswer.put("value", value.opt(childKey))
                ProfileField(child, childAnswer, enabled) { next ->
                    val updatedValue = value.clone()
                    val states = (updatedValue.optJSONObject("_states")?.clone() ?: JSONObject()).put(childKey, next.optString("state"))
                    updatedValue.put("_states", states)
                    // VALUE with no value yet stores JSON null so the key stays. Any other state
                    // removes the key, leaving only _states to record it.
                    if (next.optString("state") == "VALUE") updatedValue.put(childKey, next.opt("value") ?: JSONObject.NULL) else updatedValue.remove(childKey)
                    // Only the edited index is replaced, and the whole answer is then emitted as a
                    // new object.
                    val updatedItems = items.mapIndexed { innerIndex, inner -> if (innerIndex == index) inner.clone().put("value", updatedValue) else inner }
                    onChange(answer.clone().put("items", JSONArray(updatedItems)))
                }
            }
            if (enabled) TextButton(onClick = { onChange(answer.clone().put("items", JSONArray(items.filterIndexed { innerIndex, _ -> innerIndex != index }))) }) { Text("Elimină intervalul") }
        } } }
        // Adding stops at maxItems, which defaults to 14 when the field sets none.
        if (enabled && items.size < field.optInt("maxItems", 14)) OutlinedButton(onClick = { onChange(answer.clone().put("items", JSONArray(items + JSONObject().put("value", JSONObject())))) }) { Text("Adaugă interval") }
        return
    }
    ProfileValue(field, answer.opt("value"), enabled) { value -> onChange(answer.clone().put("value", value)) }
}

/**
 * Edits one value according to the field type. Composite types emit a whole new JSONObject built
 * from a copy of the current one.
 */
@Composable
private fun ProfileValue(field: JSONObject, value: Any?, enabled: Boolean, onChange: (Any) -> Unit) {
    // A JSON null value and a missing value both show as empty text.
    val fieldLabel = ProfileCopy.label(field.optString("key")); val text = value?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()
    // Booleans are offered as "true" and "false", which match the toString of a stored Boolean,
    // and are emitted back as Boolean. Any unlisted type becomes a text field that drops edits
    // longer than maxLength and shows several lines only for NARRATIVE.
    when (field.optString("type")) {
        "BOOLEAN" -> ProfileSelect(fieldLabel, text, listOf("true" to "Da", "false" to "Nu"), enabled) { onChange(it == "true") }
        "SINGLE_CHOICE", "DOMAIN_REFERENCE" -> ProfileSelect(fieldLabel, text, arrayObjects(field.optJSONArray("options")).map { it.optString("value") to ProfileCopy.choice(it.optString("value"), it.optString("label")) }, enabled) { onChange(it) }
        "MULTIPLE_CHOICE" -> {
            // Stored as {values, otherDescription}; each chip toggles its option in values and
            // keeps the rest of the object.
            val multiple = value as? JSONObject ?: JSONObject()
            val values = multiple.optJSONArray("values")?.let { array -> (0 until array.length()).map(array::optString).toSet() } ?: emptySet()
            arrayObjects(field.optJSONArray("options")).forEach { option -> val optionValue = option.optString("value"); FilterChip(values.contains(optionValue), { onChange(multiple.clone().put("values", JSONArray(values.toggle(optionValue).toList()))) }, label = { Text(ProfileCopy.choice(optionValue, option.optString("label"))) }, enabled = enabled) }
            // The box appears only while OTHER is selected; removing OTHER hides it but keeps
            // otherDescription.
            if (values.contains("OTHER")) OutlinedTextField(multiple.optString("otherDescription"), { onChange(multiple.clone().put("otherDescription", it)) }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Altă valoare autorizată") })
        }
        "PARTIAL_DATE" -> {
            val date = value as? JSONObject ?: JSONObject()
            val precision = date.optString("precision", "DAY")
            // Changing the precision clears the typed value, because the expected format changes
            // with it.
            ProfileSelect("Precizia datei", precision, listOf("DAY", "MONTH", "YEAR", "UNKNOWN").map { it to ProfileCopy.choice(it) }, enabled) { nextPrecision -> onChange(date.clone().put("precision", nextPrecision).put("value", "")) }
            // Typing writes the precision explicitly, so the default DAY becomes stored.
            OutlinedTextField(date.optString("value"), { onChange(date.clone().put("precision", date.optString("precision", "DAY")).put("value", it)) }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(when (date.optString("precision", "DAY")) { "MONTH" -> "AAAA-LL"; "YEAR" -> "AAAA"; else -> "AAAA-LL-ZZ" }) })
        }
        else -> OutlinedTextField(text, { raw -> if (raw.length <= field.optInt("maxLength", Int.MAX_VALUE)) onChange(raw) }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(fieldLabel) }, singleLine = field.optString("type") != "NARRATIVE")
    }
}

@Composable
private fun ProfileSelect(label: String, selected: String, options: List<Pair<String, String>>, enabled: Boolean, onSelect: (String) -> Unit) {
    val expanded = remember { mutableStateOf(false) }; val filter = remember { mutableStateOf("") }
    // A selected value that is not among the options shows "Selecție existentă" instead of the raw
    // value; a blank one shows "Alege".
    Column { OutlinedButton(onClick = { expanded.value = !expanded.value }, enabled = enabled) { Text(label + ": " + (options.firstOrNull { it.first == selected }?.second ?: if (selected.isBlank()) "Alege" else "Selecție existentă")) }
        // Disabling the control hides an open list but leaves expanded set, so the list reappears
        // when the control is enabled again.
        if (expanded.value && enabled) {
            // The search box appears only above 20 options, and at most 30 matches are listed, so
            // later entries in long lists need a query.
            if (options.size > 20) OutlinedTextField(filter.value, { filter.value = it }, Modifier.fillMaxWidth(), label = { Text("Caută opțiunea") })
            val query = filter.value
            // Choosing an option clears the filter; closing the list keeps the filter.
            for ((choice, display) in options.filter { query.isBlank() || it.second.contains(query, ignoreCase = true) }.take(30)) TextButton(onClick = { onSelect(choice); expanded.value = false; filter.value = "" }) { Text(display) }
            TextButton(onClick = { expanded.value = false }) { Text("Închide opțiunile") }
        }
    }
}

private fun arrayObjects(array: JSONArray?): List<JSONObject> {
    if (array == null) return emptyList()
    // Entries that are not objects are skipped, so the list can be shorter than the array.
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
}

/**
 * Makes a deep copy by serializing and parsing, so each state update stores a new object and
 * shared JSON is left unchanged.
 */
private fun JSONObject.clone() = JSONObject(toString())
/**
 * Returns a new set with the value removed if it was present, or added if it was not.
 */
private fun Set<String>.toggle(value: String) = if (contains(value)) minus(value) else plus(value)
