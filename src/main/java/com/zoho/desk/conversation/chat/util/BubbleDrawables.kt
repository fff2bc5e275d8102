/*
 * Builds rounded-rectangle backgrounds for chat views and assigns them straight to the view passed
 * in, replacing whatever background it had. Three setters wrap GradientDrawables in a
 * StateListDrawable keyed on the selected state, taking the corner radius from a dimension
 * resource or from the caller. animateBubbleCorners runs a ValueAnimator from the chat bubble
 * radius down to zero. Each frame goes to updateBubbleCorners, which picks full, square or
 * animated corners from the bubble type and direction and installs a fresh ShapeDrawable. Because
 * every call overwrites the background, whichever setter call or animation frame runs last decides
 * what the view shows.
 */
package com.zoho.desk.conversation.chat.util

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.view.View
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import com.zoho.desk.conversation.R

/**
 * Creates state list drawables for bubbles, strokes, and image backgrounds.
 */
object BubbleDrawables {

    /**
     * Create selectable stroke background (border with fill)
     */
    @JvmStatic
    fun setSelectableStrokeBackground(fillColor: Int, strokeColor: Int, selectedStrokeColor: Int, view: View) {
        // getDimension returns pixels already scaled for density, and that one value fills all
        // eight radius slots below, so every corner is equally round.
        val radius = view.context.resources.getDimension(R.dimen.input_view_corner_radius)
        val selectedColorStateList = StateListDrawable()

        val topLeftRadius = radius
        val topRightRadius = radius
        val bottomRightRadius = radius
        val bottomLeftRadius = radius
        val topLeftRadiusY = radius
        val topRightRadiusY = radius
        val bottomRightRadiusY = radius
        val bottomLeftRadiusY = radius

        // Radii go as x,y pairs in the order top-left, top-right, bottom-right, bottom-left;
        // GradientDrawable.cornerRadii and RoundRectShape both read eight values in this layout.
        val rectRadii = floatArrayOf(
            topLeftRadius, topLeftRadiusY, topRightRadius, topRightRadiusY,
            bottomRightRadius, bottomRightRadiusY, bottomLeftRadius, bottomLeftRadiusY
        )

        // Unselected state
        val normalDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadii = rectRadii
            setColor(fillColor)
            // Stroke widths here are raw pixels, not dp, so this 1 px border and the 3 px selected
            // border below keep the same pixel width on every screen density.
            setStroke(1, strokeColor)
        }

