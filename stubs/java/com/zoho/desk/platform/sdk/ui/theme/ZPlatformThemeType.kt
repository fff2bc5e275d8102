package com.zoho.desk.platform.sdk.ui.theme

/** Stand-in: the theme the renderer's screens use. */
enum class ZPlatformThemeType { SYSTEM, LIGHT, DARK }
