/*
 * Wraps Win32 calls through JNA for the overlay. getHWnd turns a ComposeWindow into a native
 * handle. makeWindowClickThrough adds the layered and transparent extended styles so mouse input
 * passes to the windows beneath. getWindowRect reads a window's bounds in screen coordinates.
 */
package ovh.devcraft.smo

import androidx.compose.ui.awt.ComposeWindow
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser

object WindowsWM {
    fun makeWindowClickThrough(hwnd: WinDef.HWND?) {
        if (hwnd != null) {
            // Reads the current extended style first, so OR-ing in the new flags keeps the
            // existing ones; a null handle does nothing.
            val exStyle = User32.INSTANCE.GetWindowLong(
                hwnd,
                WinUser.GWL_EXSTYLE
            )
            User32.INSTANCE.SetWindowLong(
                hwnd, WinUser.GWL_EXSTYLE,
                exStyle or WinUser.WS_EX_LAYERED or WinUser.WS_EX_TRANSPARENT
            )
            // Layered-window attributes take effect only once WS_EX_LAYERED is set, so this call
            // must follow SetWindowLong.
            User32.INSTANCE.SetLayeredWindowAttributes(hwnd, 1, 0, 1)
        }
    }


    fun getHWnd(window: ComposeWindow): WinDef.HWND? {
        return try {
            // Use JNA to find the native window handle
            val hwndValue = Native.getComponentID(window)
            // Any failure is printed and returns null, which makeWindowClickThrough ignores.
            WinDef.HWND(Pointer.createConstant(hwndValue))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun getWindowRect(hwnd: WinDef.HWND): Rect? {
        val rect = WinDef.RECT()
        // Gives null when GetWindowRect reports failure; otherwise it copies the four edges.
        val success = User32.INSTANCE.GetWindowRect(hwnd, rect)
        return if (success) {
            Rect(
                rect.left,
                rect.top,
                rect.right,
                rect.bottom
            )
        } else {
            null
        }
    }
}
