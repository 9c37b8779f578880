/*
 * JPA entity for a user, stored in the users table, with the WebSocket token, visibility, channel
 * memberships, connected rooms and active room. Its JSON output lists only ids.
 */
package talnevo.JPA.entities

import jakarta.persistence.*
import org.hibernate.annotations.OnDelete
import org.hibernate.annotations.OnDeleteAction
import org.json.JSONObject
import org.json.JSONString

@Entity @Table(name = "users")
class User : JSONString {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0

    // Jeton de connexion au WebSocket
    var token: String? = null

    var visible: Boolean = false

    /**
     * This is the inverse side of Channel.users, so membership is saved from the channel.
     */
    @ManyToMany(mappedBy = "users")
    var channels: MutableList<Channel> = mutableListOf()

    @ManyToMany(mappedBy = "connectedusers")
    var room: MutableSet<Room> = mutableSetOf()

    @OneToMany(mappedBy = "user")
    var messages: MutableList<Message> = mutableListOf()

    /**
     * When the active room is deleted, the database sets this to null and keeps the user.
     */
    @ManyToOne @OnDelete(action = OnDeleteAction.SET_NULL)
    var activeroom: Room? = null

    /**
     * activeroom uses JSONObject.NULL so the key stays present as null when no room is active.
     */
    override fun toJSONString() = JSONObject().put("id", id).put("visible", visible)
        .put("activeroom", activeroom?.id ?: JSONObject.NULL).put("room", room.map { it.id })
        .put("channels", channels.map { it.id }).toString()
}
