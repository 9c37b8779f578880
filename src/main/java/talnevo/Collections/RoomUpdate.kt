/*
 * JSON payload that pairs a room id with a list of messages and is serialized as {rid, messages}.
 */
package talnevo.Collections

import org.json.JSONObject
import org.json.JSONString
import talnevo.JPA.entities.Message

class RoomUpdate(val rid: Int) : JSONString {

    val messages: MutableList<Message> = mutableListOf()

    override fun toJSONString() = JSONObject().put("rid", rid).put("messages", messages).toString()
}
