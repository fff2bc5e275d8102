package com.zoho.im.chat.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Stand-in: a Retrofit callback told when a call starts, succeeds (2xx) or fails. */
abstract class ResponseCallback<T> : Callback<T> {
    open fun onStart() {}

    abstract fun onSuccess()

    open fun onFailure(exception: Throwable) {}

    override fun onResponse(call: Call<T>, response: Response<T>) {
        if (response.isSuccessful) onSuccess() else onFailure(RuntimeException("HTTP ${response.code()}"))
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        onFailure(t)
    }
}
