/*
 * Builds the community dashboard: a two-page pager of categories and recent topics, with a tab bar
 * and toolbar shown or hidden by the landing-page preference. canShowPagerTitle is the shared
 * state; bindItems and bindTopNavigation store the tab bar and toolbar views and hide them by the
 * current flag. After getZPlatformHeaderData syncs preferences, changeTabBarVisibility applies the
 * new flag to the stored views. Navigation results passed back to this screen can forward
 * navigation, reveal the tabs, relay the chosen category id or toggle toolbar progress.
 */
package com.zoho.desk.asap.asap_community.databinders

import android.content.Context
import android.os.Bundle
import com.zoho.desk.asap.asap_community.R
import com.zoho.desk.asap.asap_community.entities.CommunityCategoryEntity
import com.zoho.desk.asap.asap_community.repositorys.CommunityAPIRepo
import com.zoho.desk.asap.common.databinders.ZDPortalDetailsBinder
import com.zoho.desk.asap.common.utils.ZDPCommonConstants
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformNavigationData
import com.zoho.desk.platform.binder.core.data.ZPlatformPageContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnDetailUIHandler
import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnNavigationHandler
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPSegmentType
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPUIStateType

class CommunityDashboardBinder(private val c : Context) : ZDPortalDetailsBinder(c, ZDPCommonConstants.COMMUNITY_ID) {

    /**
     * Starts false, so the tab bar and toolbar stay hidden until preferences sync or a result
     * reveals them.
     */
    private var canShowPagerTitle: Boolean = false
    private var tabBarView: ZPlatformViewData? = null
    private var toolbarParent: ZPlatformViewData? = null
    private var communityRepository = CommunityAPIRepo.getInstance(c)
    private var selectedCategory : CommunityCategoryEntity? = null

    /**
     * Either view may still be null if it has not been bound; it then takes the flag when
     * bindItems or bindTopNavigation runs.
     */
    private fun changeTabBarVisibility(){
        tabBarView?.let {
            it.setHide(!canShowPagerTitle)
            getUiHandler()?.updateSegmentItemUI(ZPSegmentType.container, it)
        }
        toolbarParent?.let {
            it.setHide(!canShowPagerTitle)
            getUiHandler()?.updateSegmentItemUI(ZPSegmentType.topNavigationBar, it)
        }
    }

    override fun bindItems(
        data: ZPlatformContentPatternData,
        items: ArrayList<ZPlatformViewData>
    ): ArrayList<ZPlatformViewData> {
        items.forEach {item ->
            when(item.key) {
                "communityTypeTabBar" -> {
                    item.setHide(!canShowPagerTitle)
                    tabBarView = item
                }
                "categories" -> {
                   item.setData(getDeskCommonUtil().getString(getContext(), R.string.DeskPortal_Helpcenter_sections_subheading))
                }
                "communityTopicListScreen" -> {
                    item.setData(getDeskCommonUtil().getString(getContext(), R.string.DeskPortal_Community_lable_recent))
                }
                "community-TabViewPagingLayout" -> {
                    // Paging by swipe is off only when the landing preference is "ALLCATEGORY",
                    // matching the hidden tab bar in that case.
                    item.setData(scrollEnabled = communityRepository.getLandingPagePreference() != "ALLCATEGORY")
                }
            }
        }
        return items
    }

    override fun bindTopNavigation(items: ArrayList<ZPlatformViewData>): ArrayList<ZPlatformViewData> {
        val item = items.find { it.key == "topNavigationHolder" }
        if(item != null) {
            toolbarParent = item
            item.setHide(!canShowPagerTitle)
        }
        // The base binding still runs on all items after the toolbar holder is stored.
        return super.bindTopNavigation(items)
    }

