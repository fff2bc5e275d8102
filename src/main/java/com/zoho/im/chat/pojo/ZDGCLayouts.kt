/*
 * Gson model for a layout, holding an ordered list of rows under "rows".
 */
package com.zoho.im.chat.pojo

import com.google.gson.annotations.SerializedName

class ZDGCLayouts {
    @SerializedName("rows")
    var rows: ArrayList<ZDGCRow> = ArrayList()
}
