/*
 * Defines three destination constants, PRODUCT, PUBLIC_DOCUMENT and BLOCKED, with no other
 * behaviour.
 */
package ro.galsarex.platform.dev

enum class ProductDestination { PRODUCT, PUBLIC_DOCUMENT, BLOCKED }
