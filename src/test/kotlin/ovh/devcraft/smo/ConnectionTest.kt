package ovh.devcraft.smo

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.receiveDeserialized
import io.ktor.client.plugins.websocket.sendSerialized
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import ovh.devcraft.smo.ViewModel.emitWithTimeout
import ovh.devcraft.smo.stubs.standInServer

class ConnectionTest {
    companion object {
        private val server = standInServer()

        @BeforeAll
        @JvmStatic
        fun start() {
            server.start()
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            server.stop()
        }
    }

    private val bob = Peer("bob", 0xFF00FF00.toInt(), "bob-uuid")

    /** Clicks the connect button's way and waits for the transition to end. */
    private suspend fun click(): FeatureState {
        ViewModel.clientConnectionState.toggle()
        ViewModel.connectClicked()
        // toggle has just set ENABLING or DISABLING, so the first settled value seen is the
        // outcome of this click.
        return ViewModel.clientConnectionState.first { it == FeatureState.ENABLED || it == FeatureState.DISABLED }
    }

    @Test
    fun `connected, the other users and their cursors show and ours is sent`() = runBlocking {
        withTimeout(20_000) {
            ViewModel.ipAddress.value = "127.0.0.1"
            assertEquals(FeatureState.ENABLED, click())
            HttpClient {
                install(WebSockets) { contentConverter = KotlinxWebsocketSerializationConverter(Json) }
            }.webSocket(host = "127.0.0.1", port = 8080, path = "/ws") {
                // Casting to WSMessage makes sendSerialized use the sealed class serializer, which
                // writes the type discriminator the client needs to decode it.
                sendSerialized(UpdatePeerMessage(bob) as WSMessage)
                // Waits until the client's peer list holds exactly bob, the only other connection.
                WSClientController.receivedPeers.first { peers -> peers.map { it.peer } == listOf(bob) }

                // The overlay's flow: bob's cursor while it moves, nothing 300 ms after.
                sendSerialized(CursorMessage(bob.uuid, 10, 20) as WSMessage)
                // dropWhile skips earlier values, such as an empty list, until bob shows at (10,
                // 20). take(2) then waits for the next value, which must be the empty list after
                // DELAY_STOP_DISPLAY_CURSOR_MS with no move.
                val shown = ViewModel.getRemoteCursorsFromPeersFlow()
                    .emitWithTimeout(ViewModel.DELAY_STOP_DISPLAY_CURSOR_MS, emptyList())
                    .dropWhile { it != listOf(bob to CursorPosition(10, 20)) }
                    .take(2).toList()
                assertEquals(listOf(listOf(bob to CursorPosition(10, 20)), emptyList()), shown)

                WSClientController.sendCursorPosition.value = true
                // Other message kinds, such as peer lists, can arrive first, so reading loops
                // until a CursorMessage comes.
                var received = receiveDeserialized<WSMessage>()
                while (received !is CursorMessage) received = receiveDeserialized<WSMessage>()
                // Our cursor must go out under the local peer's uuid.
                assertEquals(WSClientController.localPeer.uuid, received.uuid)
                WSClientController.sendCursorPosition.value = false
            }
            assertEquals(FeatureState.DISABLED, click())
            // After the disconnect, the received peer list must be empty.
            assertTrue(WSClientController.receivedPeers.value.isEmpty())
        }
    }

    @Test
    fun `a connect to where no server listens comes back to DISABLED, and a new connect works`() = runBlocking {
        withTimeout(20_000) {
            // The test relies on nothing listening at 127.0.0.2. The failed connect must settle on
            // DISABLED, and a later connect to the right address must still succeed.
            ViewModel.ipAddress.value = "127.0.0.2"
            assertEquals(FeatureState.DISABLED, click())
            ViewModel.ipAddress.value = "127.0.0.1"
            assertEquals(FeatureState.ENABLED, click())
            assertEquals(FeatureState.DISABLED, click())
        }
    }
}
