package ro.galsarex.platform.dev

/** Outcome of parsing an OAuth redirect. */
sealed interface AuthCallback {
    /**
     * Produced only after the scheme, path and state checks have passed.
     */
    data class Code(val value: String) : AuthCallback
    data object Cancel : AuthCallback
    data object Invalid : AuthCallback
}
