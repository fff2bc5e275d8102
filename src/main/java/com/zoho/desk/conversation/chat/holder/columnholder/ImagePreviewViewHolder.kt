/*
 * Shows one image, taken from the "source" value of a JSON object, in a list row, with a spinner
 * while it loads and a bordered error card with a retry link if it fails. The init block styles
 * the views once and points retry back at bindImage, using the last object it was given. Each
 * bindImage call stores that object, sets a tap handler that opens a full-screen preview of the
 * same source, shows the loader, and starts a Glide load. The load listener then switches the row
 * to either the image or the error card.
 */
package com.zoho.desk.conversation.chat.holder.columnholder

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.material.card.MaterialCardView
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.util.BubbleDrawables
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.desk.filechooser.ZDFileChooserImagePreviewActivity
import com.zoho.gc.gc_base.ZDThemeUtil
import org.json.JSONObject

/**
 * ## Requirements
 * - The item view must contain:
 *   - ImageView with ID R.id.image_preview
 *   - MaterialCardView with ID R.id.error_layout
 *   - ProgressBar with ID R.id.loader
 *   - ImageView with ID R.id.error_icon
 *   - TextView with ID R.id.hint
 *   - TextView with ID R.id.retry
 *   - ConstraintLayout with ID R.id.error
 */
class ImagePreviewViewHolder(
    view: View
) : RecyclerView.ViewHolder(view) {

    // Views
    private val imagePreview: ImageView = itemView.findViewById(R.id.image_preview)
    private val errorLayout: MaterialCardView = itemView.findViewById(R.id.error_layout)
    private val loader: ProgressBar = itemView.findViewById(R.id.loader)

    /**
     * Last object passed to bindImage; it stays null until the first bind, so tapping retry before
     * then does nothing.
     */
    private var currentImage: JSONObject? = null

    init {
        // Get view references
        val errorIcon: ImageView = itemView.findViewById(R.id.error_icon)         // Using itemView.findViewById for imageView
        val hint: TextView = itemView.findViewById(R.id.hint)                     // Using itemView.findViewById for textView
        val retry: TextView = itemView.findViewById(R.id.retry)                   // Using itemView.findViewById for textView
        val errorContainer: ConstraintLayout = itemView.findViewById(R.id.error)

        // Setup loader
        DrawableCompat.setTint(
            loader.indeterminateDrawable,
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT)
        )

        errorIcon.imageTintList = ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_SECONDARY))

        hint.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_SECONDARY))
        retry.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))

        // Setup error container/card
        errorContainer.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND))

        // The stroke colour is passed as a ColorStateList built from the border colour.
        errorLayout.setStrokeColor(ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.FORM_FIELD_BORDER)))
        errorLayout.strokeWidth = 3
        errorLayout.radius = 16f

        hint.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.FAILED_TO_LOAD)

        // A fixed string, while the hint text above goes through renderLabel.
        retry.text = "Retry"
        retry.setOnClickListener {
            // Re-runs the whole bind, which resets the row to its loading state and requests the
            // same source again.
            currentImage?.let { bindImage(it) }
        }

        BubbleDrawables.setSelectableImageStrokeBackground(
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.WINDOW_BACKGROUND),
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.FORM_FIELD_BORDER),
            imagePreview
        )
    }

    fun bindImage(image: JSONObject) {
        // Stored before the source is read, so retry replays exactly the object that was last
        // bound.
        currentImage = image
        // getString throws JSONException when "source" is absent.
        val imageSource = image.getString("source")

        // Replaced on every bind, so a recycled row opens its current image rather than one from
        // an earlier bind.
        imagePreview.setOnClickListener {
            val intent = Intent(itemView.context, ZDFileChooserImagePreviewActivity::class.java)
            // The same string passed to Glide below, so the preview shows what this row loads.
            intent.putExtra("path", imageSource)
            intent.putExtra("isChooser", false)
            intent.putExtra("fileName", "")
            intent.putExtra("isGCEnabled", false)
            (itemView.context as Activity).startActivityForResult(intent, 100)
        }

        // Load this specific image
        loader.visibility = View.VISIBLE
        // A recycled row may still show the error card from an earlier failure, so the row is
        // reset to the loading state first.
        errorLayout.visibility = View.GONE
        imagePreview.visibility = View.VISIBLE
        // The image is fitted inside the view, then given corners of 5 dp converted to pixels. The
        // RESOURCE cache strategy stores the decoded, transformed result.
        Glide.with(imagePreview)
            .load(imageSource)
            .apply(RequestOptions())
            .transform(FitCenter(), RoundedCorners(ZDUIUtil.convertDpToPxInt(5f, imagePreview.context)))
            .listener(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean,
                ): Boolean {
                    // The loader is only ever hidden here and in onLoadFailed; bindImage shows it
                    // again before each load.
                    loader.visibility = View.GONE
                    errorLayout.visibility = View.GONE
                    imagePreview.visibility = View.VISIBLE
                    // Returning false lets Glide put the drawable into imagePreview itself.
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any,
                    target: Target<Drawable>,
                    isFirstResource: Boolean,
                ): Boolean {
                    // Hiding the preview leaves the error card, with its retry link, as the only
                    // content in the row.
                    imagePreview.visibility = View.GONE
                    errorLayout.visibility = View.VISIBLE
                    loader.visibility = View.GONE
                    // Returning true marks the failure as handled, so Glide does not apply its own
                    // error handling to the target.
                    return true
                }
            })
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .into(imagePreview)
    }
}
