package com.zoho.desk.asap.utils

/* Stand-in for the help-desk portal SDK (not the real SDK): the app's configuration of the
   portal's home (which cards it shows); none is set here, so the home shows every card the
   portal has. */
class ZDPortalHomeUtil private constructor() {

    /** Which cards of the home are on. */
    class HomeConfig {
        var isKBEnabled = true
        var isCommunityEnabled = true
        var isSubmitTicketEnabled = true
        var isAddTopicEnabled = true
        var isLiveChatEnabled = true
        var isChatBotEnabled = true
        var isAnswerBotEnabled = true
        var isBMEnabled = true
        var isMyTicketsEnabled = true
    }

    private var config: HomeConfig? = null

    fun getCurrentConfig(): HomeConfig? = config

    companion object {
        private val instance = ZDPortalHomeUtil()

        @JvmStatic
        fun getInstance() = instance
    }
}
