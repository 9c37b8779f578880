package talnevo.JPA.services

import jakarta.persistence.EntityManager
import jakarta.persistence.Persistence

object EntityManagerFactory {

    // Les propriétés système remplacent celles de persistence.xml
    private val factory by lazy { Persistence.createEntityManagerFactory("talnevo", System.getProperties()) }

    /**
     * Each call returns a fresh EntityManager with its own persistence context.
     */
    fun create(): EntityManager = factory.createEntityManager()
}
