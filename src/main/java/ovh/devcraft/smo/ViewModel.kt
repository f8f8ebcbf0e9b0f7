/*
 * Holds the app's shared state as flows and routes UI clicks, global keyboard shortcuts and update
 * checks to the websocket client, the overlay window and the config store. From init, native key
 * events are collected on the main dispatcher and matched against the configured shortcuts. A
 * match toggles overlayState or the cursor-sending flag. The click handlers read the state value
 * the caller has already set: ENABLING starts a feature, DISABLING stops it, and ENABLED and
 * DISABLED do nothing. Config edits go through ConfigManager and are saved on the scope; username
 * edits are saved only after a 500 ms pause.
 */
package ovh.devcraft.smo

import androidx.compose.ui.awt.ComposeWindow
import java.awt.MouseInfo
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
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import ovh.devcraft.smo.updater.DownloadProgress
import ovh.devcraft.smo.updater.SelfUpdater

object ViewModel {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope's other jobs, and
     * the Default dispatcher runs them off the UI thread.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Starts on Screen.Update so that checkForUpdate decides when the main screen appears.
     */
    val currentScreen: MutableStateFlow<Screen> = MutableStateFlow<Screen>(Screen.Update)
    val progress: MutableStateFlow<DownloadProgress> = MutableStateFlow(DownloadProgress())

    /**
     * A replay of 1 lets a collector that subscribes after an emit still receive the latest update
     * message.
     */
    val update: MutableSharedFlow<String> = MutableSharedFlow(1)

    val clientConnectionState = MutableStateFlow(FeatureState.DISABLED)
    val overlayState = MutableStateFlow(FeatureState.DISABLED)
    val overlayWindow: MutableStateFlow<ComposeWindow?> = MutableStateFlow(null)
    val ipAddress: MutableStateFlow<String> = MutableStateFlow("127.0.0.1")
    /**
     * Holds the pending debounced save so that a newer username edit can cancel it.
     */
    var coroutineDelayedSaveConfig: Job? = null
    const val DELAY_STOP_DISPLAY_CURSOR_MS = 300L

