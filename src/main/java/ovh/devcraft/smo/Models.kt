package ovh.devcraft.smo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.Serializable

/**
 * Two stable states and the two transitions between them.
 */
enum class FeatureState { ENABLED, ENABLING, DISABLING, DISABLED }

enum class Screen { Update, Main }

/**
 * Starts the transition a button or a shortcut asks for: DISABLED to ENABLING, ENABLED to
 * DISABLING. A transition already under way is left alone.
 */
fun MutableStateFlow<FeatureState>.toggle() {
    value = when (value) {
        FeatureState.DISABLED -> FeatureState.ENABLING
        FeatureState.ENABLED -> FeatureState.DISABLING
        else -> value
    }
}

/**
 * A user as the server knows it; color is a packed ARGB Int, as in Config.
 */
@Serializable
data class Peer(val name: String, val color: Int, val uuid: String)

/**
 * Pairs a peer with a flow holding its latest cursor position.
 */
data class PeerContext(val peer: Peer, val cursorFlow: MutableStateFlow<CursorPosition>)

/**
 * A pointer position in screen coordinates.
 */
@Serializable
data class CursorPosition(val x: Int, val y: Int) {
    /**
     * Tags the position with the sender's uuid for sending.
     */
    fun toCursorMessage(uuid: String) = CursorMessage(uuid, x, y)
}

/**
 * Sealed so the serializer encodes and decodes every subtype polymorphically, by its class name.
 */
@Serializable
sealed class WSMessage

@Serializable
data class CursorMessage(val uuid: String, val x: Int, val y: Int) : WSMessage()

/**
 * The peers of the other connections; uuidSink is the uuid of the connection it is sent to.
 */
@Serializable
data class PeersChangedMessage(val peers: List<Peer>, val uuidSink: String? = null) : WSMessage()

@Serializable
data class UpdatePeerMessage(val peer: Peer) : WSMessage()

/**
 * An object, as the message carries no data.
 */
@Serializable
data object ClickMessage : WSMessage()

@Serializable
data object KeyPressedMessage : WSMessage()

data class Rect(val left: Int, val top: Int, val right: Int, val bottom: Int)
