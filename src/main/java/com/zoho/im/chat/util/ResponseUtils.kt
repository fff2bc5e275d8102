/*
 * Turns a Retrofit response into a Kotlin Result. A non-null body becomes a success. Anything else
 * becomes a failure carrying a ChatException built from the JSON error body, or from the HTTP
 * status message when that body cannot be read as JSON.
 */
package com.zoho.im.chat.util

import com.zoho.im.chat.exceptions.ChatException
import org.json.JSONObject
import retrofit2.Response

object ResponseUtils {
    val parser = ResponseParser()

    class ResponseParser {
        fun <T> parseResponse(response: Response<T>?): Result<T> {
            return try {
                // The return inside let exits parseResponse directly; a null response or a null
                // body, as with HTTP 204 or any error status, falls through to error parsing.
                response?.body()?.let {
                    return Result.success(it)
                }
                parseErrorBody(response)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

        private fun <T> parseErrorBody(response: Response<T>?): Result<T> {
            return try {
                // A null response parses as "{}", which gives a ChatException with empty message
                // and code and status 0. An empty error body is not valid JSON, so it goes to
                // fallback.
                val json = JSONObject(if (response == null) "{}" else response.errorBody()?.string().orEmpty())
                val message = if (json.has("message")) json.getString("message") else ""
                // "code" takes precedence over "errorCode": {"code":"X","errorCode":"Y"} yields
                // "X".
                val errorCode = if (json.has("code")) {
                    json.getString("code")
                } else {
                    if(json.has("errorCode")) json.getString("errorCode") else ""
                }
                Result.failure(ChatException(message, errorCode, response?.code() ?: 0))
            } catch (e: Exception) {
                // If the error body isn't JSON, the status message is reported as-is with an empty code.
                fallback(response)
            }
        }

        private fun <T> fallback(response: Response<T>?): Result<T> {
            return try {
                Result.failure(
                    ChatException(
                        response?.message(),
                        "",
                        response?.code() ?: 0
                    )
                )
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

}
