/*
 * Shows one card button whose tap opens the JSON object's "source" in a custom tab. The
 * constructor styles the button from theme colors once. bindButton then sets the label and click
 * handler each time the holder is reused. The click handler reaches the hosting Activity through
 * the RecyclerView that holds this item.
 */
package com.zoho.desk.conversation.chat.holder.columnholder

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.util.ZDUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import org.json.JSONObject

class ButtonColumnViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val button: MaterialButton = itemView.findViewById(R.id.button)

    init {
        // Null ripple color so taps show no ripple over the fixed tertiary background.
        button.rippleColor = null
        button.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        button.cornerRadius = 75
        button.strokeColor = ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.FORM_FIELD_BORDER))
        button.strokeWidth = 3
        button.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND))
    }

    fun bindButton(buttonObject: JSONObject) {
        // getString throws JSONException if "text" is missing.
        this.button.text = buttonObject.getString("text")
        // The listener keeps the current buttonObject, so a rebind replaces the previous listener.
        this.button.setOnClickListener { openSourceTab(buttonObject, this, it) }
    }
    private fun openSourceTab(buttonObject: JSONObject, holder: ButtonColumnViewHolder, it: View) {
        val source = buttonObject.getString("source")

        // The parent is read at click time, because it is only set while the item is attached.
        val parent = holder.itemView.parent
        // The cast throws if the item is detached (parent null) or sits in another kind of
        // ViewGroup.
        val recyclerView = parent as RecyclerView
        // The RecyclerView's context must be an Activity, or this cast throws.
        val activity = recyclerView.context as Activity
        ZDUtil.openCustomTab(activity,source)
    }

}
