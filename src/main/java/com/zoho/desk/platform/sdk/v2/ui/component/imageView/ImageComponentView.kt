/*
 * A FrameLayout that builds its child views on the first render: an image view (the zooming
 * subtype when zoomable is set), a progress bar only when zoomable, and a text placeholder only
 * when placeHolderText is set. It then shows a bitmap directly, or passes a uri, GlideUrl or
 * string URL to a Glide load whose options come from scaleType, radius and the placeholders.
 * Callers set the public properties and then call render. Load results come back through the four
 * action classes, which call showLoadedImage or showPlaceholder and notify imageViewListener.
 * reset clears most settings but leaves the created children, typeFace, fontWeight,
 * progressBarSize and the static placeholder sizes as they are.
 */
package com.zoho.desk.platform.sdk.v2.ui.component.imageView

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.BaseRequestOptions
import com.bumptech.glide.request.RequestOptions
import com.zoho.desk.platform.sdk.view.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 *  A view responsible to show image via GLIDE according to various properties set on it
 */
class ImageComponentView : FrameLayout {
    /**
     * Receives onSuccess from showLoadedImage and onFailed from the failure actions; a null
     * listener just skips notification.
     */
    internal var imageViewListener: ImageViewListener? = null
    var placeHolderText: String? = null
    private var placeholderTextView: TextView? = null
    var scaleType = ImageView.ScaleType.FIT_CENTER
    var fontColor: Int? = null
    var fontSize: Float? = null
    var typeFace: Typeface? = null
    var fontWeight: Int? = null
    var photoUrl: String? = null
    var glideUrl: GlideUrl? = null
    var uri: Uri? = null
    var bitmap: Bitmap? = null
    /**
     * -1 keeps the image view's current layout size; showPlaceholder applies these pixel sizes
     * only when showStaticPlaceholder is true.
     */
    var staticPlaceHolderHeight = -1
    var staticPlaceHolderWidth = -1
    /**
     * -1 keeps the bar at wrap_content; any other value sets both width and height, in pixels.
     */
    var progressBarSize = -1
    var glideOptions: BaseRequestOptions<*>? = null
    var placeHolderRes: Int? = null
    var placeHolderTintColor: Int? = null
    var showStaticPlaceholder = false
    var placeHolderDrawable: Drawable? = null
    var signature: String = ""
    var radius: Float? = null
    /**
     * Read only when render first creates imageView, so a later change does not swap the view
     * type.
     */
    internal var zoomable = false
    var retainSizeOnZoom = false
    var retrieveFromCache = false

    /**
     * Stays null until the first render; getImageView exposes it for reading.
     */
    internal var imageView: RadiusImageView? = null
        private set
    private var progressBar: ProgressBar? = null


    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    companion object {

        // Lives in the companion so the separate action classes can reach the private progressBar
        // and placeholderTextView. It clears any tint that was applied for the placeholder before
        // showing the image.
        @JvmStatic
        fun showLoadedImage(view: ImageComponentView, imageView: RadiusImageView) {
            imageView.colorFilter = null
            view.progressBar?.visibility = View.GONE
            view.placeholderTextView?.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            view.imageViewListener?.onSuccess()
        }
    }

