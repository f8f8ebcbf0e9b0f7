package ovh.devcraft.smo

import com.github.kwhat.jnativehook.GlobalScreen
import com.github.kwhat.jnativehook.NativeHookException
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Global keyboard events through JNativeHook, and the shortcut matching on them.
 */
object KeyboardHook {
    /**
     * Key names of the keys held now, as NativeKeyEvent.getKeyText gives them.
     */
    private val heldKeys = mutableSetOf<String>()

    /**
     * Every global key press (true) and release (false); the hook is registered on first use.
     */
    fun nativeKeyEventFlow(): Flow<Pair<NativeKeyEvent, Boolean>> = callbackFlow {
        // Registration comes before the listener is added; a hook already registered is not
        // registered again.
        registerNativeHook()
        val listener = object : NativeKeyListener {
            override fun nativeKeyPressed(nativeEvent: NativeKeyEvent) {
                // trySend drops the event when the buffer is full instead of blocking the native
                // hook thread.
                trySend(nativeEvent to true)
            }

            override fun nativeKeyReleased(nativeEvent: NativeKeyEvent) {
                trySend(nativeEvent to false)
            }
        }
        GlobalScreen.addNativeKeyListener(listener)
        // Only the listener goes when collection stops; the native hook stays registered until
        // unregisterNativeHook.
        awaitClose { GlobalScreen.removeNativeKeyListener(listener) }
    }

    /**
     * Synchronized so two flows started at once cannot both register the hook.
     */
    @Synchronized
    private fun registerNativeHook() {
        if (!GlobalScreen.isNativeHookRegistered()) {
            // Limits JNativeHook's own logging to warnings and above.
            Logger.getLogger(GlobalScreen::class.java.getPackage().name).level = Level.WARNING
            GlobalScreen.registerNativeHook()
        }
    }

    /**
     * Keeps track of the keys held; on the press that makes them equal to a shortcut's combo,
     * returns that shortcut, else null. A key held down and repeating matches once.
     */
    fun matchEventToShortcuts(keyEvent: NativeKeyEvent, isPressed: Boolean, shortcuts: List<Shortcut>): Shortcut? {
        val key = NativeKeyEvent.getKeyText(keyEvent.keyCode)
        if (!isPressed) {
            heldKeys.remove(key)
            return null
        }
        // add is false for a key already held, which is how auto-repeat presses are ignored.
        if (!heldKeys.add(key)) return null
        // Set equality: only exactly the combo's keys, held in any order, match; one extra held
        // key stops the match.
        return shortcuts.firstOrNull { it.keyCombo.split("+").toSet() == heldKeys }
    }

    fun unregisterNativeHook() {
        try {
            GlobalScreen.unregisterNativeHook()
        } catch (e: NativeHookException) {
            println("Native hook not unregistered: $e")
        }
    }
}
