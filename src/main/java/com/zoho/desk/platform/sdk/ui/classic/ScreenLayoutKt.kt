/*
 * Builds a screen's view tree from its proto description, as a Fragment extension. It inflates a
 * base ConstraintLayout, then adds one of two middles pinned between the top and bottom navigation
 * wrappers: a CoordinatorLayout with a collapsing AppBarLayout header when any segment is a
 * collapsing or floating header, or a plain FrameLayout otherwise. When the drawer config has a
 * destination id, the base is wrapped in a DrawerLayout with a NavigationView. Every wrapper gets
 * a fixed resource id, which is how its slots are told apart.
 */
package com.zoho.desk.platform.sdk.ui.classic

import android.animation.ObjectAnimator
import android.animation.StateListAnimator
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.navigation.NavigationView
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPAlignment
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPScreenType
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPSegmentType
import com.zoho.desk.platform.sdk.ui.util.anyMatch
import com.zoho.desk.platform.sdk.view.R

internal fun Fragment.createScreenView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    screen: ZPlatformUIProto.ZPScreen,
    savedInstanceState: Bundle?
): View {
    // attachToRoot is false so the view stays parentless, which lets the drawer branch add it as a
    // child.
    val baseScreen = inflater.inflate(R.layout.layout_z_platform, container, false) as ConstraintLayout
    // hashCode of the same rUid string is the same on every run, so a given screen's root id is
    // stable across recreation.
    baseScreen.id = screen.rUid.hashCode()

    val c = ConstraintSet()
    val containerWrapper: ViewGroup
    val isAppBarLayout = screen.segmentsList.anyMatch { segment ->
        segment.segmentType == ZPSegmentType.collapsingHeader || segment.segmentType == ZPSegmentType.floatingHeader
    }
    // With both a top navigation bar and a header, the inflated error wrapper is removed, because
    // the app-bar branch adds a new view with the same id inside the coordinator.
    if ((screen.segmentsList
            .firstOrNull { segment -> segment.segmentType == ZPSegmentType.topNavigationBar } != null)
        && isAppBarLayout
    ) {
        baseScreen.removeView(baseScreen.findViewById<FrameLayout>(R.id.z_platform_error_wrapper))
    }
    if (isAppBarLayout) {
        // A height of 0 under ConstraintLayout means match constraints, so the wrapper fills
        // exactly the space between the two navigation wrappers connected below.
        val coordinatorLayout = CoordinatorLayout(
            baseScreen.context
        ).apply {
            id = R.id.z_platform_container_wrapper
            layoutParams = ConstraintLayout.LayoutParams(
                MATCH_PARENT,
                0
            )
        }
        containerWrapper = coordinatorLayout
        baseScreen.addView(coordinatorLayout, 0)
        val set = ConstraintSet()
        // Cloning must follow addView, since the set only captures children already present.
        set.clone(baseScreen)
        set.connect(
            containerWrapper.id, ConstraintSet.TOP,
            R.id.z_platform_top_navigation_wrapper, ConstraintSet.BOTTOM
        )
        set.connect(
            containerWrapper.id, ConstraintSet.BOTTOM,
            R.id.z_platform_bottom_navigation_wrapper, ConstraintSet.TOP
        )
        set.applyTo(baseScreen)
        val appBarLayout = AppBarLayout(
            baseScreen.context
        ).apply appBar@{
            id = R.id.z_platform_appbar_layout
            layoutParams = ViewGroup.LayoutParams(
                MATCH_PARENT,
                WRAP_CONTENT
            )
            elevation = 0f
            // The empty state set matches every state, so elevation is animated to 0 in 0 ms
            // whatever the app bar does, keeping AppBarLayout's lift shadow from appearing.
            stateListAnimator = StateListAnimator().apply {
                addState(
                    IntArray(0),//empty array is default state
                    ObjectAnimator.ofFloat(
                        /* target = */
                        this@appBar,
                        /* propertyName = */
                        "elevation",
                        0f
                    ).setDuration(0)
                )
            }
        }
        containerWrapper.addView(appBarLayout)

        val collapsingToolBar = CollapsingToolbarLayout(baseScreen.context).apply {
            id = R.id.z_platform_collapsing_toolbar
            layoutParams =
                AppBarLayout.LayoutParams(
                    AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Scroll moves the header with the content, exit-until-collapsed stops at the
                    // minimum height, and snap settles it fully open or closed when scrolling
                    // ends.
                    scrollFlags =
                        AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP or AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
                }
            // No built-in title, an instant scrim at any height, and no background or shadow, so
            // only the header wrapper's content shows.
            isTitleEnabled = false
            setScrimAnimationDuration(0)
            scrimVisibleHeightTrigger = 0
            setBackgroundColor(Color.TRANSPARENT)
            ViewCompat.setElevation(this, 0f)
        }

        appBarLayout.addView(collapsingToolBar)

        collapsingToolBar.addView(
            FrameLayout(baseScreen.context).apply {
                id = R.id.z_platform_header_wrapper
                layoutParams =
                    CollapsingToolbarLayout.LayoutParams(
                        MATCH_PARENT,
                        WRAP_CONTENT
                    )
            }
        )
        // ScrollingViewBehavior lays this column out below the app bar and routes nested scroll
        // events so the header collapses as content scrolls.
        val scrollContainerWrapper = LinearLayout(baseScreen.context).apply {
            layoutParams = CoordinatorLayout.LayoutParams(
                MATCH_PARENT,
                MATCH_PARENT
            ).apply {
                behavior = AppBarLayout.ScrollingViewBehavior()
            }
            orientation = LinearLayout.VERTICAL
        }
        containerWrapper.addView(scrollContainerWrapper)

        containerWrapper.addView(
            FrameLayout(baseScreen.context).apply {
                id = R.id.z_platform_error_wrapper
                layoutParams =
                    CoordinatorLayout.LayoutParams(
                        MATCH_PARENT,
                        MATCH_PARENT
                    ).apply {
                        anchorGravity = Gravity.BOTTOM
                    }
                visibility = View.GONE
                // Starts hidden; focusable and clickable so, once shown over the content, it takes
                // touches instead of passing them through.
                isFocusable = true
                isClickable = true
            }
        )
        // Added first, so the floating wrapper sits above the main wrapper in the vertical column.
        scrollContainerWrapper.addView(
            FrameLayout(baseScreen.context).apply {
                id = R.id.z_platform_floating_wrapper
                layoutParams = LinearLayout.LayoutParams(
                    MATCH_PARENT,
                    WRAP_CONTENT,
                )
            }
        )
        scrollContainerWrapper.addView(
            FrameLayout(baseScreen.context).apply {
                // Only list screens get the list id here; a grid screen, for example, gets the
                // content wrapper id in this branch.
                id =
                    if (screen.screenType == ZPScreenType.list) R.id.z_platform_list_wrapper else R.id.z_platform_content_wrapper
                layoutParams = LinearLayout.LayoutParams(
                    MATCH_PARENT,
                    MATCH_PARENT
                )
            }
        )
        // Restores expanded or collapsed state without animation; with no saved bundle nothing
        // changes, and a missing key defaults to true, leaving it expanded.
        savedInstanceState?.getBundle("Z_PLATFORM_VIEW_STATE")?.let {
            appBarLayout.setExpanded(
                it.getBoolean("Z_PLATFORM_COLLAPSE_STATE", true),
                false
            )
        }
    } else {
        containerWrapper = FrameLayout(baseScreen.context).apply {
            id = R.id.z_platform_container_wrapper
            layoutParams = ConstraintLayout.LayoutParams(
                MATCH_PARENT,
                0
            )
        }
        baseScreen.addView(containerWrapper, 1)
        c.clone(baseScreen)
        c.connect(
            containerWrapper.id, ConstraintSet.TOP,
            R.id.z_platform_top_navigation_wrapper, ConstraintSet.BOTTOM
        )
        c.connect(
            containerWrapper.id, ConstraintSet.BOTTOM,
            R.id.z_platform_bottom_navigation_wrapper, ConstraintSet.TOP
        )
        c.applyTo(baseScreen)

        if (screen.screenType == ZPScreenType.list || screen.screenType == ZPScreenType.grid) {
            containerWrapper.addView(
                FrameLayout(baseScreen.context).apply {
                    id = R.id.z_platform_list_wrapper
                    layoutParams = FrameLayout.LayoutParams(
                        MATCH_PARENT,
                        MATCH_PARENT
                    )
                }
            )
        }
    }
    var drawerLayout: DrawerLayout? = null
    val drawerConfig = screen.configuration.drawer
    // A drawer is built only when the drawer config names a destination; otherwise the base screen
    // is returned as is.
    if (drawerConfig.destinationId.isNotEmpty()) {
        drawerLayout = DrawerLayout(baseScreen.context).apply {
            id = R.id.z_platform_drawer_layout
            layoutParams = ViewGroup.LayoutParams(
                MATCH_PARENT,
                MATCH_PARENT
            )
            isClickable = true
            isFocusable = true
        }
        val navigationView = NavigationView(
            baseScreen.context
        ).apply {
            layoutParams = DrawerLayout.LayoutParams(
                WRAP_CONTENT,
                MATCH_PARENT
            ).apply {
                // Side comes from screen.configuration.gravity, not drawerConfig: right maps to
                // END, anything else to START.
                gravity =
                    if (screen.configuration.gravity == ZPAlignment.right) Gravity.END else Gravity.START
            }
        }
        // DrawerLayout treats the gravity-less base screen as main content and the NavigationView,
        // which has gravity, as the sliding drawer.
        drawerLayout?.addView(baseScreen)
        drawerLayout?.addView(navigationView)

        val navigationViewContainerWrapper = FrameLayout(baseScreen.context).apply {
            id = R.id.z_platform_navigation_view_wrapper
            layoutParams = ViewGroup.LayoutParams(
                MATCH_PARENT,
                MATCH_PARENT
            )
        }
        navigationView.addView(navigationViewContainerWrapper)
    }
    // Callers get either a DrawerLayout or the ConstraintLayout, so parts are found by id rather
    // than by the root type.
    return drawerLayout ?: baseScreen
}
