/*
 * Checks that loadConfig falls back to defaults on bad input and that a saved config loads back
 * unchanged.
 */
package ovh.devcraft.smo

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ConfigManagerTest {
    @Test
    fun `a saved config is loaded back, a missing or unreadable file gives the defaults`() {
        val folder = Files.createTempDirectory("config").toFile()
        // Both a missing file and a truncated JSON must give Config().
        assertEquals(Config(), ConfigManager.loadConfig(folder.resolve("none.json")))
        val broken = folder.resolve("broken.json").apply { writeText("{\"username\": ") }
        assertEquals(Config(), ConfigManager.loadConfig(broken))
        // Reversing the shortcuts also checks that list order survives the round trip; the save
        // goes to the real config file.
        val config = ConfigManager.update {
            copy(username = "dave", color = 0xFF0000FF.toInt(), shortcuts = shortcuts.reversed())
        }
        ConfigManager.saveConfig(config)
        assertEquals(config, ConfigManager.loadConfig(ConfigManager.configFile))
    }
}
