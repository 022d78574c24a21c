/*
 * Hosts HealthConnectRationaleScreen as its Compose content. onCreate does nothing else, and the
 * activity holds no state.
 */
package ro.galsarex.platform.dev

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class HealthConnectRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { HealthConnectRationaleScreen() }
    }
}
