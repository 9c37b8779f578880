package talnevo.kWebSocket.Message

// Un message texte, ou un jeton de fermeture dont le texte est la raison
class Message(val string: String, val close: Boolean = false)

object Builder {
    fun buildTextMessage(text: String) = Message(text)

    /**
     * Sending this closes the connection with the NORMAL code and the text as reason.
     */
    fun buildCloseToken(reason: String) = Message(reason, true)
}
