/*
 * Formats media durations in milliseconds as clock strings and opens attachment files. A file
 * whose type mentions video, audio or image goes to an in-app preview activity, with the file's
 * path and name as extras. Any other file is passed to a system chooser. The two preview routines
 * make the same choice: one reads the type from an attachment, the other from a given string.
 */
package com.zoho.desk.conversation.util

import android.content.Context
import android.content.Intent

import androidx.appcompat.app.ActionBar

import com.zoho.desk.conversation.pojo.ZDAttachment
import com.zoho.desk.filechooser.ZDFileChooserDetailedPreviewActivity
import com.zoho.desk.filechooser.ZDFileChooserImagePreviewActivity
import com.zoho.desk.filechooser.ZDFileChooserUtil

import java.io.File
import java.util.concurrent.TimeUnit

object ZDUtil {
    
    /**
     * A var on a singleton, so an assignment is seen by every later reader in the process.
     */
    var attachmentsFolder = "ZDAttachments"
    
    /**
     * Widens to Long and reuses the same formatting.
     */
    fun getDuration(duration: Int): String = getDuration(duration.toLong())

    fun getDuration(duration: Long): String {
        // Hours appear only when there is at least one: 65,000 ms gives "01:05", and 3,725,000 ms
        // gives "01:02:05".
        return if(TimeUnit.MILLISECONDS.toHours(duration) == 0L){
            // Each part is the total in that unit minus what the larger unit already covers, which
            // keeps minutes and seconds within 0 to 59. Leftover milliseconds are dropped, and
            // digits follow the default locale.
            String.format(
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration) -
                        TimeUnit.HOURS.toMinutes(
                            TimeUnit.MILLISECONDS.toHours(
                                duration
                            )
                        ),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(
                                duration
                            )
                        )
            )
        }else{
            // Hours are not wrapped, so 90,000,000 ms, which is 25 hours, prints as "25:00:00".
            String.format(
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) -
                        TimeUnit.HOURS.toMinutes(
                            TimeUnit.MILLISECONDS.toHours(
                                duration
                            )
                        ),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(
                                duration
                            )
                        )
            )
        }
    }

    /**
     * Open detailed preview
     * @param context Context used to open the preview
     * @param file file to be previewed
     */
    fun openDetailView(context: Context, file: File, attachment: ZDAttachment) {
        // Starts with the detailed preview, which video and audio keep; image types switch to the
        // image preview.
        var activity: Class<*> =
            ZDFileChooserDetailedPreviewActivity::class.java
        // A null attachment type skips the whole block, so nothing opens.
        attachment.type?.let { fileType ->
            if (fileType?.contains("video") == true || fileType?.contains("audio") == true) {
                activity = ZDFileChooserDetailedPreviewActivity::class.java
            } else if (fileType.contains("image")) {
                activity = ZDFileChooserImagePreviewActivity::class.java
            }
            // Matching is by substring, so types such as "image/png" or "video/mp4" open in-app,
            // and every other type goes to the chooser.
            if (fileType?.contains("video") == true || fileType.contains("image") || fileType.contains("audio")) {
                val intent = Intent(context, activity)
                // The preview activity receives the absolute path under "path" and the bare file
                // name under "fileName".
                intent.putExtra("path", file.absolutePath)
                intent.putExtra("fileName", file.name)
                context.startActivity(intent)
            } else {
                try {
                    // Any exception from the chooser is swallowed, so the tap then does nothing
                    // visible.
                    ZDFileChooserUtil.openIntentChooser(context, file)
                } catch (e: Exception) {
                    // Failure to open the chooser is ignored
                }
            }
        }
        
    }

    /**
     * Open detailed preview
     * @param context Context used to open the preview
     * @param file file to be previewed
     */
    fun openDetailView(context: Context, file: File, acceptedType: String) {
        // Makes the same choice as the attachment overload, but the string cannot be null, so
        // there is no skip case.
        var activity: Class<*> =
            ZDFileChooserDetailedPreviewActivity::class.java
        
        // A type containing both "video" and "image" takes the detailed preview, because this test
        // runs first.
        if (acceptedType.contains("video") || acceptedType.contains("audio")) {
            activity = ZDFileChooserDetailedPreviewActivity::class.java
        } else if (acceptedType.contains("image")) {
            activity = ZDFileChooserImagePreviewActivity::class.java
        }
        if (acceptedType.contains("video") || acceptedType.contains("image") || acceptedType.contains(
                "audio"
            )
        ) {
            val intent = Intent(context, activity)
            intent.putExtra("path", file.absolutePath)
            intent.putExtra("fileName", file.name)
            context.startActivity(intent)
        } else {
            try {
                // As in the other overload, failures here are caught and ignored.
                ZDFileChooserUtil.openIntentChooser(context, file)
            } catch (e: Exception) {
                // Failure to open the chooser is ignored
            }
        }
    }
    
    fun setActionBarIcon(iconRes: Int, bar: ActionBar?, title: String?) {
            // A null bar is ignored. Otherwise the up button is shown with the given icon, and the
            // title is set as passed.
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true)
                bar.setHomeAsUpIndicator(iconRes)
                bar.title = title
            }
        }
    
    
}