    /**
     * The session coroutine launched by connectClicked, cancelled on disconnect.
     */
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
                // The job runs the session until it ends; a connect that fails comes back to
                // DISABLED too.
                jobManagingWebsocketClient = scope.launch {
                    println("Launching WS session")
                    try {
                        WSClientController.connectAndManageClient(ipAddress.value, cursorPositionFlow, clientConnectionState)
                    } catch (e: Exception) {
                        println("WS session ended: $e")
                    } finally {
                        clientConnectionState.value = FeatureState.DISABLED
                    }
                }
                // A connection made while the overlay is already shown starts sending the local
                // cursor at once, because toggleOverlayClicked sets that flag only when the
                // overlay itself is toggled.
                if (overlayState.value == FeatureState.ENABLED) {
                    WSClientController.sendCursorPosition.value = true
                }
            }

            FeatureState.ENABLED -> {
            }

            FeatureState.DISABLING -> {
                // The session job is cancelled, which ends the session, before disconnecting.
                jobManagingWebsocketClient?.cancel("Disconnecting")
                WSClientController.disconnect()
            }

            FeatureState.DISABLED -> {
            }
        }
    }

    /**
     * Each call cancels the previous pending save, so typing "abc" quickly saves only "abc", 500
     * ms after the last keystroke.
     */
    fun delayedSaveUsername(newValue: String) {
        coroutineDelayedSaveConfig?.cancel("New username to save before end of delay")
        coroutineDelayedSaveConfig = scope.launch {
            delay(500)
            ConfigManager.update { copy(username = newValue) }
            ConfigManager.saveConfig(ConfigManager.config())
        }
    }

    /**
     * Each new peer list replaces the previous combine through flatMapLatest. Combine emits once
     * every peer's cursorFlow has produced a value, pairing each peer with its latest cursor. The
     * empty case needs flowOf, because combine over no flows emits nothing.
     */
    fun getRemoteCursorsFromPeersFlow(): Flow<List<Pair<Peer, CursorPosition>>> = WSClientController.receivedPeers
        .flatMapLatest { peers ->
            if (peers.isEmpty()) flowOf(emptyList())
            else combine(peers.map { context -> context.cursorFlow.map { context.peer to it } }) { it.toList() }
        }

    /**
     * The local pointer's screen position, polled, emitted when it changes.
     */
    val cursorPositionFlow: Flow<CursorPosition> = flow {
        // Polls every CURSOR_POLL_MS (20 ms, about 50 times a second) and skips a tick when
        // getPointerInfo returns null. distinctUntilChanged then drops ticks where the pointer has
        // not moved, and flowOn runs the polling on IO.
        while (true) {
            MouseInfo.getPointerInfo()?.location?.let { emit(CursorPosition(it.x, it.y)) }
            delay(CURSOR_POLL_MS)
        }
    }
        .distinctUntilChanged()
        .onEach { if (PRINT_CURSOR_POS) println("Cursor position $it") }
        .flowOn(Dispatchers.IO)

    /**
     * Emits each value, then emits timeoutValue if no newer value arrives within timeoutMillis;
     * transformLatest cancels the pending delay when a newer value arrives. With 300 ms and a
     * single value at 0, this gives the value at 0 and timeoutValue at 300.
     */
    fun <T> Flow<T>.emitWithTimeout(timeoutMillis: Long, timeoutValue: T): Flow<T> =
        transformLatest { value ->
            emit(value)
            delay(timeoutMillis)
            emit(timeoutValue)
        }

    /**
     * Builds the overlay once and leaves it hidden; a later call returns early while overlayWindow
     * is set.
     */
    fun createOverlayWindow() {
        if (overlayWindow.value != null) {
            return
        }
        overlayWindow.value = ComposeWindow().apply {
            addWindowListener(
                object : WindowAdapter() {
                    override fun windowOpened(e: WindowEvent?) {
                        // Runs on open because the native handle is taken from the window once it
                        // is displayed.
                        WindowsWM.makeWindowClickThrough(WindowsWM.getHWnd(this@apply))
                    }
                })
            addComponentListener(
                object : ComponentAdapter() {
                    // Showing or hiding the window is what moves overlayState to ENABLED or
                    // DISABLED, so the toggle handler only changes visibility.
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
            // The window has a fixed 1920x1080 size. It is undecorated, transparent and always on
            // top so it draws over other windows, and it stays hidden until toggled.
            size = Dimension(1920, 1080)
            title = "Overlay window"
            isUndecorated = true
            isAlwaysOnTop = true
            isTransparent = true
            isVisible = false
        }
    }

    /**
     * Only the transitional states act here; the component listener then settles overlayState.
     * Showing the overlay turns cursor sending on, and hiding it turns sending off.
     */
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
    const val CURSOR_POLL_MS = 20L

    fun handleShortcutChange(
        name: String,
        newKeyCombo: String,
    ) {
        // Only the shortcut with this name gets the new combo; the others are copied unchanged,
        // and the updated config is saved asynchronously.
        val config = ConfigManager.update {
            copy(shortcuts = shortcuts.map { if (it.name == name) it.copy(keyCombo = newKeyCombo) else it })
        }
        scope.launch {
            println("New key combo: $newKeyCombo")
            ConfigManager.saveConfig(config)
        }
    }

    fun userColorChanged(userColor: Int) {
        scope.launch {
            // Both the update and the save run on the scope, so this function returns before the
            // config changes.
            val config =ConfigManager.update { copy(color = userColor) }
            println(config)
            ConfigManager.saveConfig(config)
        }
    }

    internal suspend fun processKeyEvent(keyEvent: NativeKeyEvent, isPressed: Boolean) {
        // Shortcuts are read fresh on each event, so a changed combo applies to the next key
        // press; events that match no shortcut are ignored.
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
        // Each action runs in its own coroutine, so the five-second short toggle does not hold up
        // key handling; unknown names do nothing.
        when (shortcut.name) {
            "ToggleOwnCursorTx" -> scope.launch { toggleOwnCursorTxBlock() }
            "ToggleOverlay" -> scope.launch { toggleOverlayBlock() }
            "ShortToggleOverlay" -> scope.launch { shortToggleOverlayBlock() }
            else -> {}
        }
    }

    fun toggleOverlayBlock() = overlayState.toggle()

    /**
     * Toggles the overlay for 5 s, then back.
     */
    private suspend fun shortToggleOverlayBlock() {
        overlayState.toggle()
        delay(5000)
        // Flips back whatever state the first toggle left, so a change made to overlayState during
        // the 5 s is flipped instead.
        overlayState.toggle()
    }

    private fun toggleOwnCursorTxBlock() {
        WSClientController.sendCursorPosition.value = !WSClientController.sendCursorPosition.value
    }

    /**
     * The URL of the newer package, once checkForUpdate found one.
     */
    var updateUrl = ""

    /**
     * Shows the newer version on the update screen, or goes on to the main screen.
     */
    suspend fun checkForUpdate() {
        // Any failure during the check falls back to the main screen, so the app stays usable.
        try {
            SelfUpdater.checkForUpdate().collect { (newer, version, url) ->
                println("Latest version $version, newer: $newer")
                // A newer version keeps the update screen and stores the URL for installUpdate;
                // otherwise the main screen is shown.
                if (newer) {
                    updateUrl = url
                    update.emit("Version $version is available")
                } else {
                    currentScreen.value = Screen.Main
                }
            }
        } catch (e: Exception) {
            println("Update check failed: $e")
            currentScreen.value = Screen.Main
        }
    }

    fun installUpdate() {
        scope.launch {
            try {
                // Each download progress step is published to progress for the UI; a failure is
                // reported through update rather than by changing the screen.
                SelfUpdater.downloadUpdateAndInstall(updateUrl).collect { progress.value = it }
            } catch (e: Exception) {
                update.emit("The update failed: ${e.message}")
            }
        }
    }

    fun onClose() {
        // Unregisters the global keyboard hook so that native key events stop arriving once the
        // app closes.
        KeyboardHook.unregisterNativeHook()
    }

    fun onCursorColorClicked() {
        TODO("Not yet implemented")
    }

}
