/*
 * JSON and sending helpers, plus a transaction wrapper that joins a transaction already in
 * progress.
 */
package talnevo.Utils

import jakarta.persistence.EntityManager
import org.json.JSONObject
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Message.Builder.buildTextMessage
import talnevo.kWebSocket.Message.Message

/**
 * Builds a reply object with "code" and "message" keys.
 */
fun json(code: Int, message: String): JSONObject = JSONObject().put("code", code).put("message", message)

/**
 * Builds a JSONObject through a receiver lambda.
 */
fun json(build: JSONObject.() -> Unit) = JSONObject().apply(build)

fun jsonFromMessage(message: Message) = JSONObject(message.string)

fun sendJSON(client: Client, json: JSONObject) = client.send(buildTextMessage(json.toString()))

// Ouvre une transaction si aucune n'est active, sinon s'exécute dans celle qui l'est déjà
fun withTransaction(em: EntityManager, block: (EntityManager) -> Unit) {
    val tx = em.transaction
    // Only the call that began the transaction commits or rolls back, so nested calls leave that
    // to the outer call.
    val owner = !tx.isActive
    if (owner) tx.begin()
    try {
        block(em)
        if (owner) tx.commit()
    } catch (ex: Exception) {
        // Checks isActive because a failed commit may already have ended the transaction.
        if (owner && tx.isActive) tx.rollback()
        throw ex
    }
}

/**
 * A separate JVM name is needed because both functions would otherwise compile to static
 * withTransaction(EntityManager, Function1) in the same file class.
 */
@JvmName("withTransactionOn")
fun EntityManager.withTransaction(block: EntityManager.() -> Unit) = withTransaction(this, block)
