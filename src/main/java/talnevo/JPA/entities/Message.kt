/*
 * JPA entity for a chat message tied to a room and an author. The database deletes the message
 * together with its room.
 */
package talnevo.JPA.entities

import jakarta.persistence.*
import org.hibernate.annotations.OnDelete
import org.hibernate.annotations.OnDeleteAction
import org.json.JSONObject
import org.json.JSONString

@Entity
class Message(
    var content: String = "",
    @ManyToOne @OnDelete(action = OnDeleteAction.CASCADE) var room: Room? = null,
    @ManyToOne var user: User? = null
) : JSONString {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0

    /**
     * When room or user is missing, null is put, and org.json then drops the key instead of
     * writing null.
     */
    override fun toJSONString() = JSONObject().put("id", id).put("content", content)
        .put("room", room?.id).put("user", user?.id).toString()
}
