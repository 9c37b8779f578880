/*
 * JPA entity for a channel with its ordered members and its rooms. Its JSON output replaces the
 * related entities with their ids.
 */
package talnevo.JPA.entities

import jakarta.persistence.*
import org.json.JSONObject
import org.json.JSONString

@Entity
class Channel : JSONString {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0

    // Le créateur du channel est le premier
    @ManyToMany @OrderColumn
    var users: MutableList<User> = mutableListOf()

    /**
     * Room.channel owns this link, so adding a room only to this list does not set the foreign
     * key.
     */
    @OneToMany(mappedBy = "channel")
    var rooms: MutableList<Room> = mutableListOf()

    override fun toJSONString() =
        JSONObject().put("id", id).put("users", users.map { it.id }).put("rooms", rooms.map { it.id }).toString()
}
