/*
 * Integration tests that seed an in-memory H2 database, start the real server through main, and
 * drive it with WebSocket clients. They check reply codes, broadcasts and stored rows. Shared
 * entities live in the companion object and are persisted once before all tests. Peers a test
 * opens are closed after it. Peer puts every incoming text, and its own closure as a {"closed":
 * reason} object, into a queue that next reads, discarding items until one matches.
 */
package talnevo

import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import talnevo.Collections.ChannelListenerCollection
import talnevo.JPA.entities.*
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.WS.ChannelListener
import talnevo.Utils.withTransaction

class ServerTest {

    // Un client WebSocket qui garde ce qu'il reçoit
    inner class Peer(path: String) : WebSocketClient(URI("ws://localhost:$port$path")) {
        val inbox = LinkedBlockingQueue<String>()
        override fun onOpen(h: ServerHandshake) {}
        override fun onMessage(m: String) { inbox.add(m) }
        /**
         * The closure becomes JSON so next can wait for it like any other message.
         */
        override fun onClose(code: Int, reason: String, remote: Boolean) { inbox.add("""{"closed":"$reason"}""") }
        override fun onError(ex: Exception) {}

        /**
         * Waits up to 5 s per item and fails the test when nothing arrives. Items that don't match
         * are consumed and lost.
         */
        fun next(match: (JSONObject) -> Boolean): JSONObject {
            while (true) {
                val m = JSONObject(inbox.poll(5, TimeUnit.SECONDS) ?: fail("nothing received"))
                if (match(m)) return m
            }
        }

        /**
         * Returns the code of the next message that carries one, skipping broadcasts in between.
         */
        fun ask(body: String): Int { send(body); return next { it.has("code") }.getInt("code") }

        // Id du premier élément de la liste key du prochain envoi qui en a une
        fun idIn(key: String) = next { it.optJSONArray(key)?.length() == 1 }.getJSONArray(key).getJSONObject(0).getInt("id")
    }

    private val peers = mutableListOf<Peer>()

    /**
     * Fails unless the handshake completes. The peer is remembered so it is closed after the test.
     */
    private fun peer(path: String) = Peer(path).also { assertTrue(it.connectBlocking()); peers.add(it) }

    /**
     * Code 0 is the reply to a successful login.
     */
    private fun login(cid: Int, u: User) = peer("/channel/$cid").also { assertEquals(0, it.ask("""{"token":"${u.token}"}""")) }

    private fun interop(action: String, cid: Int) =
        peer("/interop").send("""{"controller":"Channel","action":"$action","data":{"cid":$cid}}""")

    /**
     * Uses a fresh EntityManager so the result reflects committed rows, not a cached entity.
     */
    private fun roomsOf(u: User) = EntityManagerFactory.create().find(User::class.java, u.id).room.map { it.id }

    /**
     * Reads room.rid from a broadcast. The tests wait on -1 and -2 as well as on real room ids.
     */
    private fun JSONObject.rid() = getJSONObject("room").getInt("rid")

    @AfterEach
    fun closePeers() {
        peers.forEach { it.closeBlocking() }
        // The short wait lets the server handle the closures before the next test starts.
        Thread.sleep(200)
    }

    @Test
    fun loginAnswersEachCase() {
        val c = peer("/channel/${a.id}")
        // Expected codes: 1 with no token, 2 for an unknown token, 3 for carol, who is in no
        // channel, 0 for alice, then 4 for {"foo":1} once logged in.
        assertEquals(1, c.ask("{}"))
        assertEquals(2, c.ask("""{"token":"nope"}"""))
        assertEquals(3, c.ask("""{"token":"carol"}"""))
        assertEquals(0, c.ask("""{"token":"alice"}"""))
        assertEquals(4, c.ask("""{"foo":1}"""))
    }

    @Test
    fun switchRoomLeavesTheOtherRooms() {
        val al = login(a.id, alice)
        val bo = login(a.id, bob)
        al.send("""{"rid":${r1.id}}""")
        // Bob waits for the rid -2 broadcast after each switch, so the switch is done before the
        // rooms are read.
        bo.next { it.rid() == -2 }
        al.send("""{"rid":${r2.id}}""")
        bo.next { it.rid() == -2 }
        // Only r2 remains, so joining r2 left r1.
        assertEquals(listOf(r2.id), roomsOf(alice))
        // rd belongs to channel d, so alice asking for it on channel a gets code 5.
        assertEquals(5, al.ask("""{"rid":${rd.id}}"""))
    }

    @Test
    fun postIsSavedAndBroadcast() {
        val al = login(a.id, alice)
        val bo = login(a.id, bob)
        // A null mid asks for a new message.
        al.send("""{"rid":${r1.id},"message":"salut","mid":null}""")
        // The id comes from the broadcast, and the stored row must hold the same text.
        val msg = bo.next { it.rid() == r1.id }.getJSONObject("room").getJSONArray("messages").getJSONObject(0)
        assertEquals("salut", EntityManagerFactory.create().find(Message::class.java, msg.getInt("id")).content)
    }

