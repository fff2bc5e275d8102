/*
 * Connects the Desk portal SDK to the chat libraries: the GC widget, business messaging and the
 * answer bot. The registrar registers clear-data and authentication contracts with the portal API.
 * When either contract fires, each chat channel whose id is stored in ZohoDeskPrefUtil is cleared.
 * It also installs the ASAP hook, the powered-by footer, the theme and a token hook into
 * ZConfigUtil. The hook sends SaleIQ, KB and ticket actions to customFunctions and fetches article
 * summaries through the KB API. Token requests check sign-in state at the time of each request.
 */
package com.zoho.desk.asap.livechat.util

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import androidx.appcompat.content.res.AppCompatResources
import com.zoho.answerbot.ZohoDeskAnswerBot
import com.zoho.chat.ui.BusinessMessaging
import com.zoho.desk.asap.api.ZDPortalCallback
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.api.ZDPortalKBAPI
import com.zoho.desk.asap.api.ZohoDeskPortalSDK
import com.zoho.desk.asap.api.response.KBArticle
import com.zoho.desk.asap.api.util.ZohoDeskAPIImpl
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil
import com.zoho.desk.asap.common.utils.DeskCommonUtil
import com.zoho.desk.asap.common.utils.ZDPTheme
import com.zoho.desk.asap.common.utils.ZDPThemeType
import com.zoho.desk.asap.livechat.R
import com.zoho.desk.common.ZohoDeskCommonUtil
import com.zoho.gc.ZohoGC
import com.zoho.gc.gc_base.ZConfigUtil
import com.zoho.gc.gc_base.ZDChatCallback
import com.zoho.gc.gc_base.ZDTheme
import com.zoho.gc.gc_base.ZDThemeType

/**
 * @suppress
 */
internal object AsapHookManager {

    var clearDataEnabled = false

    /**
     * Set once the clear-data contract is registered, so later registerContracts calls on this
     * object do not register it again.
     */
    var clearDataContractRegistered = false

    val registrar = AsapHookRegistrar()

    /**
     * Shared by every clearData call in this object; both outcomes are ignored, so a clear that
     * fails is neither retried nor reported.
     */
    val clearDataCallback = object : ZDChatCallback.ZDClearDataCallback {
        override fun onSuccess() {}
        override fun onFailed(exception: Exception) {}
    }


    /**
     * Starts as the Builder's defaults. AsapHookImpl reads this field at each call, so assigning a
     * new value later also changes the behaviour of hooks already handed to ZConfigUtil.
     */
    var customFunctions : ZDCustomFunctionsBuilder = ZDCustomFunctionsBuilder.Builder().build()


    internal class AsapHookRegistrar {

        companion object {

            /**
             * Runs when the portal's authentication contract fires. Each of the three channels is
             * cleared only if its stored id is non-empty, so a channel that was never configured
             * is skipped. The checks are independent, so a missing id for one channel does not
             * stop the others.
             */
            private fun clearChatData(context: Context, callbackContext: Context) {
                if (!TextUtils.isEmpty(
                        ZohoDeskPrefUtil.getInstance(context).gcWidgetId
                    )
                ) {
                    ZohoGC.clearData(context, ZohoDeskPrefUtil.getInstance(context).gcWidgetId, clearDataCallback)
                }

                if (!TextUtils.isEmpty(ZohoDeskPrefUtil.getInstance(context).getzBMBotId())) {
                    BusinessMessaging.clearData(
                        context, ZohoDeskPrefUtil.getInstance(
                            context
                        ).getzBMBotId(), clearDataCallback
                    )
                }
                if (!TextUtils.isEmpty(ZohoDeskPrefUtil.getInstance(context).getAnswerBotBotId())) {
                    ZohoDeskAnswerBot.clearData(
                        context, ZohoDeskPrefUtil.getInstance(
                            context
                        ).answerBotBotId, clearDataCallback
                    )
                }
            }

            /**
             * Runs when the portal's clear-data contract fires. It clears the same channels after
             * the same stored-id checks as clearChatData.
             */
            private fun onClearDataRequested(context: Context, callbackContext: Context) {
               if (!TextUtils.isEmpty(
                        ZohoDeskPrefUtil.getInstance(context).gcWidgetId
                    )
                ) {
                    ZohoGC.clearData(context, ZohoDeskPrefUtil.getInstance(context).gcWidgetId, clearDataCallback)
                }

                if (!TextUtils.isEmpty(ZohoDeskPrefUtil.getInstance(context).getzBMBotId())) {
                    BusinessMessaging.clearData(
                        context, ZohoDeskPrefUtil.getInstance(
                            context
                        ).getzBMBotId(), clearDataCallback
                    )
                }
                if (!TextUtils.isEmpty(ZohoDeskPrefUtil.getInstance(context).getAnswerBotBotId())) {
                    ZohoDeskAnswerBot.clearData(
                        context, ZohoDeskPrefUtil.getInstance(
                            context
                        ).answerBotBotId, clearDataCallback
                    )
                }
            }


            /**
             * A token is fetched only for a signed-in user whose login covers the enhanced scope.
             * Otherwise chat goes on as guest. A failed token fetch reaches the hook's onFailed.
             */
            fun resolveAuthToken(context: Context, hook: ZDChatCallback.ZDTokenHook) {
                if (ZohoDeskPortalSDK.getInstance(context).isUserSignedIn && ZohoDeskAPIImpl.getInstance().isLoggedInAfterScopeEnhanced) {
                   ZohoDeskAPIImpl.getInstance().getToken(TokenCallbackAdapter(hook))
                }else{
                    hook.goAsGuest()
                }
            }
        }

