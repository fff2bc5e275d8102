/*
 * Turns a comma-separated list of accepted file types into the MIME types Android knows for them.
 */
package com.zoho.im.chat.util

import android.webkit.MimeTypeMap

internal fun parseAcceptedMimeTypes(acceptedType: String): Array<String> {
    var acceptedMimeTypes = acceptedType.replace("file/".toRegex(),"")

    // For "file/jpg,file/png," the split gives jpg, png and a trailing empty entry, which
    // dropLastWhile removes.
    return acceptedMimeTypes.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        .run {
            val mimeTypes: ArrayList<String> = ArrayList()
                for (extension in this) {
                    // Extensions MimeTypeMap does not know are skipped, so the result can be
                    // shorter than the input or empty.
                    if (MimeTypeMap.getSingleton().hasExtension(extension)) {
                        mimeTypes.add(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension))
                    }
                }
            mimeTypes.toTypedArray()
        }
}
