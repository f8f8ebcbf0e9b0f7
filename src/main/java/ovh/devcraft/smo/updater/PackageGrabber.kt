/*
 * Checks for a newer release and downloads it. checkForUpdate reads the "version" field of a JSON
 * document, compares it with isNewer and builds the package URL through the constructor's
 * function. downloadUpdateAndRun streams a URL into a file named after the URL's last segment,
 * emitting progress after each chunk, then marks the file executable and calls back. Both flows
 * run on Dispatchers.IO via flowOn, so they can be collected from UI code. Network and parse
 * errors surface to the collector.
 */
package ovh.devcraft.smo.updater

import java.io.File
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * totalBytes is -1 when the server sends no Content-Length, as contentLengthLong reports it.
 */
data class DownloadProgress(val bytesRead: Long = 0, val totalBytes: Long = 0)

enum class OS { WINDOWS, MAC, LINUX }

/**
 * Matching is on the lowercased os.name prefix; any name not starting with windows or mac counts
 * as LINUX.
 */
fun getCurrentOperatingSystem(): OS {
    val name = System.getProperty("os.name").lowercase()
    return when {
        name.startsWith("windows") -> OS.WINDOWS
        name.startsWith("mac") -> OS.MAC
        else -> OS.LINUX
    }
}

/**
 * The packaged app's resources folder, else the temporary folder.
 */
fun getInstallerSavePath(): String =
    System.getProperty("compose.application.resources.dir") ?: System.getProperty("java.io.tmpdir")

/**
 * urlForVersion turns a version string into the URL of that version's package.
 */
class PackageGrabber(private val urlForVersion: (String) -> String) {

    /**
     * Emits whether latest.json names a newer version than currentVersion, that version, and the
     * URL of its package.
     */
    fun checkForUpdate(currentVersion: String, latestJsonUrl: String): Flow<Triple<Boolean, String, String>> = flow {
        // The 5 s connect and read timeouts keep a silent server from holding the update screen
        // indefinitely.
        val text = URI(latestJsonUrl).toURL().openConnection().apply {
            connectTimeout = 5000
            readTimeout = 5000
        }.getInputStream().use { it.readBytes().decodeToString() }
        // jsonObject throws if the document is not an object, and getValue throws if it has no
        // "version" key.
        val latest = Json.parseToJsonElement(text).jsonObject.getValue("version").jsonPrimitive.content
        emit(Triple(isNewer(latest, currentVersion), latest, urlForVersion(latest)))
    }.flowOn(Dispatchers.IO)

    /**
     * Downloads url to targetPathFor(file name), emitting the progress, makes the file
     * executable, then calls afterDownload.
     */
    fun downloadUpdateAndRun(
        url: String,
        targetPathFor: (String) -> String,
        afterDownload: () -> Unit,
    ): Flow<DownloadProgress> = flow {
        val connection = URI(url).toURL().openConnection()
        val total = connection.contentLengthLong
        // The file name is the URL's last segment, percent-decoded:
        // ".../linux/Setup%20Tool.AppImage" becomes "Setup Tool.AppImage".
        val file = File(targetPathFor(URLDecoder.decode(url.substringAfterLast('/'), Charsets.UTF_8)))
        var read = 0L
        connection.getInputStream().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    // read returns -1 only at end of stream; a short read just writes and reports
                    // fewer bytes.
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    read += count
                    // One emission per chunk, so a 50,000-byte body read with 8192-byte buffers
                    // gives at least seven progress values.
                    emit(DownloadProgress(read, total))
                }
            }
        }
        file.setExecutable(true)
        // Runs only after the whole body is written and both streams are closed, on the IO
        // dispatcher.
        afterDownload()
    }.flowOn(Dispatchers.IO)

    companion object {
        /**
         * Compares dot-separated versions part by part as numbers; a missing part counts as 0.
         */
        fun isNewer(version: String, than: String): Boolean {
            // A part that is not a number counts as 0, e.g. "1.2-beta" reads as [1, 0].
            val a = version.split('.').map { it.trim().toIntOrNull() ?: 0 }
            val b = than.split('.').map { it.trim().toIntOrNull() ?: 0 }
            // The shorter list is padded with 0. "0.1" against "0.0.9" is decided at index 1 (1 >
            // 0, so true). "1.0.0" against "1.0" finds no difference and gives false.
            for (i in 0 until maxOf(a.size, b.size)) {
                val x = a.getOrElse(i) { 0 }
                val y = b.getOrElse(i) { 0 }
                if (x != y) return x > y
            }
            return false
        }
    }
}
