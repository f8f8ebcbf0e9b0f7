package ovh.devcraft.smo

import androidx.compose.runtime.mutableStateOf

import io.ktor.client.HttpClient
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.receiveDeserialized
import io.ktor.client.plugins.websocket.sendSerialized
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.websocket.close

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

@OptIn(ExperimentalUuidApi::class)
object WSClientController {

    val client = mutableStateOf<HttpClient?>(null)

    val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        println("Exception handler: $exception")
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the others; the handler only prints
     * uncaught exceptions.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)

    /**
     * Send the cursor position to the server if enabled.
     * Is set to false when disconnecting from the WebSocket server.
     */
    val sendCursorPosition = MutableStateFlow<Boolean>(false)

    /**
     * Job that send the cursor position to the server.
     * Job that send the cursor position is cancelled when disconnecting
     * from the WebSocket server.
     * Job is created when connecting to the WebSocket server.
     */
    var sendCursorPositionJob: Job? = null

    /**
     * Job that send the update peer message to the server.
     * Job that send the update peer message is cancelled when disconnecting
     * from the WebSocket server.
     * Job is created when connecting to the WebSocket server.
     */
    var updatePeerJob: Job? = null

    /**
     * List of peers received from the server.
     * List is updated when a peer changed message is received.
     * List is reset when disconnecting from the WebSocket server.
     */
    val receivedPeers = MutableStateFlow<List<PeerContext>>(listOf())

    /**
     * Local peer.
     * Peer is created lazily on first access with a random uuid.
     */
    val localPeer by lazy {
        // The uuid is fixed for the object's lifetime; name and color are read at first access
        // only, and sendUpdatePeerMessage reads fresh config values.
        Peer(
            ConfigManager.config().username,
            ConfigManager.config().color,
            Uuid.random().toString()
        )
    }

    /**
     * Job that send the cursor position to the server.
     * Job is created when receiving true from the sendCursorPosition flow.
     * Job is cancelled when receiving false from the sendCursorPosition flow.
     */
    private var coroutineCursorPositionSender: Job? = null

    const val DEBUG = false

    /**
     * Create a new HttpClient and set it to the client mutableStateOf
     */
    fun createWSClient() {
        // Closes the previous client before replacing it, so an earlier connection does not stay
        // open.
        client.value?.close()
        // Cancels the job running the old session so it does not keep using a closed client.
        ViewModel.jobManagingWebsocketClient?.cancel("Re-creating client")
        client.value = HttpClient {
            install(WebSockets) {
                contentConverter = KotlinxWebsocketSerializationConverter(Json)
            }
            install(Logging) {
                level = LogLevel.INFO
            }
        }
    }

    /**
     * Connects the client to the specified server on port 8080.
     * Sends the cursor positions received from cursorPositionFlow to the server while enabled.
     * When the session ends, the session and the client are closed and the jobs are cancelled.
     */
    suspend fun connectAndManageClient(
        ip: String,
        cursorPositionFlow: Flow<CursorPosition>,
        isConnected: MutableStateFlow<FeatureState>
    ) {
        // HttpClient.webSocket launch a coroutine scope and keep it open
        // to manage the connection
        client.value?.webSocket(method = HttpMethod.Get, host = ip, port = 8080, path = "/ws") {
            isConnected.value = FeatureState.ENABLED
            println("Connected to WebSocket server")
            // Send cursor position to the server
            sendCursorPositionJob?.cancel()
            sendCursorPositionJob = scope.launch {
                sendCursorPosition.collect {
                    if (it) {
                        println("Send cursor position collected true")
                        // Cancels any earlier sender, so a repeated true never leaves two
                        // coroutines sending the same positions.
                        coroutineCursorPositionSender?.cancel()
                        // Launched in the shared scope, not the session, so this job outlives the
                        // session unless cancelled; the session's end and disconnect cancel it.
                        coroutineCursorPositionSender = scope.launch {
                            cursorPositionFlow.collect { cursorPosition ->
                                val message = cursorPosition.toCursorMessage(localPeer.uuid) as WSMessage
                                this@webSocket.sendSerialized(message)
                            }
                        }
                    } else {
                        println("Send cursor position collected false")
                        coroutineCursorPositionSender?.cancel()
                    }
                }
            }
            // Message used to send a peer to the server and keep it up to date
            // if the config change.
            updatePeerJob?.cancel()
            updatePeerJob = scope.launch {
                // Sends an update on each config emission, so username or color changes reach the
                // server while connected.
                ConfigManager.configFlow.collect {
                    sendUpdatePeerMessage(this@webSocket)
                }
            }
            try {
                // Announces the local peer once before receiving, so the server knows it even if
                // configFlow has not emitted.
                sendUpdatePeerMessage(this@webSocket)
                // Loops until the session coroutine stops; a close or error during receive throws
                // out of the loop into the finally block.
                while (this@webSocket.isActive) {
                    val message = receiveDeserialized<WSMessage>()
                    when (message) {
                        is CursorMessage -> {
                            // Logic to received position of cursor of remote peers : update peer cursor position
                            // in the receivedPeers list
                            receivedPeers.value.firstOrNull { it.peer.uuid == message.uuid }?.also { peerContext ->
                                // Only known peers are updated; a cursor message for an unknown
                                // uuid is ignored.
                                peerContext.cursorFlow.value = CursorPosition(message.x, message.y)
                            }
                        }
                        is PeersChangedMessage -> {
                            peersChangedReceived(message.peers, message.uuidSink)
                        }
                        is ClickMessage -> TODO()
                        is KeyPressedMessage -> TODO()
                        is UpdatePeerMessage -> TODO()
                    }
                }
            } finally {
                // Runs on normal end, receive failure or cancellation, so the jobs are stopped and
                // isConnected returns to DISABLED in every case.
                close()
                // The client is closed too, so createWSClient must run again before the next
                // connect.
                client.value?.close()
                println("Client closed")
                sendCursorPositionJob?.cancel()
                coroutineCursorPositionSender?.cancel()
                updatePeerJob?.cancel()
                isConnected.value = FeatureState.DISABLED
            }
        }
    }

    /**
     * Send a message to the server to update the peer.
     */
    private suspend fun sendUpdatePeerMessage(session: DefaultClientWebSocketSession) {
        // Builds a new Peer from current config but reuses the local uuid so the server sees the
        // same peer.
        val message = UpdatePeerMessage(
            Peer(ConfigManager.config().username, ConfigManager.config().color, localPeer.uuid)
        )
        session.sendSerialized(message as WSMessage)
    }

    /**
     * Received the peers from the server and update the list of peers.
     * The cursor flow of an already known peer is kept.
     */
    private fun peersChangedReceived(peers: List<Peer>, sinkUuid: String? = null) {
        println("Peers changed received $peers")
        println("Sink uuid: $sinkUuid")
        val updateReceivedPeers = peers.map { peer ->
            val alreadyContext = receivedPeers.value.firstOrNull { it.peer.uuid == peer.uuid }
            // Keeps the existing cursor flow for a known uuid so collectors of that flow keep
            // receiving updates; a new peer starts at (0, 0).
            val cursorPosition = alreadyContext?.cursorFlow ?: MutableStateFlow(CursorPosition(0, 0))
            PeerContext(
                peer = peer,
                cursorFlow = cursorPosition
            )
        }
        // The whole list is replaced, so peers missing from the message are dropped and the list
        // order follows the server.
        receivedPeers.value = updateReceivedPeers
    }

    fun disconnect() {
        sendCursorPosition.value = false
        client.value?.close()
        // Cleared so stale peers are not shown after disconnecting.
        receivedPeers.value = listOf()
        sendCursorPositionJob?.cancel()
        // Cancelled here too: the collector may be cancelled before it sees false.
        coroutineCursorPositionSender?.cancel()
        updatePeerJob?.cancel()
    }
}
