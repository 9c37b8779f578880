/*
 * Pairs a client with the text it sent, or with its close reason.
 */
package talnevo.kWebSocket

import talnevo.kWebSocket.Message.Message

class Event(val client: Client, val message: Message)