        // The clear-data contract is registered only when the API instance is non-null and the
        // flag is still unset, so at most once. The authentication contract is registered again on
        // every call.
        fun registerContracts(context: Context) {

            if (ZohoDeskAPIImpl.getInstance() != null) {
              if (!clearDataContractRegistered) {
                  ZohoDeskAPIImpl.getInstance()
                      .registerClearDataContract { context2 -> onClearDataRequested(context,context2) }
                  clearDataContractRegistered = true
              }
            }
            registerAuthenticationContract2(context)
        }

        // The lambda captures the context passed here and hands it to clearChatData as the first
        // argument, alongside the one the contract supplies.
        fun registerAuthenticationContract2(context: Context) {
            ZohoDeskAPIImpl.getInstance()
                .registerAuthenticationContract { context2 -> clearChatData(context,context2) }
        }

        // Installs a hook carrying the SaleIQ flag for this app id. Footer content is set only
        // when the common util enables the powered-by footer and the stored preferences allow the
        // tag; otherwise no footer is set here.
        fun configureAsapHook(saleIqEnabled : Boolean, appId: String, context: Context) {
            ZConfigUtil.setASAPHook(appId, AsapHookImpl(saleIqEnabled))

            val showPoweredBy = DeskCommonUtil.getInstance().isPoweredByFooterEnabled && ZohoDeskPrefUtil.getInstance(context).showZohoTag()
            if(showPoweredBy){
                val icon = AppCompatResources.getDrawable(context, R.drawable.zdp_ic_powered_by_desk)
                val iconWidth = ZohoDeskCommonUtil.dpToPx(context,11)
                val iconHeight = ZohoDeskCommonUtil.dpToPx(context,14)
                val poweredBy = context.getString(R.string.DeskPortal_Label_powered_by)
                // The text is the powered-by label, five spaces, then the ASAP label; the icon is
                // drawn over one of those spaces.
                var builder = SpannableStringBuilder().apply {
                    append(poweredBy)//  Powered by
                    append("     ")
                    append(context.getString(R.string.DeskPortal_Label_asap))
                }
                val iconSpan = if(icon != null){
                    icon.setBounds(0, 0, iconWidth, iconHeight)
                    ImageSpan(icon, DynamicDrawableSpan.ALIGN_BASELINE)
                }else{
                    null
                }
                // For a 10-character label the spaces sit at indices 10 to 14. The icon span
                // covers index 12, the middle space, which leaves two spaces on each side.
                builder.setSpan(iconSpan, poweredBy.length + 2, poweredBy.length + 3 , Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                // The size and colour spans both run from 0 to the full length, so they cover both
                // labels.
                builder.setSpan(RelativeSizeSpan(1.15f), 0, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(ForegroundColorSpan(DeskCommonUtil.getInstance().textColorSecondary), 0, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                ZConfigUtil.setFooterContent(builder)
            }
        }

        // Any ASAP theme type other than DARK or LIGHT leaves the chat on SYSTEM.
        fun applyTheme() {
            var zdThemeType = ZDThemeType.SYSTEM
            val asapThemeType =  DeskCommonUtil.getInstance().getAsapThemeType()
            if(asapThemeType == ZDPThemeType.DARK){
                zdThemeType = ZDThemeType.DARK
            }else if(asapThemeType == ZDPThemeType.LIGHT){
                zdThemeType = ZDThemeType.LIGHT
            }
            ZConfigUtil.setThemeType(zdThemeType)

            val darkTheme = DeskCommonUtil.getInstance().getDarkThemeBuilder()
            val lightTheme = DeskCommonUtil.getInstance().getLightThemeBuilder()
            // Both palettes are passed, dark first and then light; each one carries its own
            // isDarkMode flag into ZDTheme.Builder.
            ZConfigUtil.setThemeBuilder(toZdTheme(darkTheme))
            ZConfigUtil.setThemeBuilder(toZdTheme(lightTheme))
        }

        // Builds a chat theme that keeps the ASAP theme's dark-mode flag and copies its colours
        // through one setter each.
        fun toZdTheme(theme: ZDPTheme): ZDTheme{
            return ZDTheme.Builder(theme.isDarkMode)
                .setColorPrimary(theme.getColorPrimary())
                .setColorPrimaryDark(theme.getColorPrimaryDark())
                .setColorAccent(theme.getColorAccent())
                .setWindowBackground(theme.getItemBackground())
                .setLeftBubbleColor(theme.getWindowBackground())
                .setTextColorPrimary(theme.getTextColorPrimary())
                .setTextColorSecondary(theme.getTextColorSecondary())
                .setColorOnPrimary(theme.getColorOnPrimary())
                .setIconTint(theme.getIconTint())
                .setDividerColor(theme.getDivider())
                .setListSelectorColor(theme.getListSelector())
                .setHintColor(theme.getHint())
                .setFormFieldBorder(theme.getFormFieldBorder())
                .setErrorColor(theme.getErrorColor())
                .build()
        }

        // The lambda calls resolveAuthToken for each token request, so sign-in and scope are
        // checked at request time, not when the hook is set. It keeps the context given here.
        fun configureTokenHook(appId: String, context: Context) {
            ZConfigUtil.setTokenHook(appId) { hook ->
                resolveAuthToken(context, hook)
            }
        }

        // Handed to ZConfigUtil by configureAsapHook. The SaleIQ, KB and ticket actions are
        // delegated to whatever customFunctions holds when the call happens.
        class AsapHookImpl(private val saleIqEnabled: Boolean): ZDChatCallback.ZDAsapHook {

            override fun showSaleIqChat(activity: Activity) {
                customFunctions.showSaleIqChat.invoke(activity)
            }

            override fun isSaleIqEnabled(): Boolean {
                return saleIqEnabled
            }

            override fun showKbDetails(activity: Activity, permaLink: String) {
                customFunctions.openKbAction.invoke(activity,permaLink)
            }

            override fun showSubmitTicket(
                activity: Activity,
                ticketJsonString: String,
                formJsonString: String,
                zdTicketSuccess: ZDChatCallback.ZDAsapHook.ZDTicketSuccess
            ) {
                customFunctions.showSubmitTicket.invoke(activity,ticketJsonString,formJsonString, zdTicketSuccess)
            }

            /**
             * Uses the last path segment as the permalink only when the path contains /articles/.
             * For /portal/en/kb/articles/reset-password that segment is reset-password; for any
             * other path the request is sent with empty params.
             */
            override fun getArticleDetails(
                articleLink: String,
                onSuccess: ZDChatCallback.ZDAsapHook.ZDArticleSuccess
            ) {
                val params = HashMap<String, String>()
                val permaLink = Uri.parse(articleLink)

                if (permaLink.path!!.contains("/articles/")) {
                    val paths = permaLink.pathSegments
                    params["permalink"] = paths[paths.size - 1]
                }
                ZDPortalKBAPI.getArticleDetailsWithPermalink(
                    ArticleDetailsCallbackAdapter(
                        onSuccess,
                        articleLink
                    ), params)
            }

            /**
             * On success, returns the link the chat asked about together with the article's title
             * and summary. When the fetch fails, the success callback is not called at all.
             */
            class ArticleDetailsCallbackAdapter(private val success: ZDChatCallback.ZDAsapHook.ZDArticleSuccess, private val articleLink: String): ZDPortalCallback.ArticleDetailsCallback{

                override fun onArticleDetailsDownloaded(kbArticle: KBArticle) {
                    success.onSuccess(articleLink,kbArticle.title,kbArticle.summary)
                }

                override fun onException(exception: ZDPortalException) {
                    //NO-OP
                }

            }
        }

        // Bridges the portal's token callback to the chat token hook; resolveAuthToken creates one
        // for each signed-in token request.
        class TokenCallbackAdapter(private val hook: ZDChatCallback.ZDTokenHook): ZDPortalCallback.ZDPortalTokenCallback{

            /**
             * Passes the token through unchanged. On exception the hook is told it failed.
             */
            override fun onTokenSuccess(token: String) {
               hook.onTokenReceived(token)
            }

            override fun onException(exception: ZDPortalException) {
                hook.onFailed(exception)
            }

        }
    }
}
