/*
 * Holds a menu entry's icon, title, description and optional submit-button values.
 */
package com.zoho.desk.asap.utils

data class ZDPHomeMenuItem(
   val iconId: Int,
   val titleRes: String?,
   val descRes: Int,
   val submitBtnRes: Int? = null
)
