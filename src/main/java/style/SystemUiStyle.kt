/*
 * Holds parsed system bar settings: colors, icon brightness and contrast enforcement for the
 * status and navigation bars, every field nullable.
 */
package style

import platform.IconBrightness

class SystemUiStyle(
    val statusBarColor: Int?,
    val statusBarIconBrightness: IconBrightness?,
    val systemStatusBarContrastEnforced: Boolean?,
    val systemNavigationBarColor: Int?,
    val systemNavigationBarIconBrightness: IconBrightness?,
    val systemNavigationBarDividerColor: Int?,
    val systemNavigationBarContrastEnforced: Boolean?,
)
