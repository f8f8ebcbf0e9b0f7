package ovh.devcraft.smo

import androidx.compose.ui.awt.ComposeWindow
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import java.awt.Dimension
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import ovh.devcraft.smo.updater.DownloadProgress

object ViewModel {
    /**
     * SupervisorJob keeps one failed child, such as a dropped websocket task, from cancelling the
     * other jobs launched on this shared scope.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val currentScreen: MutableStateFlow<Screen> = MutableStateFlow<Screen>(Screen.Update)
    val progress: MutableStateFlow<DownloadProgress> = MutableStateFlow(DownloadProgress())

    /**
     * Replay of 1 lets a collector that subscribes late still receive the most recent update
     * string.
     */
    val update: MutableSharedFlow<String> = MutableSharedFlow(1)

    val clientConnectionState = MutableStateFlow(FeatureState.DISABLED)
    val overlayState = MutableStateFlow(FeatureState.DISABLED)
    val overlayWindow: MutableStateFlow<ComposeWindow?> = MutableStateFlow(null)
    val ipAddress: MutableStateFlow<String> = MutableStateFlow("127.0.0.1")
    var coroutineDelayedSaveConfig: Job? = null
    const val DELAY_STOP_DISPLAY_CURSOR_MS = 300L

    var jobManagingWebsocketClient: Job? = null

    init {
        // Route every native key event to the shortcut matcher
        scope.launch(Dispatchers.Main) {
            KeyboardHook
                .nativeKeyEventFlow()
                .collect { (keyEvent, isPressed) -> processKeyEvent(keyEvent, isPressed) }
        }
    }

    suspend fun connectClicked() {
        when (clientConnectionState.value) {
            FeatureState.ENABLING -> {
                clientConnectionState.value = FeatureState.ENABLING
                WSClientController.createWSClient()
                // The session is created asynchronously, so this job polls about every half second
                // until one exists and only then runs it.
                jobManagingWebsocketClient = scope.launch {
                    while (WSClientController.clientWebSocketSession.value == null) {
                        delay(501)
                    }
                    val ws = WSClientController.clientWebSocketSession.value!!
                    println("Launching WS session")
                    WSClientController.launchWebsocketSession(ws)
                }
                // If the overlay is already showing when the connection starts, cursor sending is
                // switched on so peers receive positions at once.
                if (overlayState.value == FeatureState.ENABLED) {
                    WSClientController.sendCursorPosition.value = true
                }
            }

            FeatureState.ENABLED -> {
            }

            FeatureState.DISABLING -> {
                // The polling job is cancelled before disconnecting so it cannot start a session
                // on a connection that is being torn down.
                jobManagingWebsocketClient?.cancel("Disconnecting")
                WSClientController.disconnect()
            }

            FeatureState.DISABLED -> {
            }
        }
    }

    fun delayedSaveUsername(newValue: String) {
        // Debounce: each call cancels the pending save, so only a value left unchanged for 500 ms
        // is written to the config.
        coroutineDelayedSaveConfig?.cancel("New username to save before end of delay")
        coroutineDelayedSaveConfig = scope.launch {
            delay(500)
            ConfigManager.update { copy(username = newValue) }
            ConfigManager.saveConfig(ConfigManager.config())
        }
    }

    fun getRemoteCursorsFromPeersFlow(): Flow<List<Pair<Peer, CursorPosition>>> = WSClientController.receivedPeers
        .map { it.toList() }

    /**
     * Emits each value, then timeoutValue if nothing newer arrives within timeoutMillis. With 300
     * ms, a value followed by silence yields that value and then timeoutValue after 300 ms. A
     * newer value cancels the pending timeout.
     */
    fun <T> Flow<T>.emitWithTimeout(timeoutMillis: Long, timeoutValue: T): Flow<T> =
        transformLatest { value ->
            emit(value)
            delay(timeoutMillis)
            emit(timeoutValue)
        }

    fun createOverlayWindow() {
        // Only one overlay window is ever created; later calls reuse it by showing or hiding it.
        if (overlayWindow.value != null) {
            return
        }
        overlayWindow.value = ComposeWindow().apply {
            addWindowListener(
                object : WindowAdapter() {
                    override fun windowOpened(e: WindowEvent?) {
                        // The native handle is read on windowOpened because the window needs a
                        // native peer before getHWnd can return a handle.
                        WindowsWM.makeWindowClickThrough(WindowsWM.getHWnd(this@apply))
                    }
                })
            addComponentListener(
                object : ComponentAdapter() {
                    // Overlay state follows the window's real visibility, so hiding or showing it
                    // by any means updates overlayState.
                    override fun componentHidden(e: ComponentEvent?) {
                        overlayState.value = FeatureState.DISABLED
                    }

                    override fun componentShown(e: ComponentEvent?) {
                        overlayState.value = FeatureState.ENABLED
                    }
                })
            setContent {
                TransparentWindow()
            }
            size = Dimension(1920, 1080)
            title = "Overlay window"
            isUndecorated = true
            isAlwaysOnTop = true
            isTransparent = true
            // Created hidden; toggleOverlayClicked makes it visible.
            isVisible = false
        }
    }

    suspend fun toggleOverlayClicked() {
        when (overlayState.value) {
            FeatureState.ENABLING -> {
                createOverlayWindow()
                overlayWindow.value?.isVisible = true
                WSClientController.sendCursorPosition.value = true
            }

            FeatureState.ENABLED -> {
            }

            FeatureState.DISABLING -> {
                overlayWindow.value?.isVisible = false
                WSClientController.sendCursorPosition.value = false
            }

            FeatureState.DISABLED -> {
            }
        }
    }

    const val PRINT_CURSOR_POS = false

    fun handleShortcutChange(
        name: String,
        newKeyCombo: String,
    ) {
        val config = ConfigManager.config()
        scope.launch {
            println("New key combo: $newKeyCombo")
            ConfigManager.saveConfig(config)
        }
    }

    fun userColorChanged(userColor: Int) {
        scope.launch {
            val config =ConfigManager.update { copy(color = CursorColor(userColor)) }
            println(config)
            WSClientController.broadcastColor(config.color.hex)
        }
    }

    internal suspend fun processKeyEvent(keyEvent: NativeKeyEvent, isPressed: Boolean) {
        // Shortcuts are read fresh for every key event so edited combos take effect without
        // re-registering the hook.
        val knownShortcuts = ConfigManager.config().shortcuts
        KeyboardHook.matchEventToShortcuts(
            keyEvent, isPressed, knownShortcuts
        )
            ?.let {
                println("Shortcut identified $it")
                triggerShortcutAction(it)
            }
    }

    private fun triggerShortcutAction(shortcut: Shortcut) {
        // Names not listed here are ignored.
        when (shortcut.name) {
            "ToggleOwnCursorTx" -> scope.launch { toggleOwnCursorTxBlock() }
            "ToggleOverlay" -> scope.launch { toggleOverlayBlock() }
            "ShortToggleOverlay" -> scope.launch { shortToggleOverlayBlock() }
            else -> {}
        }
    }

    fun onClose() {
        KeyboardHook.unregisterNativeHook()
    }

    fun onCursorColorClicked() {
        TODO("Not yet implemented")
    }

}
