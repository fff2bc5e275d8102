/*
 * Lists the followers of one community category, page by page. initialize reads the category id
 * from the screen extras, and each data fetch sets the empty-list messages and asks the community
 * repository for followers starting at the base binder's current offset.
 */
package com.zoho.desk.asap.asap_community.databinders

import android.content.Context
import android.os.Bundle
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.api.response.ASAPUser
import com.zoho.desk.asap.asap_community.R
import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnListUIHandler
import com.zoho.desk.platform.binder.core.handlers.ZPlatformOnNavigationHandler
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPUIStateType

class CategoryFollowersBinder(c: Context) : CommunityBaseBinder(c) {

    /**
     * "-1" is kept as the id whenever no category id arrives in the extras.
     */
    private var categId = "-1"

    override fun initialize(
        extras: Bundle?,
        onSuccess: () -> Unit,
        onFail: (ZPUIStateType) -> Unit,
        listUIHandler: ZPlatformOnListUIHandler,
        navigationHandler: ZPlatformOnNavigationHandler
    ) {
        super.initialize(extras, onSuccess, onFail, listUIHandler, navigationHandler)
        // Falls back to "-1" when extras are null or the key is missing or null.
        categId = extras?.getString("communityCategId", "-1") ?: "-1"
    }

    override fun triggerDataFetch(
        onSuccess: (List<ASAPUser>, Boolean) -> Unit,
        onFailure: (ZDPortalException) -> Unit
    ) {
        setNoDataErrorHeaderRes(R.string.DeskPortal_Errormsg_no_followers)
        // The empty-list state shows only the header message, with a blank description.
        setNoDataErrorDescRes("")
        // The success and failure callbacks go straight to the repository, so the base binder
        // receives the follower list and its Boolean flag unchanged.
        getCommunityRepository().getCategoryFollowers(
            categId,
            getFromIdx(),
            onSuccess,
            onFailure
        )
    }
}