        // Selected state
        val selectedDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadii = rectRadii
            setColor(fillColor)
            setStroke(3, selectedStrokeColor)
        }

        // The two state sets are complements, so exactly one entry matches at any moment and the
        // order of these addState calls does not change the result; toggling view.isSelected swaps
        // between the 1 px and 3 px borders.
        selectedColorStateList.addState(
            intArrayOf(-android.R.attr.state_selected),
            normalDrawable
        )

        selectedColorStateList.addState(
            intArrayOf(android.R.attr.state_selected),
            selectedDrawable
        )

        view.background = selectedColorStateList
    }

    /**
     * Create selectable background (simple state list)
     */
    @JvmStatic
    fun setSelectableBackground(color: Int, cornerRadius: Int, view: View) {
        // The caller's radius is used as given, in pixels; passing 0 gives square corners.
        val radius = cornerRadius.toFloat()
        val drawable = StateListDrawable()

        val topLeftRadius = radius
        val topRightRadius = radius
        val bottomRightRadius = radius
        val bottomLeftRadius = radius
        val topLeftRadiusY = radius
        val topRightRadiusY = radius
        val bottomRightRadiusY = radius
        val bottomLeftRadiusY = radius

        val rectRadii = floatArrayOf(
            topLeftRadius, topLeftRadiusY, topRightRadius, topRightRadiusY,
            bottomRightRadius, bottomRightRadiusY, bottomLeftRadius, bottomLeftRadiusY
        )

        val shape = GradientDrawable().apply {
            this.shape = GradientDrawable.RECTANGLE
            cornerRadii = rectRadii
            setColor(color)
        }

        // Both state sets map to the same drawable, so the fill looks the same whether or not the
        // view is selected.
        drawable.addState(intArrayOf(android.R.attr.state_selected), shape)
        drawable.addState(intArrayOf(-android.R.attr.state_selected), shape)

        view.background = drawable
    }

    /**
     * Create selectable image overlay stroke background
     */
    @JvmStatic
    fun setSelectableImageStrokeBackground(color: Int, strokeColor: Int, view: ImageView) {
        val radius = view.context.resources.getDimension(R.dimen.input_view_corner_radius)
        val drawable = StateListDrawable()

        val topLeftRadius = radius
        val topRightRadius = radius
        val bottomRightRadius = radius
        val bottomLeftRadius = radius
        val topLeftRadiusY = radius
        val topRightRadiusY = radius
        val bottomRightRadiusY = radius
        val bottomLeftRadiusY = radius

        val rectRadii = floatArrayOf(
            topLeftRadius, topLeftRadiusY, topRightRadius, topRightRadiusY,
            bottomRightRadius, bottomRightRadiusY, bottomLeftRadius, bottomLeftRadiusY
        )

        val shape = GradientDrawable().apply {
            this.shape = GradientDrawable.RECTANGLE
            cornerRadii = rectRadii
            setColor(color)
            setStroke(3, strokeColor)
        }

        // Unlike setSelectableStrokeBackground, this single shape with its 3 px stroke is
        // registered for both states, so the border is drawn whether or not the image is selected.
        drawable.addState(intArrayOf(-android.R.attr.state_selected), shape)
        drawable.addState(intArrayOf(android.R.attr.state_selected), shape)

        view.background = drawable
    }

    /**
     * Animate bubble corner radius changes
     */
    @JvmStatic
    fun animateBubbleCorners(
        color: Int,
        view: View,
        bubbleType: ZDColorUtil.BubbleType,
        direction: String
    ) {
        // The animated value starts at the bubble radius and ends at 0f; with a 16 px radius it is
        // 8 at the 500 ms midpoint, where the default accelerate-decelerate interpolator gives
        // exactly half.
        val valueAnimator: ValueAnimator = ValueAnimator.ofFloat(
            view.context.resources.getDimension(R.dimen.chat_bubble_corner_radius),
            0f
        )
        valueAnimator.duration = 1000

        // Each frame rebuilds the whole background from the current animated value rather than
        // changing the previous drawable.
        valueAnimator.addUpdateListener {
            updateBubbleCorners(view, bubbleType, direction, color, it)
        }

        valueAnimator.start()
    }

    /**
     * Tint drawable with specific color
     */
    @JvmStatic
    fun tintDrawable(context: Context, drawableResId: Int, color: Int) {
        // Returns without doing anything if the resource id does not resolve to a drawable.
        val drawable = AppCompatResources.getDrawable(context, drawableResId) ?: return
        val wrappedDrawable = DrawableCompat.wrap(drawable)
        DrawableCompat.setTint(wrappedDrawable, color)
    }

    /**
     * Update bubble corners during animation
     */
    @JvmStatic
    private fun updateBubbleCorners(
        view: View,
        bubbleType: ZDColorUtil.BubbleType,
        direction: String,
        color: Int,
        animator: ValueAnimator
    ) {
        // Read again on every frame, so the full radius matches the start value that
        // animateBubbleCorners gave the animator.
        val defaultRadius: Float = view.context.resources.getDimension(R.dimen.chat_bubble_corner_radius)
        // The animator is built with ValueAnimator.ofFloat, so the animated value is a Float and
        // this cast holds for frames coming from animateBubbleCorners.
        val animatedValue = animator.animatedValue as Float

        val topLeftRadius: Float
        val topRightRadius: Float
        val bottomRightRadius: Float
        val bottomLeftRadius: Float
        val topLeftRadiusY: Float
        val topRightRadiusY: Float
        val bottomRightRadiusY: Float
        val bottomLeftRadiusY: Float
        val radii: FloatArray

        // Every branch assigns all eight corner values and radii, as Kotlin requires for the vals
        // declared above. FULL ignores the animated value, so that bubble keeps all four corners
        // rounded for the whole animation.
        when (bubbleType) {
            ZDColorUtil.BubbleType.FULL -> {
                topLeftRadius = defaultRadius
                topRightRadius = defaultRadius
                bottomRightRadius = defaultRadius
                bottomLeftRadius = defaultRadius
                topLeftRadiusY = defaultRadius
                topRightRadiusY = defaultRadius
                bottomRightRadiusY = defaultRadius
                bottomLeftRadiusY = defaultRadius

                radii = floatArrayOf(
                    topLeftRadius, topLeftRadiusY, topRightRadius, topRightRadiusY,
                    bottomRightRadius, bottomRightRadiusY,
                    bottomLeftRadius, bottomLeftRadiusY
                )
            }

            // For TOP, direction "in" shrinks the bottom-right corner toward square and "out"
            // shrinks the bottom-left one; any other direction string keeps every corner at the
            // full radius.
            ZDColorUtil.BubbleType.TOP -> {
                if (direction == "in") {
                    topLeftRadius = defaultRadius
                    topRightRadius = defaultRadius
                    // Only this corner follows the animator; with a 16 px radius it goes 16, then
                    // 8 at the midpoint, then 0 at the end of the second.
                    bottomRightRadius = animatedValue
                    bottomLeftRadius = defaultRadius
                    topLeftRadiusY = defaultRadius
                    topRightRadiusY = defaultRadius
                    bottomRightRadiusY = animatedValue
                    bottomLeftRadiusY = defaultRadius

                    radii = floatArrayOf(
                        topLeftRadius, topLeftRadiusY, topRightRadius, topRightRadiusY,
                        bottomRightRadius, bottomRightRadiusY,
                        bottomLeftRadius, bottomLeftRadiusY
                    )
                } else if (direction == "out") {
                    topLeftRadius = defaultRadius
                    topRightRadius = defaultRadius
                    bottomRightRadius = defaultRadius
                    bottomLeftRadius = animatedValue
                    topLeftRadiusY = defaultRadius
                    topRightRadiusY = defaultRadius
                    bottomRightRadiusY = defaultRadius
                    bottomLeftRadiusY = animatedValue

                    radii = floatArrayOf(
                        topLeftRadius, topLeftRadiusY, topRightRadius, topRightRadiusY,
                        bottomRightRadius, bottomRightRadiusY,
                        bottomLeftRadius, bottomLeftRadiusY
                    )
                } else {
                    topLeftRadius = defaultRadius
                    topRightRadius = defaultRadius
                    bottomRightRadius = defaultRadius
                    bottomLeftRadius = defaultRadius
                    topLeftRadiusY = defaultRadius
                    topRightRadiusY = defaultRadius
                    bottomRightRadiusY = defaultRadius
                    bottomLeftRadiusY = defaultRadius

                    radii = floatArrayOf(
                        topLeftRadius, topLeftRadiusY, topRightRadius, topRightRadiusY,
                        bottomRightRadius, bottomRightRadiusY,
                        bottomLeftRadius, bottomLeftRadiusY
                    )
                }
            }

            // MIDDLE squares the top corner on the chosen side at once (top-right for "in",
            // top-left for "out") and animates the bottom corner on that side down to zero, so
            // both corners on that side end up square.
            ZDColorUtil.BubbleType.MIDDLE -> {
                if (direction == "in") {
                    topLeftRadius = defaultRadius
                    topRightRadius = 0f
                    bottomRightRadius = animatedValue
                    bottomLeftRadius = defaultRadius
                    topLeftRadiusY = defaultRadius
                    topRightRadiusY = 0f
                    bottomRightRadiusY = animatedValue
                    bottomLeftRadiusY = defaultRadius

                    radii = floatArrayOf(
                        topLeftRadius, topLeftRadiusY, topRightRadius, topRightRadiusY,
                        bottomRightRadius, bottomRightRadiusY,
                        bottomLeftRadius, bottomLeftRadiusY
                    )
                } else if (direction == "out") {
                    topLeftRadius = 0f
                    topRightRadius = defaultRadius
                    bottomRightRadius = defaultRadius
                    bottomLeftRadius = animatedValue
                    topLeftRadiusY = 0f
                    topRightRadiusY = defaultRadius
                    bottomRightRadiusY = defaultRadius
                    bottomLeftRadiusY = animatedValue

                    radii = floatArrayOf(
                        topLeftRadius, topLeftRadiusY, topRightRadius, topRightRadiusY,
                        bottomRightRadius, bottomRightRadiusY,
                        bottomLeftRadius, bottomLeftRadiusY
                    )
                } else {
                    topLeftRadius = defaultRadius
                    topRightRadius = defaultRadius
                    bottomRightRadius = defaultRadius
                    bottomLeftRadius = defaultRadius
                    topLeftRadiusY = defaultRadius
                    topRightRadiusY = defaultRadius
                    bottomRightRadiusY = defaultRadius
                    bottomLeftRadiusY = defaultRadius

                    radii = floatArrayOf(
                        topLeftRadius, topLeftRadiusY, topRightRadius, topRightRadiusY,
                        bottomRightRadius, bottomRightRadiusY,
                        bottomLeftRadius, bottomLeftRadiusY
                    )
                }
            }

            // BOTTOM squares only the top corner on the chosen side and keeps both bottom corners
            // at full radius, so its shape is the same on every frame.
            ZDColorUtil.BubbleType.BOTTOM -> {
                if (direction == "in") {
                    topLeftRadius = defaultRadius
                    topRightRadius = 0f
                    bottomRightRadius = defaultRadius
                    bottomLeftRadius = defaultRadius
                    topLeftRadiusY = defaultRadius
                    topRightRadiusY = 0f
                    bottomRightRadiusY = defaultRadius
                    bottomLeftRadiusY = defaultRadius

                    radii = floatArrayOf(
                        topLeftRadius, topLeftRadiusY, topRightRadius, topRightRadiusY,
                        bottomRightRadius, bottomRightRadiusY,
                        bottomLeftRadius, bottomLeftRadiusY
                    )
                } else if (direction == "out") {
                    topLeftRadius = 0f
                    topRightRadius = defaultRadius
                    bottomRightRadius = defaultRadius
                    bottomLeftRadius = defaultRadius
                    topLeftRadiusY = 0f
                    topRightRadiusY = defaultRadius
                    bottomRightRadiusY = defaultRadius
                    bottomLeftRadiusY = defaultRadius

                    radii = floatArrayOf(
                        topLeftRadius, topLeftRadiusY, topRightRadius, topRightRadiusY,
                        bottomRightRadius, bottomRightRadiusY,
                        bottomLeftRadius, bottomLeftRadiusY
                    )
                } else {
                    topLeftRadius = defaultRadius
                    topRightRadius = defaultRadius
                    bottomRightRadius = defaultRadius
                    bottomLeftRadius = defaultRadius
                    topLeftRadiusY = defaultRadius
                    topRightRadiusY = defaultRadius
                    bottomRightRadiusY = defaultRadius
                    bottomLeftRadiusY = defaultRadius

                    radii = floatArrayOf(
                        topLeftRadius, topLeftRadiusY, topRightRadius, topRightRadiusY,
                        bottomRightRadius, bottomRightRadiusY,
                        bottomLeftRadius, bottomLeftRadiusY
                    )
                }
            }
        }

        // Null inset and inner radii make RoundRectShape a solid rounded rectangle; the paint
        // colour becomes the fill, and no stroke is drawn.
        val newBg = ShapeDrawable(RoundRectShape(radii, null, null)).apply {
            paint.color = color
        }
        // This replaces any state list set by the setters above, so after the first frame a change
        // in selection no longer changes how the view looks.
        view.background = newBg
        // Forces a redraw so the new shape for this frame appears.
        view.invalidate()
    }
}