    override fun getZPlatformHeaderData(
        onHeaderSuccess: (ZPlatformContentPatternData) -> Unit,
        onFail: (ZPUIStateType) -> Unit
    ) {
        // On success the tabs show unless the preference is "ALLCATEGORY" and an empty header is
        // delivered; on failure the tabs are shown and the failure is reported.
        communityRepository.syncPreferences( onSuccess = {
            canShowPagerTitle = communityRepository.getLandingPagePreference() != "ALLCATEGORY"
            onHeaderSuccess.invoke(ZPlatformContentPatternData("", ""))
            changeTabBarVisibility()
        }, onFailure = {
            canShowPagerTitle = true
            changeTabBarVisibility()
            invokeOnFail(onFail, it)
        })
    }

    override fun getZPlatformViewPagerData(
        recordId: String,
        fieldName: String
    ): ArrayList<ZPlatformPageContentPatternData> {
        // The pager always has these two pages, with ids "1" and "2" and their screen keys.
        val pageList = arrayListOf<ZPlatformPageContentPatternData>()
        val page1 = ZPlatformPageContentPatternData("1", "communityCategoryListScreen")
        page1.setPageTitle(getDeskCommonUtil().getString(
            getContext(),
            R.string.DeskPortal_Helpcenter_sections_subheading
        ))
        pageList.add(page1)

        val page2 = ZPlatformPageContentPatternData("2", "communityTopicChildListScreen")
        page2.setPageTitle(getDeskCommonUtil().getString(
            getContext(),
            R.string.DeskPortal_Community_lable_recent
        ))
        pageList.add(page2)
        return pageList
    }

    override fun onResultData(requestKey: String, data: Bundle?) {
        super.onResultData(requestKey, data)
        when(requestKey){
            "communityPasson" -> {
                data?.let {
                    // When the result carries a screenId, navigation passes the whole bundle on to
                    // that screen and finishes this one.
                    val navkey = it.getString("screenId")
                    navkey?.let {
                        getNavHandler()?.startNavigation(ZPlatformNavigationData.invoke().passOn().setNavigationKey(it).passData(data).finishCurrentScreen().build())
                    }
                }
                data?.let { it ->
                    it.getBoolean("communityPasson").takeIf { it != true }?.let {
                        canShowPagerTitle = true
                        changeTabBarVisibility()
                    }
                }
            }
            "reqCommunityCategId" -> {
                data?.let {
                    // Relays the bundle with the chosen category id on to this screen's own result
                    // listeners.
                    getNavHandler()?.setResult("reqCommunityCategId", data) // Category id
                }
            }
            "isBgRefreshing" -> {
                data?.let {
                    showHideToolbarProgress(it.getBoolean("isBgRefreshing"))
                }
            }
        }
    }

    override fun initialize(
        extras: Bundle?,
        onSuccess: () -> Unit,
        onFail: (ZPUIStateType) -> Unit,
        detailUIHandler: ZPlatformOnDetailUIHandler,
        navigationHandler: ZPlatformOnNavigationHandler
    ) {
        super.initialize(extras, onSuccess, onFail, detailUIHandler, navigationHandler)
        setScreenTitle(getDeskCommonUtil().getString(getContext(), R.string.DeskPortal_Dashboard_community_title))
        getUiHandler()?.renderSegmentUI(ZPSegmentType.topNavigationBar)
        getUiHandler()?.renderSegmentUI(ZPSegmentType.container)
        getUiHandler()?.renderSegmentUI(ZPSegmentType.bottomNavigationBar)

        // Subscribing is needed for the "isBgRefreshing" branch of onResultData to receive
        // results.
        getNavHandler()?.subscribeForResult("isBgRefreshing")
    }

    override fun resumeFromBackStack() {
        super.resumeFromBackStack()
        val bundle = Bundle()
        // Publishing null ids on return from the back stack clears the category and subcategory
        // selection for listeners of "reqCommunityCategId".
        bundle.putString("communityCategId", null)
        bundle.putString("communitySubCategoryId", null)
        getNavHandler()?.setResult("reqCommunityCategId", bundle)
    }

    override fun retryAction() {
        super.retryAction()
        // The UI is refreshed after the base retry so the segments are rebuilt.
        getUiHandler()?.refresh()
    }

}
