package com.zoho.desk.conversation.chat.util

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

/**
 * Loads images with rounded corners using Glide.
 */
object RoundedImageLoader {

    /**
     * Load image with rounded corners
     */
    @JvmStatic
    fun loadRoundedImage(imageView: ImageView, path: String) {
        // CenterCrop runs before RoundedCorners so the rounding applies to the cropped image. The
        // radius of 8 is in pixels, so corners look smaller on denser screens.
        Glide.with(imageView.context)
            .load(path)
            .apply(RequestOptions())
            .transform(
                CenterCrop(),                // crop image from center
                RoundedCorners(8)            // corner radius in pixels
            )
            .into(imageView)
    }
}
