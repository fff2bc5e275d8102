package com.zoho.desk.asap.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/* Stand-in for the help-desk portal SDK (not the real SDK): a widget of the portal's home as
   ZDPHomeDatabase keeps it (copied by name from the portal's ASAPWidget). */
@Entity(tableName = "ZDPWidgets")
class ZDPWidgetEntity {
    @PrimaryKey(autoGenerate = true)
    var rowId: Long = 0
    var id: String? = null
    var type: String? = null
    var title: String? = null
    var defaultWidgetTitle: String? = null
    var defaultWidgetType: String? = null
    var isTitleEnabledForWidget: Boolean = false
    var count: Int = 0
}
