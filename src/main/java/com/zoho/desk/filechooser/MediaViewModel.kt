/*
 * Reads media rows from a cursor on an IO coroutine, turning each row's path, MIME type and
 * display name into a MediaFile. The finished list is then published through the files LiveData.
 * The private loading flag, set through setLoading, sits beside this and is read while each item
 * is built.
 */
package com.zoho.desk.filechooser

import android.database.Cursor
import android.provider.MediaStore

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MediaViewModel: ViewModel() {

    /**
     * Observers receive the whole list at once, never row by row.
     */
    @JvmField
    var files: MutableLiveData<ArrayList<MediaFile>> = MutableLiveData()
    private var loading = false

    fun loadFiles(cursor: Cursor) {
        CoroutineScope(Dispatchers.IO).launch {
            val list = arrayListOf<MediaFile>()
            // An empty cursor skips the loop entirely, so observers still get an empty list rather
            // than no update.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    MediaFile().apply {
                        path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA))
                        mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE))
                        name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
                        loading = getLoading()
                    }.let { list.add(it) }
                    cursor.moveToNext()
                }
                cursor.close()
            }
            // postValue is needed because this coroutine runs on an IO thread, where setValue is
            // not allowed.
            files.postValue(list)
        }
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    private fun getLoading() = this.loading
}
