package ro.galsarex.platform.dev

/** What a sign-in keeps while the browser is open: the PKCE verifier and the expected state. */
data class PendingAuth(val verifier: String, val state: String)
