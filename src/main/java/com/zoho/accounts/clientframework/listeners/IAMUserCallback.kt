package com.zoho.accounts.clientframework.listeners

import com.zoho.accounts.clientframework.IAMErrorCodes
import com.zoho.accounts.clientframework.database.UserInfo

/**
 * Callback for a current user info fetch: success receives the UserInfo, failure an IAMErrorCodes
 * value.
 */
interface IAMUserCallback {
    /**
     * This is called after the successful fetch of the current user info of the application
     */
    fun onFetchSuccessful(userInfo: UserInfo)

    /**
     * This is called when fetching the current user info of the application fails
     */
    fun onFetchFailed(error: IAMErrorCodes)
}
