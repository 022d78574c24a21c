/*
 * Builds the client side of an OAuth redirect flow: newPendingAuth draws a random verifier and
 * state as URL-safe unpadded base64, and parseCallback checks a returned redirect against the
 * expected state.
 */
package ro.galsarex.platform.dev

import android.net.Uri
import android.util.Base64
import java.security.SecureRandom

val CLIENT_ID = "triathlon-android-v1"
val CALLBACK = "ro.galsarex.platform:/oauth2redirect"

fun base64(bytes: ByteArray): String =
    Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

fun newPendingAuth(): PendingAuth {
    val random = SecureRandom()
    // Each token is 32 random bytes, which encode to 43 characters.
    fun token(size: Int) = ByteArray(size).also(random::nextBytes).let(::base64)
    return PendingAuth(
        verifier = token(32),
        state = token(32),
    )
}

fun parseCallback(raw: Uri, expectedState: String): AuthCallback = when {
    // Scheme, path, authority and state are checked first, so an error or code is only read from a
    // matching redirect.
    raw.scheme != "ro.galsarex.platform" ||
        !raw.isHierarchical ||
        raw.authority != null ||
        raw.path != "/oauth2redirect" ||
        raw.getQueryParameter("state") != expectedState -> AuthCallback.Invalid

    raw.getQueryParameter("error") == "access_denied" -> AuthCallback.Cancel

    // Any error value other than access_denied ends up Invalid.
    raw.getQueryParameter("code")?.isNotBlank() == true &&
        raw.getQueryParameter("error") == null -> AuthCallback.Code(raw.getQueryParameter("code")!!)

    else -> AuthCallback.Invalid
}
