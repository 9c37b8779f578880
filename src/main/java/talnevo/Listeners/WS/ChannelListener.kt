/*
 * Runs the WebSocket side of one chat channel: it accepts clients whose URL names the channel,
 * holds them as unauthenticated until a JSON message carries a valid token, then binds them and
 * handles their room switches, new messages and message edits. Each message is read as JSON and
 * routed by which of the keys rid, message and mid it holds, with persistence done through short
 * JPA transactions. State is shared through each client's data map (isLogged, userId, rid), the
 * inherited boundClients list and notLoggedClients, each locked on itself. Changes go back to
 * clients as one fixed-shape JSON payload built by generateJSON.
 */
package talnevo.Listeners.WS

import org.json.JSONObject

import talnevo.Collections.RoomUpdate
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Message
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Service.AuthenticationService
import talnevo.Utils.json
import talnevo.Utils.jsonFromMessage
import talnevo.Utils.sendJSON
import talnevo.Utils.withTransaction
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Builder.buildCloseToken
import talnevo.kWebSocket.Message.Builder.buildTextMessage

/**
 * Each instance serves one channel id, and idChan is used in filter, in the membership check and
 * as the "channel" field of every payload.
 */
class ChannelListener(val idChan: Int) : Listener() {

    /**
     * Holds clients that have connected but not yet authenticated. They are added in
     * processConnection and removed on authentication or close.
     */
    private val notLoggedClients: MutableList<Client> = mutableListOf()

    override fun filter(c: Client): Boolean {
        // Matches anywhere in the URL and keeps the digits after the prefix, so "/ws/channel/42/x"
        // gives "42". A URL without the prefix yields null and is rejected.
        val chanId = "/channel/([0-9]*)".toRegex().find(c.url)
                ?.groupValues?.get(1) ?: return false

        // "/channel/" yields an empty group, and too many digits overflow Int; in both cases toInt
        // throws and the client is rejected.
        return try {
            chanId.toInt() == this.idChan
        } catch (ex: Exception) {
            false
        }
    }

