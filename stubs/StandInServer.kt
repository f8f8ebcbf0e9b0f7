// Stand-in for the CoopCursors server, which is not part of this repository: a small working
// replacement written from the client's side of the protocol (WSMessage), for runs and tests on
// this machine. WebSocket on 127.0.0.1:8080, path /ws.
package ovh.devcraft.smo.stubs

import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.receiveDeserialized
import io.ktor.server.websocket.sendSerialized
import io.ktor.server.websocket.webSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import ovh.devcraft.smo.CursorMessage
import ovh.devcraft.smo.Peer
import ovh.devcraft.smo.PeersChangedMessage
import ovh.devcraft.smo.UpdatePeerMessage
import ovh.devcraft.smo.WSMessage

fun main() {
    standInServer().start(wait = true)
}

private class Connection(val session: DefaultWebSocketServerSession) {
    @Volatile
    var peer: Peer? = null
}

fun standInServer(port: Int = 8080) = embeddedServer(CIO, port = port, host = "127.0.0.1") {
    install(WebSockets) {
        contentConverter = KotlinxWebsocketSerializationConverter(Json)
    }
    val connections = CopyOnWriteArrayList<Connection>()

    // Each connection hears of the peers of all the others.
    suspend fun sendPeers() {
        for (connection in connections) {
            val others = connections.filter { it !== connection }.mapNotNull { it.peer }
            runCatching {
                connection.session.sendSerialized(PeersChangedMessage(others, connection.peer?.uuid) as WSMessage)
            }
        }
    }

    routing {
        webSocket("/ws") {
            val me = Connection(this)
            connections += me
            try {
                while (true) {
                    when (val message = receiveDeserialized<WSMessage>()) {
                        is UpdatePeerMessage -> {
                            me.peer = message.peer
                            sendPeers()
                        }
                        is CursorMessage -> connections.filter { it !== me }.forEach {
                            runCatching { it.session.sendSerialized(message as WSMessage) }
                        }
                        else -> {}
                    }
                }
            } catch (e: Exception) {
                println("Connection of ${me.peer} ended: $e")
            } finally {
                connections -= me
                sendPeers()
            }
        }
    }
}
