/*
 * Serves clients on /interop. Each text message names a controller, an action and data, and is
 * routed to the controller registered under that name. Connection and close events need no work
 * here.
 */
package talnevo.Listeners.Interop

import talnevo.Utils.jsonFromMessage
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.Listener

/*
    Point d'entrée du site web : {"controller":"Channel","action":"Create","data":{"cid":1}}
 */
class InteropListener(private val controllers: Map<String, InteropController>) : Listener() {

    override fun filter(c: Client) = c.url == "/interop"

    override fun processConnection(c: Client) {}

    /**
     * An unknown controller name is ignored. Invalid JSON or a missing key makes org.json throw
     * out of this call.
     */
    override fun processEvent(e: Event) {
        val body = jsonFromMessage(e.message)
        controllers[body.getString("controller")]?.handleAction(body.getString("action"), body.getJSONObject("data"))
    }

    override fun processClosed(e: Event) {}
}
