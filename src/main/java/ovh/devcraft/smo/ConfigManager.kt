package ovh.devcraft.smo

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A named action and the key combo that triggers it: key names of NativeKeyEvent.getKeyText
 * joined by "+", e.g. "Ctrl+Alt+O".
 */
@Serializable
data class Shortcut(val name: String, val keyCombo: String)

/**
 * Every field has a default, so a file missing some keys still decodes, and Config() is the
 * fallback when loading fails.
 */
@Serializable
data class Config(
    val username: String = System.getProperty("user.name") ?: "",
    // Packed ARGB, opaque red.
    val color: Int = 0xFFFF0000.toInt(),
    val shortcuts: List<Shortcut> = listOf(
        Shortcut("ToggleOverlay", "Ctrl+Alt+O"),
        Shortcut("ShortToggleOverlay", "Ctrl+Alt+P"),
        Shortcut("ToggleOwnCursorTx", "Ctrl+Alt+C"),
    ),
)

/**
 * Holds the config, loaded at start from a JSON file under user.home, and writes it back.
 */
object ConfigManager {
    val configFile = File(System.getProperty("user.home"), ".coopcursors.json")
    /**
     * ignoreUnknownKeys lets a file with keys Config lacks still load; encodeDefaults writes every
     * field, so the saved file lists all settings.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true; encodeDefaults = true }

    /**
     * Read once, when the object is first used; later edits to the file are not picked up.
     */
    val configFlow = MutableStateFlow(loadConfig(configFile))

    val overlayToggleShortcut get() = shortcut("ToggleOverlay")
    val shortOverlayToggleShortcut get() = shortcut("ShortToggleOverlay")
    val ownCursorTxToggleShortcut get() = shortcut("ToggleOwnCursorTx")

    fun config(): Config = configFlow.value

    /**
     * Replaces the config with block's result and returns it; saving is left to the caller.
     */
    fun update(block: Config.() -> Config): Config = configFlow.updateAndGet { it.block() }

    fun saveConfig(config: Config) {
        configFile.writeText(json.encodeToString(config))
    }

    /**
     * A missing or unreadable file gives the defaults.
     */
    internal fun loadConfig(file: File): Config =
        try {
            json.decodeFromString<Config>(file.readText())
        } catch (e: Exception) {
            println("Config not loaded from $file, using defaults: $e")
            Config()
        }

    /**
     * A name with no entry gives an empty combo instead of null.
     */
    private fun shortcut(name: String) = config().shortcuts.firstOrNull { it.name == name } ?: Shortcut(name, "")
}
