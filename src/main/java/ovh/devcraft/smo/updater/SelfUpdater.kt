package ovh.devcraft.smo.updater

import java.awt.Desktop
import java.io.File
import java.io.IOException
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.Flow
import ovh.devcraft.smo.buildconfig.BuildConfig

object SelfUpdater {
    // The update site; the system property coopcursors.updateUrl points it elsewhere.
    private val installPackageRepositoryUrl = System.getProperty("coopcursors.updateUrl", "https://downloads.example/")
    private val selfUpdateGrabber =
        PackageGrabber(
            { version ->
                getUrlForVersion(version)
            },
        )

    /**
     * The base URL is joined with no separator, so it must end in "/".
     */
    fun checkForUpdate(): Flow<Triple<Boolean, String, String>> {
        // triple of boolean to indicate whether newer version available, string version for debug, and string for releaseUrl
        return selfUpdateGrabber.checkForUpdate(BuildConfig.APP_VERSION, "${installPackageRepositoryUrl}latest.json")
    }

    // todo: get list of acceptable versions from the json, and by default get the most recent available
    private fun getUrlForVersion(version: String = "0.0.1"): String {
        val os = getCurrentOperatingSystem()
        return when (os) {
            // %20 is the encoded space in the file name.
            OS.MAC -> "${installPackageRepositoryUrl}mac/Example%20SetupTool-$version.dmg"
            OS.WINDOWS -> "${installPackageRepositoryUrl}windows/msi/ExampleApp-$version.msi"
            else -> "${installPackageRepositoryUrl}linux/doesnt-exist.AppImage"
        }
    }

    fun downloadUpdateAndInstall(downloadUrl: String): Flow<DownloadProgress> {
        // Set by the filename callback and read by the run callback, so the grabber must call them
        // in that order; otherwise File("") is opened.
        var targetPath = ""
        return selfUpdateGrabber.downloadUpdateAndRun(
            downloadUrl,
            { filename ->
                targetPath = getFinalTargetPath(filename)
                // we can't get temp dir directly for linux so we put it in resources dir
                targetPath
            },
            {
                // runs after the download, once the target path is known
                openInstallerAndExitSelf(File(targetPath))
            },
        )
    }

    private fun getFinalTargetPath(filename: String) =
        when (getCurrentOperatingSystem()) {
            // Windows joins with no separator, relying on java.io.tmpdir already ending in one.
            OS.MAC, OS.LINUX -> getInstallerSavePath() + "/" + filename
            else -> System.getProperty("java.io.tmpdir") + filename
        }

    internal fun openInstallerAndExitSelf(file: File) {
        try {
            val runtime = Runtime.getRuntime()
            when (getCurrentOperatingSystem()) {
                OS.MAC -> {
                    val desktop = Desktop.getDesktop()
                    desktop.open(file)
                }
                OS.WINDOWS -> {
                    val cmd = arrayOf("msiexec", "/qb", "/i", file.absolutePath)
                    runtime.exec(cmd)
                }
                OS.LINUX ->
                    runtime.exec(arrayOf(file.absolutePath))
            }
            // Reached only when the launch call returns; an IOException skips the exit and is
            // printed, then rethrown to the caller.
            exitProcess(0)
        } catch (e: IOException) {
            e.printStackTrace()
            throw e
        }
    }
}
