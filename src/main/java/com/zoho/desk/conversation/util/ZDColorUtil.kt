/*
 * Turns ARGB colour ints into CSS-style strings, view backgrounds and button text colours.
 * convertDpToPx scales dp by screen density and feeds the corner radius of each background
 * builder. Every background builder assembles rounded-rectangle GradientDrawables into a
 * StateListDrawable and replaces the view's background with it. createSkipTextSelector instead
 * sets a ColorStateList on the button's text, so it pairs with createSkipBgSelector on the same
 * button.
 */
package com.zoho.desk.conversation.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.Button
import androidx.core.graphics.ColorUtils

object ZDColorUtil {

    @JvmStatic
    fun getColorStringRGBA(color : Int) : String {
         // Alpha is divided by 255 to give a 0 to 1 value, so 0x80FF0000 becomes
         // rgba(255,0,0,0.5019608).
         return "rgba(${Color.red(color)},${Color.green(color)},${Color.blue(color)},${(Color.alpha(color).toFloat()/255)})"
    }

    @JvmStatic
    fun convertDpToPx(value: Float, context: Context) = value * context.resources.displayMetrics.density

    @JvmStatic
    fun createBG(color: Int, view: View, cornerRadius : Float) {
        val states = StateListDrawable()
        val gradientDrawableSelected =  GradientDrawable()
        gradientDrawableSelected.shape = GradientDrawable.RECTANGLE
        val radiusPx = convertDpToPx(cornerRadius, view.context)
        // cornerRadii takes an x and y radius for each of the four corners (top-left, top-right,
        // bottom-right, bottom-left), so eight equal values round every corner the same.
        val radiusArray =
            floatArrayOf(radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, )
        gradientDrawableSelected.cornerRadii = radiusArray
        gradientDrawableSelected.setColor(color)
        // The same drawable is registered for unselected and selected, so selection does not
        // change the look.
        states.addState(intArrayOf(-android.R.attr.state_selected), gradientDrawableSelected)
        states.addState(
            intArrayOf(android.R.attr.state_selected),
            gradientDrawableSelected
        )
        view.background = states
    }

    @JvmStatic
    fun createCardBgColor(color: Int, view: View) {
        val states = StateListDrawable()
        val gradientDrawableSelected =  GradientDrawable()
        gradientDrawableSelected.shape = GradientDrawable.RECTANGLE
        // Same as createBG but with a fixed 8dp corner radius.
        val radiusPx = convertDpToPx(8f, view.context)
        val radiusArray =
            floatArrayOf(radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, )
        gradientDrawableSelected.cornerRadii = radiusArray
        gradientDrawableSelected.setColor(color)
        states.addState(intArrayOf(-android.R.attr.state_selected), gradientDrawableSelected)
        states.addState(
            intArrayOf(android.R.attr.state_selected),
            gradientDrawableSelected
        )
        view.background = states
    }

    @JvmStatic
    fun createSkipBgSelector(color: Int, strokeColor: Int, view: View) {
        val states = StateListDrawable()

        val gradientDrawableEnabled = GradientDrawable()
        gradientDrawableEnabled.shape = GradientDrawable.RECTANGLE
        val radius = convertDpToPx(18f, view.context)
        val radiusArray = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
        gradientDrawableEnabled.cornerRadii = radiusArray
        gradientDrawableEnabled.setColor(color)
        // The stroke width of 3 is in pixels, so its visual thickness varies with screen density.
        gradientDrawableEnabled.setStroke(3, strokeColor)

        val gradientDrawableEnabledSelected = GradientDrawable()
        gradientDrawableEnabledSelected.shape = GradientDrawable.RECTANGLE
        gradientDrawableEnabledSelected.cornerRadii = radiusArray
        gradientDrawableEnabledSelected.setColor(strokeColor)
        gradientDrawableEnabledSelected.setStroke(3, strokeColor)

        val gradientDrawableDisabled = GradientDrawable()
        gradientDrawableDisabled.shape = GradientDrawable.RECTANGLE
        gradientDrawableDisabled.cornerRadii = radiusArray
        gradientDrawableDisabled.setColor(color)
        // Alpha 99 out of 255 draws the disabled fill at about 39% opacity.
        gradientDrawableDisabled.alpha = 99
        gradientDrawableDisabled.setStroke(3, strokeColor)

        // StateListDrawable uses the first entry whose states all match, and these four entries
        // cover each combination of enabled and selected.
        states.addState(
            intArrayOf(
                android.R.attr.state_enabled,
                -android.R.attr.state_selected
            ), gradientDrawableEnabled
        )

        // Any selected state, enabled or not, gets the strokeColor-filled drawable.
        states.addState(
            intArrayOf(
                -android.R.attr.state_enabled,
                android.R.attr.state_selected
            ), gradientDrawableEnabledSelected
        )

        states.addState(
            intArrayOf(
                android.R.attr.state_enabled,
                android.R.attr.state_selected
            ), gradientDrawableEnabledSelected
        )

        // Only the disabled and unselected case gets the faded fill.
        states.addState(
            intArrayOf(
                -android.R.attr.state_enabled,
                -android.R.attr.state_selected
            ), gradientDrawableDisabled
        )
        view.background = states
    }

    @JvmStatic
    fun createSkipTextSelector(color: Int, skipTextColor : Int, buttonView: Button) {

        // Selector for button text
        val textSelector = arrayOf(
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf(
                -android.R.attr.state_enabled,
                -android.R.attr.state_selected
            ),
            intArrayOf(-android.R.attr.state_enabled)
        )
        val textColors = intArrayOf(
            color,
            ColorUtils.setAlphaComponent(  color, 128),
            skipTextColor
        )
        val textColorStateList = ColorStateList(textSelector, textColors)

        // Apply selector to button text
        buttonView.setTextColor(textColorStateList)
    }
}
