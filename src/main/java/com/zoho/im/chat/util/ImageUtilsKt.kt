/*
 * Image and message helpers. They rotate a photo to match its EXIF orientation, read the size from
 * a message's INPUT layout, create a timestamped temp JPEG in the app's folder, and format byte
 * counts as megabytes.
 */
package com.zoho.im.chat.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface

import com.google.gson.Gson
import com.zoho.desk.conversation.pojo.Message

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Hashtable
import java.util.Locale

internal fun rotateImageFile(imageFile: File) {
    var bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
    val exif = ExifInterface(imageFile.absolutePath)
    val orientation: Int = exif.getAttributeInt(
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL
    )

    // Only the 90, 180 and 270 tags rotate the bitmap; any other tag keeps it as decoded.
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> {
            val matrix = Matrix()
            matrix.postRotate(90F)
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        ExifInterface.ORIENTATION_ROTATE_180 -> {
            val matrix = Matrix()
            matrix.postRotate(180F)
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        ExifInterface.ORIENTATION_ROTATE_270 -> {
            val matrix = Matrix()
            matrix.postRotate(270F)
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
    }

    // The file is always rewritten as JPEG at quality 100, and its EXIF data is not carried over.
    val fos = FileOutputStream(imageFile)
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
    fos.flush()
    fos.close()
}
/**
 * Only the first INPUT layout counts. Its size goes through a double because Gson reads JSON
 * numbers as doubles, so 2048 becomes 2048.0 and then 2048L. With no INPUT layout the result is 0.
 */
internal fun Message.getInputSize(): Long {
    for (layout in layouts) {
        if (layout.type == "INPUT") {
            val hash = Gson().fromJson(layout.content, Hashtable::class.java)
            return hash["size"].toString().toDouble().toLong()
        }
    }
    return 0
}

internal fun createImageFile(context: Context,appId:String): File {
    // Create an image file name
    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    val storageDir: File? = File(context.filesDir,appId)
    if (storageDir?.exists() == false) {
        storageDir.mkdir()
    }
    // createTempFile adds a random part to the name, so two files created in the same second do
    // not collide.
    return File.createTempFile(
        "JPEG_${timeStamp}_", /* prefix */
        ".jpg", /* suffix */
        storageDir /* directory */
    )
}

internal fun Long.formatSizeInMb(): String {
    // Integer division comes first, so 2,500,000 bytes gives 2500 and then 2.5, shown as "2.5MB",
    // while 999 bytes gives "0.0MB".
    val size = ((this/1000).toDouble()/1000.toDouble()).toDouble()
    return  "${size}"+"MB"
}
