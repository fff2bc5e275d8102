/*
 * Builds a fragment by reflection through its public no-arg constructor and attaches the given
 * arguments bundle.
 */
package com.zoho.im.chat.util

import android.os.Bundle
import androidx.fragment.app.Fragment

object FragmentFactory {
    fun <T : Fragment> createFragment(entityClass: Class<T>, arguments: Bundle): T {
        val fragment = entityClass.newInstance()
        fragment.arguments = arguments
        return fragment
    }
}
