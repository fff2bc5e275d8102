/*
 * Describes one flow by org, flow id, domain and display name, plus mutable session variables.
 */
package com.zoho.gc.gc_base

import java.util.ArrayList
import java.util.HashMap

data class ZFlow(
    val orgId: String,
    val flowId: String,
    val domain: String,
    val displayName : String,
    var sessionVariables: java.util.ArrayList<HashMap<String,Any>> = ArrayList()
)
