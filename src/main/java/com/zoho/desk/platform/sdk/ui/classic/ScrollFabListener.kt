/*
 * Hides or shows floating action buttons as a RecyclerView scrolls, looking up each id from one of
 * two lists inside the container and calling hide or show on matches.
 */
package com.zoho.desk.platform.sdk.ui.classic

import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import android.view.ViewGroup

class ScrollFabListener(
    private val hideOnScrollIds: ArrayList<String>,
    private val showOnScrollIds: ArrayList<String>,
    private val container: ViewGroup?
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // A dy of 0 takes the show branch; non-button views and a null container are skipped.
        if (dy > 0) {
            // User is scrolling down, hide the floating buttons
            hideOnScrollIds.forEach {
                (container?.getViewByUid(it) as? FloatingActionButton)?.hide()
            }
        } else {
            // User is scrolling up, show the floating buttons
            showOnScrollIds.forEach {
                (container?.getViewByUid(it) as? FloatingActionButton)?.show()
            }
        }
    }
}
