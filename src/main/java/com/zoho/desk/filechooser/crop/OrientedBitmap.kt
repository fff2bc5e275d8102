/*
 * Decodes an image file and returns a copy turned and mirrored according to its EXIF orientation
 * tag so that it appears upright. A missing file raises FileNotFoundException and an undecodable
 * one raises IOException. With no tag, or a tag not listed, the matrix stays identity.
 */
package com.zoho.desk.filechooser.crop

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/*
 * Reorienting the bitmap if orientation meta data available in Exif Interface
 */
fun loadOrientedBitmap(file: File): Bitmap {
    if (!file.exists())
        throw FileNotFoundException("File Not Found")

    val bitMapOpt = BitmapFactory.Options()
    val bitMap: Bitmap = BitmapFactory.decodeFile(file.absolutePath, bitMapOpt)
        ?: throw IOException("Unable to decode image")

    if (!file.exists())
        throw FileNotFoundException("File Not Found")

    val exifInterface = ExifInterface(file.absolutePath)
    val orientation = exifInterface.getAttributeInt(
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_UNDEFINED
    )

    val width = bitMap.width
    val height = bitMap.height
    val matrix = Matrix()
    // Each case maps a tag to the transform that undoes it; flips combine a rotation with a
    // horizontal mirror, for example 180 degrees then a mirror gives a vertical flip.
    when (orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
            matrix.setScale(-1F, 1F)
        }
        ExifInterface.ORIENTATION_ROTATE_180 -> {
            matrix.setRotate(180F)
        }
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
            matrix.setRotate(180F)
            matrix.postScale(-1F, 1F)
        }
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            matrix.setRotate(90F)
            matrix.postScale(-1F, 1F)
        }
        ExifInterface.ORIENTATION_ROTATE_90 -> {
            matrix.setRotate(90F)
        }
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            matrix.setRotate(-90F)
            matrix.postScale(-1F, 1F)
        }
        ExifInterface.ORIENTATION_ROTATE_270 -> {
            matrix.setRotate(-90F)
        }
    }
    // Filtering smooths the resampled pixels; a 90-degree turn swaps the result's width and
    // height.
    val bitMapReoriented =
        Bitmap.createBitmap(bitMap, 0, 0, width, height, matrix, true)

    return bitMapReoriented
}
