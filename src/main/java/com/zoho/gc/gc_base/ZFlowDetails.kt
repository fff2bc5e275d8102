/*
 * Process-wide holder for the loaded flows, welcome text, bot name and a custom-flow flag.
 */
package com.zoho.gc.gc_base

import java.util.ArrayList

object ZFlowDetails {
    var flows: List<ZFlow> = ArrayList()
    var welcomeMessage: String = ""
    var botName: String = ""
    var isCustomFlowLoaded: Boolean = false
}