    fun render() {
        invalidate()
        // Children are created once and reused by later renders, so the calls are safe to repeat.
        if(imageView == null) {
            imageView = if(zoomable) ZoomImageView(context) else RadiusImageView(context)
            imageView?.id = R.id.z_platform_image_view
            imageView?.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            imageView?.scaleType = scaleType
            addView(imageView)
        }

        if(progressBar == null && zoomable) {
            progressBar = ProgressBar(context)
            progressBar?.id = R.id.z_platform_progress_view
            progressBar?.layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            addView(progressBar)
        }

        if(placeholderTextView == null && placeHolderText != null) {
            placeholderTextView = TextView(context)
            placeholderTextView?.id = R.id.z_platform_text_view
            placeholderTextView?.layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            addView(placeholderTextView)
        }
        if (progressBarSize != -1) {
            progressBar?.layoutParams?.height = progressBarSize
            progressBar?.layoutParams?.width = progressBarSize
        }

        placeholderTextView?.let {
            // The text is shown only when neither a placeholder resource nor a placeholder
            // drawable is set.
            it.visibility = if(placeHolderRes == null && placeHolderDrawable == null) View.VISIBLE else View.GONE
            placeHolderText?.let { text -> it.text = text }
            fontColor?.let { color -> it.setTextColor(color) }
            fontSize?.let { size -> it.setTextSize(TypedValue.COMPLEX_UNIT_PX, size) }
            typeFace?.let { typeFace -> it.typeface = typeFace }
            // fontWeight is passed as the Typeface style argument and is combined with the
            // typeface set just above.
            fontWeight?.let { weight -> it.setTypeface(it.typeface, weight) }
        }
        imageView?.scaleType = scaleType
        imageView?.let {
            // A CornerRadiusDrawable background's radius wins over radius. radius is in dp, so 8f
            // at density 2 gives 16 px.
            val bgRad = (background as? CornerRadiusDrawable)?.cornerRadius
            val radius = bgRad ?: this.radius?.let { radius -> TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, radius, context.resources.displayMetrics)
            }
            radius?.let { radius -> it.radius = radius
                imageView?.let { imageView ->
                    imageView.radius = radius
                    imageView.requestLayout()
                }
            }
            // A bitmap bypasses Glide entirely, so no listener callback fires for it.
            bitmap?.let { bitmap ->
                it.setImageBitmap(bitmap)
                it.visibility = View.VISIBLE
            }?: run {
                (uri ?: glideUrl ?: photoUrl)?.let { photo ->
                    progressBar?.visibility = if(zoomable && retrieveFromCache || showStaticPlaceholder)View.VISIBLE else View.GONE
                    // The resource placeholder is used only when there is no placeholder text; -1
                    // marks "none" and becomes null on the next line.
                    val placeHolderRes = if (placeHolderText.isNullOrEmpty() && this.placeHolderRes != null) this.placeHolderRes else -1
                    val placeHolderId = if (placeHolderRes != -1) placeHolderRes else null
                    val placeHolder = if (placeHolderText.isNullOrEmpty()) placeHolderDrawable else null
                    // The pixel radius is truncated, so 16.7 becomes 16; the corners are rounded
                    // only when the result is above 0.
                    val imageRadius = radius?.toInt() ?: 0
                    var requestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)

                    // With a static placeholder, Glide gets no placeholder, and the progress bar
                    // shows during loading instead.
                    if (!showStaticPlaceholder) {
                        placeHolderId?.let { requestOptions = requestOptions.placeholder(it).fitCenter() }
                        placeHolder?.let { requestOptions = requestOptions.placeholder(it)  }
                    }
                    if (imageRadius > 0) {
                        // Glide transforms the bitmap before the ImageView scales it, so the crop
                        // has to match scaleType. CENTER maps to CenterInside, and every other
                        // type (FIT_XY and so on) maps to FitCenter.
                        requestOptions = when (scaleType) {
                            ImageView.ScaleType.CENTER_CROP -> {
                                requestOptions.transform(CenterCrop(), RoundedCorners(imageRadius))
                            }

                            ImageView.ScaleType.CENTER, ImageView.ScaleType.CENTER_INSIDE -> {
                                requestOptions.transform(CenterInside(), RoundedCorners(imageRadius))
                            }

                            else -> {
                                requestOptions.transform(
                                    FitCenter(),
                                    RoundedCorners(imageRadius)
                                )
                            }
                        }
                    }
                    glideOptions?.let { options -> requestOptions.apply(options) }
                    // The tint stays on while loading and is cleared by showLoadedImage on
                    // success.
                    placeHolderTintColor?.let{ tintColor -> it.setColorFilter(tintColor) }

                   if (retrieveFromCache) {
                       val onSuccess = ShowImageSuccessAction(this, it)
                       val onError = ShowImageFailureAction(this, it)
                       // The signature is copied into a local so that a later change, such as one
                       // made by reset, does not affect this in-flight load.
                       val keySignature = signature
                      it.visibility = View.VISIBLE
                       // The load starts in a new main-thread coroutine; the visibility set above
                       // takes effect at once.
                       CoroutineScope(Dispatchers.Main).launch {
                           GlideLoadWithCallbacks(it, photo, keySignature, requestOptions, onError, onSuccess)
                       }
                   }
                    else {
                       val onSuccess = LoadImageSuccessAction(this, it)
                       val onError = LoadImageFailureAction(this, it)
                       // The resource id is -1 when showStaticPlaceholder is set or when no
                       // resource placeholder applies.
                       val placeHolder = (if (!showStaticPlaceholder) placeHolderRes else null) ?: -1

                       val keySignature = signature
                       val retainSizeOnZoom = this.retainSizeOnZoom

                       it.visibility = View.VISIBLE
                       CoroutineScope(Dispatchers.Main).launch {
                           GlideLoadWithRetention(it, photo, keySignature, placeHolder, retainSizeOnZoom, requestOptions, onError, onSuccess)
                       }
                   }
                }?: showPlaceholder(it)
            }
        }
    }

    /**
     * Precedence is text, then placeHolderDrawable, then placeHolderRes. If none of these exist,
     * the image view is left unchanged apart from hiding the progress bar.
     */
    fun showPlaceholder(imageView: RadiusImageView) {
        progressBar?.visibility = View.GONE
        if (placeHolderText != null) {
            placeholderTextView?.visibility = View.VISIBLE
            // The image view is hidden so the centred text is not drawn over a stale image.
            imageView.visibility = View.GONE
        } else {
            val placeHolder = this.placeHolderDrawable ?: placeHolderRes?.let {
                ContextCompat.getDrawable(context, it)
            }
            placeHolder?.let {
                if (showStaticPlaceholder) {
                    // The static placeholder sizes are written straight into the existing
                    // layoutParams, in pixels, and are not restored afterwards.
                    if (staticPlaceHolderHeight != -1) {
                        imageView.layoutParams.height = staticPlaceHolderHeight
                    }
                    if (staticPlaceHolderWidth != -1) {
                        imageView.layoutParams.width = staticPlaceHolderWidth
                    }
                }
                imageView.visibility = View.VISIBLE
                imageView.setImageDrawable(it)
                // The tint matches the one render applies, so the placeholder looks the same
                // whether it came from Glide or from here.
                placeHolderTintColor?.let{ tintColor -> imageView.setColorFilter(tintColor) }
            }
        }
    }

    /**
     * Only the properties assigned here are cleared; the child views already created stay in the
     * hierarchy.
     */
    fun reset() {
        imageViewListener = null
        placeHolderText = null
        fontColor = null
        fontSize = null
        scaleType = ImageView.ScaleType.FIT_CENTER
        photoUrl = null
        glideUrl = null
        uri = null
        bitmap = null
        glideOptions = null
        placeHolderRes = null
        placeHolderTintColor = null
        showStaticPlaceholder = false
        placeHolderDrawable = null
        radius = null
        zoomable = false
        retainSizeOnZoom = false
        retrieveFromCache = false
        signature = ""
    }

    fun getImageView(): ImageView? = imageView

    fun setImageViewListener(listener: ImageViewListener) {
        imageViewListener = listener
    }

    /**
     * To take effect, this must be called before the first render.
     */
    fun setZoomable(zoomable: Boolean) {
        this.zoomable = zoomable
    }

    interface ImageViewListener {
        fun onSuccess()
        fun onFailed(e: GlideException?)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The children are measured explicitly before FrameLayout's own measurement pass.
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
