package talnevo.JPA.entities

import jakarta.persistence.*
import org.hibernate.annotations.OnDelete
import org.hibernate.annotations.OnDeleteAction

@Entity
class Room {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0

    // La base supprime en cascade les salons d'un channel, leurs messages et leurs connexions
    @ManyToOne @OnDelete(action = OnDeleteAction.CASCADE)
    var channel: Channel? = null

    /**
     * Join rows for a room are also removed by the database when the room is deleted.
     */
    @ManyToMany @OnDelete(action = OnDeleteAction.CASCADE)
    var connectedusers: MutableSet<User> = mutableSetOf()

    /**
     * Inverse side: only Message.room is stored, so adding here alone persists nothing.
     */
    @OneToMany(mappedBy = "room")
    var messages: MutableList<Message> = mutableListOf()
}
