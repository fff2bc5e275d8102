/*
 * Binds one text column of a card. The presence of a "style" key selects the path. A styled entry
 * gets primary color and a size chosen by TITLE, SUB_TITLE or any other style. An unstyled entry
 * is rendered as an uppercase secondary-color label with a top margin. Each property that one path
 * changes is reset by the other, because recycled holders keep earlier settings.
 */
package com.zoho.desk.conversation.chat.holder.columnholder

import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import org.json.JSONObject

class TextColumnViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val label: TextView = itemView.findViewById(R.id.label)

    fun bind(textObject: JSONObject, position: Int) {
        // Extract style and text from the JSONObject
        label.setTypeface(null, Typeface.NORMAL)
        if (textObject.has("style")) {
            val style=textObject.getString("style")
            // Any style other than TITLE or SUB_TITLE, including an unknown one, falls back to the
            // plain card text size.
            when (style) {
                "TITLE" -> {
                    label.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
                    val textSize = label.context.resources.getDimension(R.dimen.cards_title)
                    // getDimension already returns pixels, so the size is set in PX and not scaled
                    // again.
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    label.setTypeface(null, Typeface.BOLD)
                }

                "SUB_TITLE" -> {
                    label.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
                    val textSize = label.context.resources.getDimension(R.dimen.cards_sub_titles)
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                }

                else -> {
                    label.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
                    val textSize = label.context.resources.getDimension(R.dimen.cards_text)
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                }
            }
            // Undoes the all-caps that the unstyled path may have left on a recycled view.
            label.setAllCaps(false)

        }else{
            label.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_SECONDARY))
            label.setAllCaps(true)
            val textSize = label.context.resources.getDimension(R.dimen.card_text_size)
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            // New layout params replace the old ones. The first column (position 0) gets no top
            // margin, and every later one gets 12dp converted to pixels.
            label.layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, if(position == 0) 0 else ZDUIUtil.convertDpToPxInt(12f,label.context), 0, 0)
            }
        }

        // getString throws JSONException if "text" is absent.
        val text = textObject.getString("text")

        // Bind the text to the TextView
        label.text = text
    }

}
