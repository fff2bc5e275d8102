/*
 * Holds an app's SDK settings: theme resource and type, locale, and flags for logging and copying
 * to the clipboard.
 */
package com.zoho.desk.platform.sdk

import com.zoho.desk.platform.sdk.ui.theme.ZPlatformThemeType
import java.util.Locale

class ZPlatformConfiguration {
	var themeResource: Int? = null
	var themeType = ZPlatformThemeType.SYSTEM
	/**
	 * Both flags start off and can be set only through setLogsConfig and setCopyClipboardConfig,
	 * because their property setters are private.
	 */
	var enableLogs = false
		private set
	var enableCopyClipboard = false
		private set
	var locale: Locale? = null

	fun setLogsConfig(isEnabled: Boolean) {
		enableLogs = isEnabled
	}

	fun setCopyClipboardConfig(isEnabled: Boolean) {
		enableCopyClipboard = isEnabled
	}
}
