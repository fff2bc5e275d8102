package com.zoho.desk.platform.sdk.v2.ui.component.imageView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey

/* Stand-ins for the image views and Glide loads ImageComponentView names (no file holds them). */

/** An image view whose corners are rounded by radius (px). */
open class RadiusImageView(context: Context) : AppCompatImageView(context) {
    var radius: Float = 0f
    private val clip = Path()

    override fun onDraw(canvas: Canvas) {
        if (radius > 0f) {
            clip.reset()
            clip.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, Path.Direction.CW)
            canvas.clipPath(clip)
        }
        super.onDraw(canvas)
    }
}

/** The image view of image previews (pinch zoom is left to the platform's gestures). */
class ZoomImageView(context: Context) : RadiusImageView(context)

/** A background with rounded corners; ImageComponentView rounds its image the same. */
class CornerRadiusDrawable(radius: Float) : GradientDrawable() {
    init {
        cornerRadius = radius
    }
}

private fun listener(onError: (GlideException?, Boolean) -> Unit, onSuccess: () -> Unit) =
    object : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            onError(e, isFirstResource)
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            onSuccess()
            return false
        }
    }

/** Loads photo (from Glide's cache when it has it) into imageView. */
class GlideLoadWithCallbacks(
    imageView: RadiusImageView,
    photo: Any,
    signature: String,
    options: RequestOptions,
    onError: (GlideException?, Boolean) -> Unit,
    onSuccess: () -> Unit
) {
    init {
        Glide.with(imageView).load(photo).signature(ObjectKey(signature)).apply(options)
            .listener(listener(onError, onSuccess)).into(imageView)
    }
}

/** Loads photo into imageView, with a placeholder resource (-1: none). */
class GlideLoadWithRetention(
    imageView: RadiusImageView,
    photo: Any,
    signature: String,
    placeHolder: Int,
    retainSize: Boolean,
    options: RequestOptions,
    onError: (GlideException?, Boolean) -> Unit,
    onSuccess: () -> Unit
) {
    init {
        var request = Glide.with(imageView).load(photo).signature(ObjectKey(signature)).apply(options)
        if (placeHolder != -1) request = request.placeholder(placeHolder)
        if (retainSize) request = request.dontTransform()
        request.listener(listener(onError, onSuccess)).into(imageView)
    }
}
