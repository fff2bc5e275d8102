package com.zoho.im.chat.network

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Stand-in: sends every request to the given domain (scheme, host and port), keeping its path and
 * query; a domain that names no port (the download worker's scheme://host) keeps the request's,
 * and a domain that is no URL leaves the request as it is.
 */
class DomainInterceptor(private val domain: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val base = domain.toHttpUrlOrNull() ?: return chain.proceed(request)
        val port = if (java.net.URI(domain).port == -1) request.url.port else base.port
        val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(port).build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
