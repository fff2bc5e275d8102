/*
 * Keeps the referer and user-agent strings used as request headers, and fills each one on first
 * use through ClientHeaders. The setters overwrite the stored value, and a null or empty value
 * makes the next header call build it again.
 */
package com.zoho.gc.gc_base

import android.os.Build
import android.text.TextUtils

object GcConfig {

    @JvmStatic
    fun getReferer(): String? {
        return referer
    }

    @JvmStatic
    fun setReferer(referer: String?) {
        this.referer = referer
    }

    @JvmStatic
    fun getUserAgent(): String? {
        return userAgent
    }

    @JvmStatic
    fun setUserAgent(userAgent: String?) {
        this.userAgent = userAgent
    }

    private var referer: String? = null
    private var userAgent: String? = null


    object ClientHeaders {
        @JvmStatic
        fun getRefererHeader(): String {
            if (TextUtils.isEmpty(getReferer())) {
                // The stored value is ZInternalUtil's base referer plus a version tag.
                // ZInternalUtil.setReferer has no effect here once a value is stored, unless this
                // referer is first set to null or empty.
                setReferer(ZInternalUtil.getReferer() + " v1.3.1")
            }
            return getReferer()!!
        }

        @JvmStatic
        fun getUserAgentHeader(): String {
            if (TextUtils.isEmpty(getUserAgent())) {
                setUserAgent(System.getProperty("http.agent"))
                // If the JVM http.agent property is missing or empty, a string is built from the
                // device's Build fields instead.
                if (TextUtils.isEmpty(getUserAgent())) {
                    setUserAgent("(Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + "Build/" + Build.DISPLAY + ")")
                }
            }
            return getUserAgent()!!
        }
    }
}
