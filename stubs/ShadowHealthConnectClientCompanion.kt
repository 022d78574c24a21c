package ro.galsarex.platform.dev.stubs

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the device's Health Connect service (a Robolectric shadow, named in
 * robolectric.properties): HealthConnectClient.getSdkStatus and getOrCreate, as HealthConnectSync
 * calls them, answer with [HealthConnectStandIn]'s status and connect-testing's fake client.
 */
@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion")
class ShadowHealthConnectClientCompanion {
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectStandIn.status

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = HealthConnectStandIn.client
}

/** The device's Health Connect as the shadow hands it out; reset() gives a new, empty one. */
object HealthConnectStandIn {
    var status = HealthConnectClient.SDK_AVAILABLE
    lateinit var permissions: FakePermissionController
    lateinit var client: FakeHealthConnectClient

    fun reset() {
        status = HealthConnectClient.SDK_AVAILABLE
        permissions = FakePermissionController(grantAll = false)
        client = FakeHealthConnectClient(permissionController = permissions)
    }

    init { reset() }
}
