/*
 * Contract for a handler that runs a named action with its JSON data. InteropListener chooses the
 * handler by name.
 */
package talnevo.Listeners.Interop

import org.json.JSONObject

interface InteropController {
    fun handleAction(action: String, data: JSONObject)
}
