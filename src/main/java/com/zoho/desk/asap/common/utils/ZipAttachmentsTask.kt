/*
 * Writes each file path held by the attachment util into one zip at the given content URI, then
 * calls onComplete on the main thread. Entry names drop the directory and the text up to the first
 * underscore. Files that end up with the same name are numbered, except the first. On any failure
 * the stream and descriptor are closed, the partly written zip is deleted and the exception is
 * rethrown, so onComplete runs only after success.
 */
package com.zoho.desk.asap.common.utils

import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ZipAttachmentsTask(private val attachmentUtil: ZDPAttachmentUtil, private val zipFileUri: Uri, private val onComplete: () -> Unit) {

    suspend fun zipAttachments() {
        val deskFileHandler = attachmentUtil.deskFileHandler
        val filesPath = attachmentUtil.filesArray
        var parcelFileDescriptor: ParcelFileDescriptor? = null
        var zipStream: ZipOutputStream? = null
        try {
            // Mode "w" opens the URI for writing; the finally block closes this descriptor whether
            // or not zipping succeeded.
            parcelFileDescriptor = deskFileHandler.context.contentResolver.openFileDescriptor(zipFileUri, "w")
            val zipOutputStream = ZipOutputStream(
                BufferedOutputStream(
                    FileOutputStream(
                        parcelFileDescriptor?.fileDescriptor
                    )
                )
            )
            zipStream = zipOutputStream

            // Group files by their name without the path and the prefix up to the first '_'
            val sameNameFiles = mutableMapOf<String, MutableList<String>>()

            filesPath.forEach { fileURL ->
                val fileName = fileURL.substringAfterLast("/").substringAfter("_")
                if (sameNameFiles[fileName] == null) {
                    sameNameFiles[fileName] = mutableListOf(fileURL)
                } else {
                    sameNameFiles[fileName]?.add(fileURL)
                }
            }

            sameNameFiles.forEach { entryMap ->
                entryMap.value.forEachIndexed { index, filePath ->
                    var modifiedName = entryMap.key
                    // Later files with the same name get an index before the extension
                    if (index != 0) {
                        // The split is at the first dot, and a name without a dot gives an empty
                        // extension. For example, the third "report.pdf" becomes "report(2).pdf",
                        // the second "a.tar.gz" becomes "a(1).tar.gz" and the second "notes"
                        // becomes "notes(1)".
                        val oldExtension = entryMap.key.substringAfter(".").let { ex ->
                            if (ex == entryMap.key) {
                                ""
                            } else {
                                ex
                            }
                        }
                        modifiedName = "${entryMap.key.substringBefore(".")}($index)${if (oldExtension.isEmpty()) "" else ".$oldExtension"}"
                    }
                    val file = File(filePath)
                    // Each file is held fully in memory, in an array sized from its length, before
                    // its entry is written.
                    val data = ByteArray(file.length().toInt())
                    BufferedInputStream(FileInputStream(file)).use { fileInputStream ->
                        fileInputStream.read(data)
                        zipOutputStream.putNextEntry(ZipEntry(modifiedName))
                        zipOutputStream.write(data)
                    }
                }
            }
            zipOutputStream.flush()
            zipOutputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { zipStream?.close() }
            runCatching { parcelFileDescriptor?.close() }
            runCatching { deskFileHandler.context.contentResolver.delete(zipFileUri, null, null) }
            throw e
        } finally {
            runCatching { parcelFileDescriptor?.close() }
        }
        // This runs on the main thread only when zipping succeeded; a failure is thrown on to the
        // caller after the cleanup above.
        withContext(Dispatchers.Main) {
            onComplete()
        }
    }
}
