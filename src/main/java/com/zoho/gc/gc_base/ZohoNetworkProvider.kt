/*
 * Builds OkHttp client builders with two-minute read, connect and write timeouts, HTTP/1.1 only,
 * and a BASIC logging interceptor that sends output to Logger. Every read of clientBuilder returns
 * a new builder. For each request, HeaderLoggingInterceptor adds user-agent, referer and service
 * headers, taking the first two from GcConfig.ClientHeaders, and then passes the rewritten request
 * down the chain.
 */
package com.zoho.gc.gc_base

import com.zoho.gc.gc_base.GcConfig.ClientHeaders

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

open class ZohoNetworkProvider {

    companion object {
        val clientBuilder: OkHttpClient.Builder
            get() {
                val interceptor =
                    HttpLoggingInterceptor { message -> Logger.checkAndLogMessage(message) }.setLevel(
                        HttpLoggingInterceptor.Level.BASIC
                    )
                val builder = OkHttpClient.Builder()
                builder.readTimeout(2, TimeUnit.MINUTES)
                    .connectTimeout(2, TimeUnit.MINUTES)
                    .writeTimeout(2, TimeUnit.MINUTES)
                    .protocols(listOf(Protocol.HTTP_1_1))
                builder.addInterceptor(interceptor)
                // The interceptor keeps a handle to this same builder and logging interceptor so
                // it can add logging back to the builder later.
                builder.addInterceptor(HeaderLoggingInterceptor(builder, interceptor))
                return builder
            }


        class HeaderLoggingInterceptor(private val builder: OkHttpClient.Builder, private val interceptor: HttpLoggingInterceptor) : Interceptor {

            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val requestBuilder = request.newBuilder()
                // If OkHttp rejects one header value, the headers after it in this block are not
                // added. The request still goes ahead with the headers already added.
                try {
                    // addHeader appends rather than replaces, so any user-agent header the caller
                    // already set stays next to this one.
                    requestBuilder.addHeader("user-agent", ClientHeaders.getUserAgentHeader())
                    requestBuilder.addHeader("referer", ClientHeaders.getRefererHeader())
                    requestBuilder.addHeader("X-ZOHO-SERVICE", "gc-android-sdk")
                }catch (_:IllegalArgumentException){
                    // Header values rejected by OkHttp are skipped.
                }
                // Changing the builder here only affects clients built from it afterward. The
                // chain that is already running is not affected.
                if (Logger.isLogsEnabled && !builder.interceptors().contains(interceptor)) {
                    builder.addInterceptor(interceptor)
                }
                val response = chain.proceed(requestBuilder.build())
                return response
            }
        }

    }


}
