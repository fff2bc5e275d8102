package com.zoho.desk.filechooser

/** Stand-in: a picture, video or audio file listed by the file chooser. */
class MediaFile {
    var path: String? = null
    var mimeType: String? = null
    var name: String? = null
    var loading: Boolean = false
}
