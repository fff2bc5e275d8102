package com.zoho.desk.asap.kb.utils

import android.content.Context
import com.zoho.desk.asap.common.ZDPortalConfiguration
import com.zoho.desk.asap.kb.entities.KBArticleEntity
import java.util.Locale

/* Stand-in for the help-desk portal SDK (not the real SDK): the knowledge base's locale and the
   article previews (5 per list) it keeps per category. */
class KBUtils {
    val mostViewedArticlesCache = HashMap<String, List<KBArticleEntity>>()
    val popularArticlesCache = HashMap<String, List<KBArticleEntity>>()
    val recentArticlesCache = HashMap<String, List<KBArticleEntity>>()

    /** The portal language (ZDPortalConfiguration.setLanguage), else the device's. */
    fun locale(context: Context): String = ZDPortalConfiguration.getLanguage() ?: Locale.getDefault().language

    companion object {
        var instance: KBUtils? = null
    }
}
