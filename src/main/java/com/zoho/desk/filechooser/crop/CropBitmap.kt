package com.zoho.desk.filechooser.crop

import android.graphics.Bitmap
import android.widget.ImageView

/*
 * Crop the bitmap based on cropping area and generating a bitmap relative to the target imageview
 */
fun cropToPreview(src: Bitmap, cropArea: CropView.CropArea, preview: ImageView): Bitmap {
    // Crop coordinates are in view pixels, so the source is first scaled to the displayed size.
    // The crop rectangle must lie within desiredWidth x desiredHeight, or createBitmap throws.
    val cropped = Bitmap.createBitmap(
        Bitmap.createScaledBitmap(
            src, cropArea.desiredWidth, cropArea.desiredHeight
            , true
        ),
        cropArea.cropX,
        cropArea.cropY,
        cropArea.cropWidth,
        cropArea.cropHeight
    )
    val previewAspectRatio = cropArea.cropWidth.toFloat() / cropArea.cropHeight
    val previewWidth = preview.width
    // Keeps the crop's aspect ratio. For example, a 300x150 crop with a 600px-wide preview gives a
    // height of 300. The preview must already be laid out, with a width above 0.
    val previewHeight = (previewWidth / previewAspectRatio).toInt()
    val previewBitmap = Bitmap.createScaledBitmap(cropped, previewWidth, previewHeight, true)
    return previewBitmap
}
