package com.zoho.desk.platform.sdk.ui.classic.mapview

/** Stand-in: where a map item of the older screens is centred. */
class MapViewConfig(val latitude: Double = 0.0, val longitude: Double = 0.0)