    override fun processClosed(e: Event) {
        synchronized(notLoggedClients) {
            notLoggedClients.remove(e.client)
        }
        val em = EntityManagerFactory.create()
        val uid: Int
        synchronized(e.client.data) {
            // userId is only written at authentication, so the cast relies on this client having
            // logged in.
            uid = e.client.data["userId"] as Int
        }
        val u = em.find(User::class.java, uid)
        val chan = em.find(Channel::class.java, this.idChan)

        // If the user or channel is no longer stored, the method returns before unbinding and
        // broadcasting.
        if (chan == null || u == null) {
            return
        }

        try {
            em.withTransaction {
                for (room in chan.rooms) {
                    // Iterates over a copy so that removing the user from connectedusers does not
                    // disturb the loop. Both sides of the user–room link are cleared.
                    for (user in room.connectedusers.toList()) {
                        if (user.id == u.id) {
                            user.room.remove(room)
                            room.connectedusers.remove(user)
                            this.persist(user)
                            this.persist(room)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            println("[DEBUG] : JPA du sheitan durant la déconnexion")
        }

        // Taken under the same lock that bindClient and the dispatch lookups use.
        synchronized(boundClients) {
            unbindClient(e.client)
        }

        // Tells the remaining clients that room membership changed, using the same -1 id that
        // generateJSON uses by default.
        broadcast(buildTextMessage(generateJSON(room = RoomUpdate(-1)).toString()))
    }

    override fun processConnection(c: Client) {
        synchronized(notLoggedClients) {
            // isLogged set to false marks the client as waiting for its token message.
            c.enableKeepAlive()
            c.data["isLogged"] = false
            notLoggedClients.add(c)
        }
    }

    override fun processEvent(e: Event) {
        // Empty frames are dropped before JSON parsing.
        if (e.message.string == "") {
            return
        }

        val body = jsonFromMessage(e.message)
        val em = EntityManagerFactory.create()

        // Si le client n'est pas encore authentifié
        if (e.client.data["isLogged"] == null || e.client.data["isLogged"] == false) {
            // Reply codes: 1 no token, 2 unknown token, 3 not a member, 0 success; later 5 foreign
            // room, 6 edit refused, 4 unknown operation.
            if (!body.has("token")) {
                return sendJSON(e.client, json(1, "You must log in before using the service, login token not found"))
            }

            val token = body.getString("token")
            val user = AuthenticationService.checkToken(token) ?: return sendJSON(e.client, json(2, "Unknown token"))

            var authenticated = false
            // A valid token is not enough; the user must also belong to this channel.
            for (chan in user.channels) {
                if (chan.id == this.idChan) {
                    authenticated = true
                    break
                }
            }

            if (!authenticated) {
                // SEND INTERDICTION
                if (e.client.data["isLogged"] == false)
                    return sendJSON(e.client, json(3, "You are not allowed in this channel"))
            } else {
                // The order matters. The client is bound, leaves the pending list, then gets
                // isLogged and userId. The token message is only answered, and none of its other
                // fields are processed.
                synchronized(boundClients) {
                    bindClient(e.client)
                }
                synchronized(notLoggedClients) {
                    notLoggedClients.remove(e.client)
                }
                synchronized(e.client.data) {
                    e.client.data["isLogged"] = true
                    e.client.data["userId"] = user.id
                }
                return sendJSON(e.client, json(0, "Authentication success"))
            }
        }

        // Ne se produit que pour des clients authentifiés
        val uid: Int
        synchronized(e.client.data) {
            uid = e.client.data["userId"] as Int
        }

        // This check runs before all three operations, so any rid must be one of this channel's
        // rooms, else code 5.
        if (body.has("rid")) {
            val chan = em.find(Channel::class.java, this.idChan)
            var found = false

            for (r in chan.rooms) {
                if (r.id == body.getInt("rid")) {
                    found = true
                }
            }

            if (!found) {
                return sendJSON(e.client, json(5, "The room id ${body.getInt("rid")} is not in this channel"))
            }
        }

        // Demande de changement de salon

        // Si l'utilisateur a fournit un id de salon, mais pas de message, il a demandé un changement
        if (body.has("rid") && !body.has("message")) {
            val chan = em.find(Channel::class.java, this.idChan)
            val u = em.find(User::class.java, uid)

            // First detaches the user from every room of this channel, so after the switch the
            // user is connected to the target room only.
            em.withTransaction {
                try {
                    em.withTransaction {
                        for (r in chan.rooms) {
                            for (us in r.connectedusers.toList()) {
                                if (us.id == u.id) {
                                    us.room.remove(r)
                                    r.connectedusers.remove(us)
                                    this.persist(us)
                                    this.persist(r)
                                }
                            }
                        }
                    }
                } catch(ex: Exception) {
                    println("[DEBUG] Seconde exception du sheitan")
                }
            }

            val r = em.find(Room::class.java, body.getInt("rid"))
            r.connectedusers.add(u)
            u.room.add(r)
            em.withTransaction {
                // Marks the user visible with the chosen room as active, in the same transaction
                // as the membership change.
                u.visible = true
                u.activeroom = r
                this.persist(u)
                this.persist(r)
            }

            synchronized(e.client.data) {
                // Remembers the client's current room in its data map.
                e.client.data["rid"] = body.getInt("rid")
            }

            // Faire l'update qui va bien
            broadcast(buildTextMessage(generateJSON(room = RoomUpdate(-2)).toString()))

        // Nouveau message sur le channel
        } else if (body.has("rid") && body.has("message") && body.has("mid") && body.isNull("mid")) {
            val u = em.find(User::class.java, uid)
            val r = em.find(Room::class.java, body.getInt("rid"))
            val content = body.getString("message")
            // The message is linked to both room and user before persisting. Posting also adds the
            // user to the room and makes it active, without leaving other rooms.
            val newMsg = Message(content, r, u)
            r.messages.add(newMsg)
            u.messages.add(newMsg)
            u.room.add(r)
            r.connectedusers.add(u)

            em.withTransaction {
                u.visible = true
                u.activeroom = r
                this.persist(newMsg)
                this.persist(r)
                this.persist(u)
            }

            // CET UPDATE NE CONTIENT QU'UN SEUL MESSAGE
            val update = RoomUpdate(r.id)
            update.messages.add(newMsg)

            broadcast(buildTextMessage(generateJSON(room = update).toString()))

        // Edition d'un message
        } else if (body.has("rid") && body.has("message") && body.has("mid")) {
            val msg = em.find(Message::class.java, body.getInt("mid"))
            val u = em.find(User::class.java, uid)
            val r = em.find(Room::class.java, body.getInt("rid"))

            // Only a message found in both the sender's messages and the given room's messages may
            // be edited; otherwise code 6.
            if (msg == null || u == null || r == null ||
                    !u.messages.contains(msg) || !r.messages.contains(msg)) {
                return sendJSON(e.client, json(6, "You are not allowed to edit this message"))
            }

            val content = body.getString("message")
            // Only the content changes, and the update payload carries the edited message alone.
            msg.content = content

            em.withTransaction {
                this.persist(msg)
            }

            val update = RoomUpdate(body.getInt("rid"))
            update.messages.add(msg)

            broadcast(buildTextMessage(generateJSON(room = update).toString()))
        } else {
            sendJSON(e.client, json(4, "Unsupported operation"))
        }
    }

    /*
        Envoi d'un nouveau salon au client de l'utilisateur concerné
     */
    fun dispatchNewChannel(chan: Channel, user: User) {
        synchronized(boundClients) {
            // find returns the first bound client with this userId. If the user has no bound
            // client, nothing is sent. Only that one client receives the payload.
            val client = boundClients.find {
                it.data["userId"] as Int == user.id
            } ?: return

            // Ajout du salon chez le client concerné
            sendJSON(client, generateJSON(addChannel = listOf(chan)))
        }
    }

    /*
        Suppression d'un salon
     */
    fun dispatchDeleteChannel(chan: Channel, user: User) {
        synchronized(boundClients) {
            // Same lookup as dispatchNewChannel, sending a removeChannel payload to that user's
            // client only.
            val client = boundClients.find {
                it.data["userId"] as Int == user.id
            } ?: return

            sendJSON(client, generateJSON(removeChannel = listOf(chan)))
        }
    }

    /*
        Mise à jour d'un salon (peut entrainer une mise à jour chez les autres clients)
     */
    fun dispatchUpdateChannel(chan: Channel) {
        // Broadcast la mise à jour du channel
        broadcast(buildTextMessage(generateJSON(updateChannel = listOf(chan)).toString()))
    }

    /*
        Mise à jour des informations d'un salon, notamment suite à un ajout / ou de suppression de client dans un salon
     */
    fun dispatchUpdateRoom(rid: Int) {
        // Sends an empty RoomUpdate for rid so clients learn that the room changed.
        broadcast(buildTextMessage(generateJSON(room = RoomUpdate(rid)).toString()))
    }

    /*
        Ajout d'un utilisateur dans le channel
     */
    fun dispatchNewUser(user: User) {
        // Wraps the single user in the addUser list; every other key stays empty.
        broadcast(buildTextMessage(generateJSON(addUser = listOf(user)).toString()))
    }

    /*
        Suppression d'un utilisateur du channel
     */
    fun dispatchRemoveUser(user: User) {
        // Same shape as dispatchNewUser, with the user in removeUser.
        broadcast(buildTextMessage(generateJSON(removeUser = listOf(user)).toString()))
    }

    /*
        Mise à jour de l'utilisateur
     */
    fun dispatchUpdateUser(user: User) {
        // Same shape, with the user in updateUser.
        broadcast(buildTextMessage(generateJSON(updateUser = listOf(user)).toString()))
    }

    /**
     * Every payload has all eight keys, with unused lists empty and room defaulting to
     * RoomUpdate(-1). dispatchNewUser(u) therefore sends addUser [u], five empty lists, channel
     * idChan and room -1.
     */
    private fun generateJSON(
            addUser: List<User> = emptyList(),
            removeUser: List<User> = emptyList(),
            updateUser: List<User> = emptyList(),
            addChannel: List<Channel> = emptyList(),
            removeChannel: List<Channel> = emptyList(),
            updateChannel: List<Channel> = emptyList(),
            room: RoomUpdate = RoomUpdate(-1)): JSONObject {
        return json {
            put("channel", idChan)
            put("addChannel", addChannel)
            put("removeChannel", removeChannel)
            put("updateChannel", updateChannel)
            put("addUser", addUser)
            put("removeUser", removeUser)
            put("updateUser", updateUser)
            put("room", room)
        }
    }

    /*
        Fermeture du channel
     */
    fun closeChannel() {
        // Sends a close frame with the given reason through broadcast.
        broadcast(buildCloseToken("Channel deleted"))
    }

}
