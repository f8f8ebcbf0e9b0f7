/*
 * Tests the update check and download against a local HttpServer on a free port (port 0).
 * /latest.json answers with the version held in latest, or 404 when latest is null. Any other path
 * serves the installer bytes. The coopcursors.updateUrl property points the app at this server.
 * check resets the screen to Update, runs the check to completion and returns the screen that
 * follows.
 */
package ovh.devcraft.smo

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ovh.devcraft.smo.updater.PackageGrabber

class UpdateTest {
    companion object {
        var latest: String? = "0.0.2"
        /**
         * 25 bytes repeated 2000 times gives 50,000 bytes, more than one read buffer, so the
         * download emits several progress values.
         */
        val installer = "#!/bin/sh\necho installed\n".repeat(2000).toByteArray()

        // The update site, as the stand-in serves it; no latest means no answer (404).
        private val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = when (exchange.requestURI.path) {
                    "/latest.json" -> latest?.let { """{"version": "$it"}""".toByteArray() }
                    else -> installer
                }
                // A length of -1 sends no body for the 404. For 200 the exact size is sent, which
                // becomes totalBytes on the client.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                exchange.responseBody.use { out -> body?.let { out.write(it) } }
            }
            start()
        }

        init {
            // Set when the companion is initialized, before any test method runs.
            System.setProperty("coopcursors.updateUrl", "http://127.0.0.1:${site.address.port}/")
        }
    }

    private fun check(version: String?): Screen {
        latest = version
        ViewModel.currentScreen.value = Screen.Update
        runBlocking { ViewModel.checkForUpdate() }
        return ViewModel.currentScreen.value
    }

    @Test
    fun `a newer version is offered, the same one, or no answer, goes on to the main screen`() {
        // The check must stay on the update screen with 0.0.2 offered; replayCache.last() is the
        // latest status text.
        assertEquals(Screen.Update, check("0.0.2"))
        assertEquals("Version 0.0.2 is available", ViewModel.update.replayCache.last())
        assertTrue(ViewModel.updateUrl.endsWith("/linux/doesnt-exist.AppImage"))
        // A version that is not newer, or a 404 answer, must move on to the main screen.
        assertEquals(Screen.Main, check("0.0.1"))
        assertEquals(Screen.Main, check(null))
    }

    @Test
    fun `versions compare part by part as numbers`() {
        // Parts compare as numbers, so 10 beats 9 although "10" sorts before "9" as text.
        assertTrue(PackageGrabber.isNewer("0.0.10", "0.0.9"))
        assertTrue(PackageGrabber.isNewer("0.1", "0.0.9"))
        assertFalse(PackageGrabber.isNewer("1.0.0", "1.0"))
        assertFalse(PackageGrabber.isNewer("0.0.9", "0.0.10"))
    }

    @Test
    fun `the download is saved under its decoded name, made executable, then run`() = runBlocking {
        val folder = Files.createTempDirectory("update").toFile()
        var ran = false
        // The identity urlForVersion is unused by the download. targetPathFor places the file in a
        // temporary folder, and %20 in the URL must be decoded to a space.
        val progress = PackageGrabber { it }.downloadUpdateAndRun(
            "http://127.0.0.1:${site.address.port}/linux/Setup%20Tool.AppImage",
            { File(folder, it).path },
            { ran = true },
        ).toList()
        val file = File(folder, "Setup Tool.AppImage")
        // The last progress value must equal both the full body size and the length the server
        // reported.
        assertEquals(installer.size.toLong(), progress.last().bytesRead)
        assertEquals(installer.size.toLong(), progress.last().totalBytes)
        assertTrue(file.readBytes().contentEquals(installer) && file.canExecute() && ran)
    }
}