    @Test
    fun editOnlyOwnMessage() {
        val m = Message("avant", r1, alice)
        // Persisted before login so m.id is set. Alice is its author.
        withTransaction(EntityManagerFactory.create()) { it.persist(m) }
        val al = login(a.id, alice)
        val bo = login(a.id, bob)
        // Bob trying to edit alice's message gets code 6.
        assertEquals(6, bo.ask("""{"rid":${r1.id},"message":"pirate","mid":${m.id}}"""))
        al.send("""{"rid":${r1.id},"message":"après","mid":${m.id}}""")
        // Waiting for the room broadcast ensures the edit is stored before the row is read.
        bo.next { it.rid() == r1.id }
        assertEquals("après", EntityManagerFactory.create().find(Message::class.java, m.id).content)
    }

    @Test
    fun closingLeavesTheRooms() {
        withTransaction(EntityManagerFactory.create()) {
            // Alice starts out linked to r1 in the database, before she connects.
            it.find(Room::class.java, r1.id).connectedusers.add(it.find(User::class.java, alice.id))
        }
        val al = login(a.id, alice)
        val bo = login(a.id, bob)
        // A client that connects without logging in and then leaves must not stay in
        // notLoggedClients either.
        peer("/channel/${a.id}").closeBlocking()
        al.closeBlocking()
        // -1 is the rid of the broadcast that follows alice's closure.
        bo.next { it.rid() == -1 }
        assertEquals(emptyList<Int>(), roomsOf(alice))
        // Aucun client connecté ou parti ne reste dans les clients non authentifiés
        val notLogged = ChannelListener::class.java.getDeclaredField("notLoggedClients").apply { isAccessible = true }
        assertEquals(emptyList<Any>(), notLogged.get(ChannelListenerCollection.listeners[a.id]))
    }

    @Test
    fun interopCreateServesTheChannel() {
        // Created after startup, so no listener serves this channel until the Create action.
        val c = Channel().apply { users.add(alice) }
        withTransaction(EntityManagerFactory.create()) { it.persist(c) }
        val al = login(a.id, alice)
        // Alice, a member of c, should get an addChannel list holding c on her channel a
        // connection.
        interop("Create", c.id)
        assertEquals(c.id, al.idIn("addChannel"))
        // login asserts code 0, which shows the new channel now accepts connections.
        login(c.id, alice)
    }

    @Test
    fun interopUpdateReachesTheChannel() {
        val al = login(a.id, alice)
        interop("Update", a.id)
        assertEquals(a.id, al.idIn("updateChannel"))
    }

    @Test
    fun interopDeleteClosesAndRemoves() {
        val al = login(a.id, alice)
        val bo = login(d.id, bob)
        interop("Delete", d.id)
        assertEquals(d.id, al.idIn("removeChannel"))
        // Bob's connection on d must be closed with the reason "Channel deleted".
        bo.next { it.optString("closed") == "Channel deleted" }
        // Polls up to 50 times, 100 ms apart, for the channel row to disappear.
        for (i in 1..50) {
            if (EntityManagerFactory.create().find(Channel::class.java, d.id) == null) return
            Thread.sleep(100)
        }
        fail<Unit>("channel still in the database")
    }

    @Test
    fun dispatchesReachBoundClients() {
        val al = login(a.id, alice)
        val listener = ChannelListenerCollection.listeners[a.id]!!
        val b = EntityManagerFactory.create().find(User::class.java, bob.id)
        // The dispatch methods are called directly on the registered listener, and each must reach
        // alice.
        listener.dispatchUpdateRoom(r2.id)
        al.next { it.rid() == r2.id }
        listener.dispatchNewUser(b)
        listener.dispatchRemoveUser(b)
        listener.dispatchUpdateUser(b)
        // idIn consumes messages in order, so the keys are awaited in dispatch order.
        for (key in listOf("addUser", "removeUser", "updateUser")) assertEquals(bob.id, al.idIn(key))
    }

    companion object {
        /**
         * A free port is found by binding port 0 and releasing it.
         */
        val port = ServerSocket(0).use { it.localPort }
        val alice = User().apply { token = "alice" }
        val bob = User().apply { token = "bob" }
        /**
         * r1 and r2 belong to a, and rd belongs to d. Both channels have alice and bob as members.
         */
        val a = Channel().apply { users.addAll(listOf(alice, bob)) }
        val d = Channel().apply { users.addAll(listOf(alice, bob)) }
        val r1 = Room().apply { channel = a }
        val r2 = Room().apply { channel = a }
        val rd = Room().apply { channel = d }

        @JvmStatic
        @BeforeAll
        fun start() {
            // Set before the first factory use, so the lazy factory reads this URL from the system
            // properties.
            System.setProperty("jakarta.persistence.jdbc.url", "jdbc:h2:mem:talnevo;DB_CLOSE_DELAY=-1")
            withTransaction(EntityManagerFactory.create()) { em ->
                listOf(alice, bob, User().apply { token = "carol" }, a, d, r1, r2, rd).forEach { em.persist(it) }
                // Channel à supprimer : un message, un utilisateur connecté dont c'est le salon actif
                em.persist(Message("message", rd, bob))
                // These changes come after persist and are flushed at commit. They make bob
                // connected to rd and set rd as his active room.
                rd.connectedusers.add(bob)
                bob.activeroom = rd
            }
            // Runs the real entry point. The sleep gives the server time to start listening.
            main(arrayOf("$port"))
            Thread.sleep(1000)
        }
    }
}
