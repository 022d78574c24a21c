/*
 * Exception carrying an HTTP status code and an optional parsed JSON body.
 */
package ro.galsarex.platform.dev

import org.json.JSONObject

class ApiFailure(val status: Int, val body: JSONObject? = null) : Exception("HTTP $status")
