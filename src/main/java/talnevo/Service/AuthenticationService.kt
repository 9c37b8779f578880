/*
 * Looks up the user who holds a given WebSocket token.
 */
package talnevo.Service

import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory

object AuthenticationService {

    /**
     * Returns the first match or null. Each call opens a new EntityManager.
     */
    fun checkToken(token: String): User? = EntityManagerFactory.create()
        .createQuery("from User where token = :token", User::class.java)
        .setParameter("token", token).resultList.firstOrNull()
}
