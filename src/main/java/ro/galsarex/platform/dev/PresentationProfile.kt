package ro.galsarex.platform.dev

/** How much the copy is simplified for the person who reads it. */
enum class PresentationProfile { ADULT_STANDARD, YOUTH_GUIDED, CHILD_SIMPLE }
