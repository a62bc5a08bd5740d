/*
 * Maps the strings used over the channel to icon brightness and overlay enum values; fromValue
 * matches encodedName exactly and throws IllegalArgumentException for anything else, such as
 * "Brightness.Dark".
 */
package platform

enum class IconBrightness(val encodedName: String) {
    DARK("Brightness.dark"),
    LIGHT("Brightness.light");

    companion object {
        @JvmStatic
        fun fromValue(encodedName: String): IconBrightness =
            entries.firstOrNull { it.encodedName == encodedName }
                ?: throw IllegalArgumentException("No such IconBrightness: $encodedName")
    }
}

enum class SystemOverlay(val encodedName: String) {
    TOP_OVERLAYS("SystemUiOverlay.top"),
    BOTTOM_OVERLAYS("SystemUiOverlay.bottom");

    companion object {
        @JvmStatic
        fun fromValue(encodedName: String): SystemOverlay =
            entries.firstOrNull { it.encodedName == encodedName }
                ?: throw IllegalArgumentException("No such SystemOverlay: $encodedName")
    }
}

class SettingsConfig(val generation: Int)
