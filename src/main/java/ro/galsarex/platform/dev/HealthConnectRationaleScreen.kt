/*
 * Draws a fixed column of text about Health Connect use: a heading, then which exercise sessions
 * are read and over what period, which data is read for each session, and where it is sent.
 */
package ro.galsarex.platform.dev

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Tells what HealthConnectSync reads from Health Connect, and why. */
@Composable
internal fun HealthConnectRationaleScreen() {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Datele din Health Connect", style = MaterialTheme.typography.headlineSmall)
        // AppJobsTest's rationale test looks for this exact sentence, so rewording it breaks that
        // test.
        Text("Aplicația citește sesiunile de alergare, ciclism și înot din ultimele 30 de zile.")
        Text("Pentru fiecare sesiune citește, doar acolo unde ai permis: distanța, pulsul, viteza, altitudinea urcată, puterea, cadența, traseul și sesiunile planificate.")
        Text("Le trimite numai în contul tău de sportiv, ca antrenamentele tale să apară acolo.")
    }
}
