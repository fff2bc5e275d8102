/*
 * Builds a platform screen's view tree in code and connects it to a binder through
 * ScreenViewModel. onCreateView assembles a ConstraintLayout with optional top and bottom
 * navigation bars, a content area that is either a plain FrameLayout or a CoordinatorLayout with a
 * collapsing header, and hidden overlays for UI states and loading, all optionally wrapped in a
 * DrawerLayout. The wrappers it finds are kept in fields for other code to fill. onViewCreated
 * then starts observing screen state, restores back stack positions and result keys, takes the
 * binder from the cache or creates it, and initializes the ViewModel. Actions pass through
 * doPerform, which lets the parent fragment or activity consume them first, while onDestroyView
 * stops the observation and onDestroy removes the back stack listeners.
 */
package com.zoho.desk.platform.sdk.v2.ui.fragment

import android.animation.ObjectAnimator
import android.animation.StateListAnimator
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.navigation.NavigationView
import com.zoho.desk.platform.binder.core.ZPCoreBinder
import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.binder.core.ZPRendering
import com.zoho.desk.platform.binder.core.ZPScreen
import com.zoho.desk.platform.binder.core.ZPUIState
import com.zoho.desk.platform.binder.core.ZPUIStateType
import com.zoho.desk.platform.binder.core.action.ZPActionHandler
import com.zoho.desk.platform.binder.core.action.ZPSystemActionNotifier
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants
import com.zoho.desk.platform.sdk.data.ActionData
import com.zoho.desk.platform.sdk.data.BackPressCallback
import com.zoho.desk.platform.sdk.navigation.ZPlatformOnActionListener
import com.zoho.desk.platform.sdk.ui.fragments.PlatformFragmentFactory
import com.zoho.desk.platform.sdk.ui.util.or0
import com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter.PatternListAdapter
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener
import com.zoho.desk.platform.sdk.v2.ui.util.setResultListener
import com.zoho.desk.platform.sdk.v2.ui.util.showDetailUiState
import com.zoho.desk.platform.sdk.v2.ui.viewmodel.ScreenViewModel
import com.zoho.desk.platform.sdk.view.R

import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Suppress("TooManyFunctions")
class ScreenFragment : PlatformFragmentFactory() {
    /**
     * Set in onViewCreated to the parent fragment or the activity when either implements
     * ZPlatformOnActionListener. It is cleared in onDestroy so the fragment no longer holds its
     * host.
     */
    var actionListener: ZPlatformOnActionListener? = null
    /**
     * Keyed by Int, and emptied both in onDestroyView and through clearViewCache, so no entry
     * outlives the views it points to.
     */
    val viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * Scoped to this fragment, so it outlives view recreation. That is why onViewCreated only
     * creates the binder while viewModel.screen is still null.
     */
    val viewModel: ScreenViewModel by viewModels()

    /**
     * A new Bundle holding the entries of the "Z_PLATFORM_ARGUMENTS" bundle inside the fragment
     * arguments, or an empty Bundle when that entry or the arguments are missing. It is built
     * once, on first use in onViewCreated.
     */
    private val screenArguments by lazy {
        Bundle().apply {
            arguments?.getBundle("Z_PLATFORM_ARGUMENTS")?.let { putAll(it) }
        }
    }
    /**
     * Built lazily on first access. It receives the fragment's lifecycleScope, a bound reference
     * to viewModel.viewData, a DoPerformFunction made from this fragment, and list and web data
     * suppliers backed by the ViewModel.
     */
    val componentUtil by lazy {
        ComponentListener(
            appDataProvider = screenProvider,
            screen = screenUIDataProvider.zpScreen,
            lifecycleScope = lifecycleScope,
            getViewData = viewModel::viewData,
            proceedDoPerform = DoPerformFunction(this),
            dataSupplier = ListViewDataFunction(viewModel),
            stateSupplier = WebViewDataFunction(viewModel)
        )
    }
    /**
     * Each nullable wrapper below is the result of findViewById in onCreateView, so it is null
     * when the current screen configuration did not add that view.
     */
    var appBarLayout: AppBarLayout? = null
    var contentContainer: ViewGroup? = null
    var topNavigationWrapper: ViewGroup? = null
    var bottomNavigationWrapper: FrameLayout? = null
    var headerWrapper: FrameLayout? = null
    var floatingWrapper: FrameLayout? = null
    /**
     * Both are non-null after onCreateView, because the UI-state and load wrappers are added for
     * every configuration.
     */
    lateinit var uiStateWrapper: FrameLayout
    lateinit var loadWrapper: FrameLayout
    var listAdapter: PatternListAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Prefers the parent container's context, for its theme, and falls back to the inflater's
        // context when there is no container.
        val context = if (container?.context == null) inflater.context else container.context
        val containerWrapper = ConstraintLayout(context).apply {
            // Ties the root's id to the screen's rUid rather than to a shared resource id.
            this.id = screenUIDataProvider.zpScreen.rUid.hashCode()
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            setBackgroundColor(Color.WHITE)
            // A clickable and focusable root consumes touches that hit empty space, so they do not
            // reach views drawn underneath this screen.
            isClickable = true
            isFocusable = true
            screenUIDataProvider.topNavigation?.let {
                // A top navigation whose segment type is not topNavigationBar adds nothing here.
                if (it.segmentType == ZPlatformUIProtoConstants.ZPSegmentType.topNavigationBar) {
                    val constraintSet = ConstraintSet()
                    val viewId = if (it.configuration.isNative) {
                        val typedValue = TypedValue()
                        // Reads actionBarSize from the activity theme. If the attribute resolves,
                        // it becomes pixels, for example 56dp at density 3.0 gives 168px;
                        // otherwise the toolbar height falls back to WRAP_CONTENT.
                        val actionBarSize = if (requireActivity()
                                .theme
                                .resolveAttribute(android.R.attr.actionBarSize, typedValue, true)
                        ) {
                            android.util.TypedValue.complexToDimensionPixelSize(
                                typedValue.data,
                                resources.displayMetrics
                            )
                        } else {
                            WRAP_CONTENT
                        }
                        // Inserted at index 0 so the toolbar is the first child and later siblings
                        // draw above it.
                        addView(Toolbar(this.context).apply {
                            id = R.id.z_platform_toolbar
                            layoutParams = ConstraintLayout.LayoutParams(MATCH_PARENT, actionBarSize)
                        }, 0)
                        // The clone must follow addView: the ConstraintSet only knows the children
                        // present when it is cloned, and applyTo replaces the constraints of every
                        // child with what the set holds.
                        constraintSet.clone(this)
                        constraintSet.connect(
                            R.id.z_platform_toolbar,
                            ConstraintSet.TOP,
                            ConstraintSet.PARENT_ID,
                            ConstraintSet.TOP
                        )
                        R.id.z_platform_toolbar
                    } else {
                        // A non-native top navigation gets an empty wrapper of wrap-content height
                        // for other code to fill, in place of a Toolbar.
                        addView(FrameLayout(this.context).apply {
                            id = R.id.z_platform_top_navigation_wrapper
                            layoutParams = ConstraintLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                        })
                        constraintSet.clone(this)
                        constraintSet.connect(
                            R.id.z_platform_top_navigation_wrapper,
                            ConstraintSet.TOP,
                            ConstraintSet.PARENT_ID,
                            ConstraintSet.TOP
                        )
                        R.id.z_platform_top_navigation_wrapper
                    }
                    // Pins whichever view was just added (toolbar or wrapper) to the parent's
                    // start edge, as well as its top.
                    constraintSet.connect(
                        viewId,
                        ConstraintSet.START,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.START
                    )
                    constraintSet.applyTo(this)
                }
            }
            screenUIDataProvider.bottomNavigation?.let {
                if (it.segmentType == ZPlatformUIProtoConstants.ZPSegmentType.bottomNavigationBar) {
                    // The bottom wrapper is pinned to the parent's bottom and start edges, so the
                    // content and overlays above it can stop at its top.
                    addView(FrameLayout(this.context).apply {
                        id = R.id.z_platform_bottom_navigation_wrapper
                        layoutParams = ConstraintLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    })
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(this)
                    constraintSet.connect(
                        R.id.z_platform_bottom_navigation_wrapper,
                        ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.BOTTOM
                    )
                    constraintSet.connect(
                        R.id.z_platform_bottom_navigation_wrapper,
                        ConstraintSet.START,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.START
                    )
                    constraintSet.applyTo(this)
                }
            }
            // In the collapsing variant, the container is a CoordinatorLayout holding an
            // AppBarLayout and a scrolling body, so the header can scroll away as content scrolls.
            if (screenUIDataProvider.hasCollapsingHeader) {
                val coordinatorLayout = CoordinatorLayout(this.context).apply {
                    id = R.id.z_platform_container_wrapper
                    // A height of 0 in a ConstraintLayout means match constraints, so the final
                    // height comes from the top and bottom connections below.
                    layoutParams = ConstraintLayout.LayoutParams(MATCH_PARENT, 0)
                }
                addView(coordinatorLayout, 0)
                val constraintSet = ConstraintSet()
                constraintSet.clone(this)
                constraintSet.connect(
                    R.id.z_platform_container_wrapper,
                    ConstraintSet.TOP,
                    R.id.z_platform_top_navigation_wrapper,
                    ConstraintSet.BOTTOM
                )
                constraintSet.connect(
                    R.id.z_platform_container_wrapper,
                    ConstraintSet.BOTTOM,
                    R.id.z_platform_bottom_navigation_wrapper,
                    ConstraintSet.TOP
                )
                constraintSet.applyTo(this)
                val appBar = AppBarLayout(this.context).apply {
                    id = R.id.z_platform_appbar_layout
                    layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

                    // Keep the app bar flat in every state
                    val stateListAnimator = ObjectAnimator.ofFloat(this, "elevation", 0f).setDuration(0)
                    this.elevation = 0f // Explicitly set elevation to 0dp
                    // The empty state set matches any view state, so this zero-duration animator
                    // to elevation 0 runs on every state change and overrides the AppBarLayout's
                    // default lift animation.
                    this.stateListAnimator = StateListAnimator().apply {
                        addState(IntArray(0), stateListAnimator)
                    }
                    addView(CollapsingToolbarLayout(this.context).apply {
                        id = R.id.z_platform_collapsing_toolbar
                        layoutParams = AppBarLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                            .apply {
                                // SCROLL moves the header with the content, EXIT_UNTIL_COLLAPSED
                                // keeps it until it reaches its collapsed height, and SNAP settles
                                // it fully open or fully collapsed when a scroll stops partway.
                                scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                                        AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED or
                                        AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
                            }
                        // A trigger height of 0 and zero duration leave no visible scrim fade
                        // while collapsing.
                        scrimVisibleHeightTrigger = 0
                        scrimAnimationDuration = 0
                        setBackgroundColor(Color.TRANSPARENT)

                        // No elevation for the collapsing toolbar either
                        ViewCompat.setElevation(this, 0f)
                        // The built-in collapsing title is off; the header shows whatever is
                        // placed in the header wrapper.
                        isTitleEnabled = false

                        addView(FrameLayout(this.context).apply {
                            id = R.id.z_platform_header_wrapper
                            layoutParams = CollapsingToolbarLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                        })
                    })
                }
                coordinatorLayout.addView(appBar)
                // ScrollingViewBehavior positions this body below the app bar and moves it as the
                // app bar collapses. Inside it, the floating wrapper sits above the content
                // wrapper, which takes the remaining height.
                coordinatorLayout.addView(LinearLayout(this.context).apply {
                    layoutParams = CoordinatorLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply {
                        behavior = AppBarLayout.ScrollingViewBehavior()
                    }
                    orientation = LinearLayout.VERTICAL
                    addView(FrameLayout(this.context).apply {
                        id = R.id.z_platform_floating_wrapper
                        layoutParams =
                            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    })
                    addView(FrameLayout(this.context).apply {
                        id = R.id.z_platform_content_wrapper
                        layoutParams =
                            LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                    })
                })
                // Starts GONE. While visible, being clickable and focusable keeps touches from
                // reaching the content behind it.
                coordinatorLayout.addView(FrameLayout(this.context).apply {
                    id = R.id.z_platform_error_wrapper
                    layoutParams = CoordinatorLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply {
                        anchorGravity = Gravity.BOTTOM
                    }
                    visibility = View.GONE
                    isFocusable = true
                    isClickable = true
                })
                // Restores the header's expanded or collapsed state without animation. When the
                // "Z_PLATFORM_COLLAPSE_STATE" entry is absent, the default true leaves it
                // expanded.
                if (savedInstanceState != null) {
                    savedInstanceState.getBundle("Z_PLATFORM_VIEW_STATE")?.let { viewState ->
                        // Restore whether the header was expanded
                        appBar.setExpanded(
                            viewState.getBoolean(
                                "Z_PLATFORM_COLLAPSE_STATE",
                                true
                            ),
                            false
                        )
                    }
                }
            } else {
                // Without a collapsing header, the container is a plain FrameLayout stretched
                // between the top bar (native toolbar or wrapper) and the bottom wrapper, or
                // between the parent's edges where a bar is absent.
                val constraintSet = ConstraintSet()
                addView(FrameLayout(this.context).apply {
                    id = R.id.z_platform_container_wrapper
                    layoutParams = ConstraintLayout.LayoutParams(MATCH_PARENT, 0)
                })
                constraintSet.clone(this)
                screenUIDataProvider.topNavigation?.let {
                    constraintSet.connect(
                        R.id.z_platform_container_wrapper,
                        ConstraintSet.TOP,
                        if (it.configuration.isNative) R.id.z_platform_toolbar else R.id.z_platform_top_navigation_wrapper,
                        ConstraintSet.BOTTOM
                    )
                } ?: run {
                    constraintSet.connect(
                        R.id.z_platform_container_wrapper,
                        ConstraintSet.TOP,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.TOP
                    )
                }
                screenUIDataProvider.bottomNavigation?.let {
                    constraintSet.connect(
                        R.id.z_platform_container_wrapper,
                        ConstraintSet.BOTTOM,
                        R.id.z_platform_bottom_navigation_wrapper,
                        ConstraintSet.TOP
                    )
                } ?: run {
                    constraintSet.connect(
                        R.id.z_platform_container_wrapper,
                        ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.BOTTOM
                    )
                }
                constraintSet.applyTo(this)
            }
            // Both overlays start GONE and are added after the container, so when shown they draw
            // over the content. They get the same top and bottom anchors as the container, which
            // leaves the navigation bars uncovered.
            addView(FrameLayout(this.context).apply {
                id = R.id.z_platform_ui_state_wrapper
                visibility = View.GONE
                layoutParams = ConstraintLayout.LayoutParams(MATCH_PARENT, 0)
            })
            addView(FrameLayout(this.context).apply {
                id = R.id.z_platform_load_wrapper
                visibility = View.GONE
                layoutParams = ConstraintLayout.LayoutParams(MATCH_PARENT, 0)
            })
            val constraintSet = ConstraintSet()
            constraintSet.clone(this)
            screenUIDataProvider.topNavigation?.let {
                constraintSet.connect(
                    R.id.z_platform_ui_state_wrapper,
                    ConstraintSet.TOP,
                    if (it.configuration.isNative) R.id.z_platform_toolbar else R.id.z_platform_top_navigation_wrapper,
                    ConstraintSet.BOTTOM
                )
                constraintSet.connect(
                    R.id.z_platform_load_wrapper,
                    ConstraintSet.TOP,
                    if (it.configuration.isNative) R.id.z_platform_toolbar else R.id.z_platform_top_navigation_wrapper,
                    ConstraintSet.BOTTOM
                )
            } ?: run {
                constraintSet.connect(
                    R.id.z_platform_ui_state_wrapper,
                    ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP
                )
                constraintSet.connect(
                    R.id.z_platform_load_wrapper,
                    ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP
                )
            }
            screenUIDataProvider.bottomNavigation?.let {
                constraintSet.connect(
                    R.id.z_platform_ui_state_wrapper,
                    ConstraintSet.BOTTOM,
                    R.id.z_platform_bottom_navigation_wrapper,
                    ConstraintSet.TOP
                )
                constraintSet.connect(
                    R.id.z_platform_load_wrapper,
                    ConstraintSet.BOTTOM,
                    R.id.z_platform_bottom_navigation_wrapper,
                    ConstraintSet.TOP
                )
            } ?: run {
                constraintSet.connect(
                    R.id.z_platform_ui_state_wrapper,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM
                )
                constraintSet.connect(
                    R.id.z_platform_load_wrapper,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM
                )
            }
            constraintSet.applyTo(this)
        }
        // Wrap the screen in a drawer when a drawer destination is configured
        val container = screenUIDataProvider.zpScreen.run {
            if (configuration.drawer.destinationId.isNotEmpty()) configuration.drawer else null
        }?.let {
            DrawerLayout(containerWrapper.context).apply {
                id = R.id.z_platform_drawer_layout
                layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                isClickable = true
                isFocusable = true
                val navigation = NavigationView(containerWrapper.context)
                // A right alignment puts the drawer at the end edge; every other value puts it at
                // the start edge.
                val gravity = if (screenUIDataProvider.zpScreen.configuration.gravity == ZPlatformUIProto.ZPAlignment.right) {
                    Gravity.END
                } else {
                    Gravity.START
                }
                navigation.layoutParams =
                    DrawerLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, gravity)
                // The content goes in first and the NavigationView second. DrawerLayout treats the
                // child with a gravity as the drawer and draws it above the content.
                addView(containerWrapper)
                addView(navigation)
                // The drawer's contents go into this wrapper, which fills the NavigationView.
                navigation.addView(FrameLayout(containerWrapper.context).apply {
                    id = R.id.z_platform_navigation_view_wrapper
                    layoutParams =
                        ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                })
            }
        }
        // findViewById below searches from the real root, so it finds views under the DrawerLayout
        // as well.
        val view = container ?: containerWrapper
        appBarLayout = view.findViewById(R.id.z_platform_appbar_layout)
        // With a collapsing header, content goes into the inner content wrapper below the floating
        // wrapper; otherwise it goes into the container itself.
        contentContainer = view.findViewById(
            if (screenUIDataProvider.hasCollapsingHeader) R.id.z_platform_content_wrapper else R.id.z_platform_container_wrapper
        )
        topNavigationWrapper = view.findViewById(R.id.z_platform_top_navigation_wrapper)
        bottomNavigationWrapper = view.findViewById(R.id.z_platform_bottom_navigation_wrapper)
        uiStateWrapper = view.findViewById<FrameLayout>(R.id.z_platform_ui_state_wrapper)!!
        loadWrapper = view.findViewById<FrameLayout>(R.id.z_platform_load_wrapper)!!
        headerWrapper = view.findViewById(R.id.z_platform_header_wrapper)
        floatingWrapper = view.findViewById(R.id.z_platform_floating_wrapper)
        return view
    }

    /**
     * Back stack listeners are removed from the parent manager, and from the child manager only
     * when the screen has a child back stack.
     */
    override fun onDestroy() {
        actionListener = null
        parentFragmentManager.removeOnBackStackChangedListener(this)
        if (screenUIDataProvider.hasChildBackStack) {
            childFragmentManager.removeOnBackStackChangedListener(this)
        }
        super.onDestroy()
    }

    /**
     * The observation coroutine was launched with its own SupervisorJob as parent, so cancelling
     * lifecycleScope would not stop it. Cancelling it here keeps it from running past the view.
     * The job is then cleared for the next onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.job?.cancel()
        viewModel.job = null
        viewCache.clear()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The binder gets the same outState through the ViewModel, so entries it writes are saved
        // alongside the ones below.
        viewModel.onSystemAction(
            ZPSystemActionNotifier.SaveInstanceState(
                outState
            )
        )
        // The request keys are saved so onViewCreated can register the fragment result listeners
        // again after recreation.
        outState.putStringArrayList(
            "Z_PLATFORM_FRAGMENT_RESULT_LISTENERS",
            viewModel.requestKeys
        )
        outState.remove("Z_PLATFORM_CURRENT_BACKSTACK_ENTRY")
        // Both back stack positions are written as Ints, which onViewCreated reads back from the
        // saved state.
        outState.putInt(
            "Z_PLATFORM_CURRENT_BACKSTACK_ENTRY",
            backStackEntry
        )
        outState.putInt(
            "Z_PLATFORM_CHILD_CURRENT_BACKSTACK_ENTRY",
            childBackStackEntry
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The parent fragment is checked before the activity. If neither implements the listener,
        // actionListener keeps its current value.
        val parent = (parentFragment as? ZPlatformOnActionListener) ?: run {
            requireActivity() as? ZPlatformOnActionListener
        }
        parent?.let { actionListener = it }
        viewModel.let {
            // A fresh SupervisorJob is the parent of the observing coroutine and is stored on the
            // ViewModel, so onDestroyView can cancel exactly this run.
            val job = SupervisorJob()
            lifecycleScope.launch(job) {
                observeScreenState()
            }
            it.job = job
        }
        // A real saved state wins. Without one, the ViewModel's pendingBundle, if any, stands in.
        viewModel.savedState = savedInstanceState ?: viewModel.pendingBundle
        // A missing key gives 0 from getInt. With no saved state at all, a new screen starts at
        // entry 0 for both back stacks.
        backStackEntry =
            (viewModel.savedState?.getInt("Z_PLATFORM_CURRENT_BACKSTACK_ENTRY")).or0().toInt()
        childBackStackEntry =
            (viewModel.savedState?.getInt("Z_PLATFORM_CHILD_CURRENT_BACKSTACK_ENTRY")).or0().toInt()
        // Keys saved with the instance state are added first, so the loop below registers them
        // together with any keys the ViewModel already holds.
        savedInstanceState?.getStringArrayList("Z_PLATFORM_FRAGMENT_RESULT_LISTENERS")
            ?.forEach { viewModel.addRequestKey(it) }
        viewModel.requestKeys.forEach { setResultListener(this, it) }
        val binderFactory = screenProvider.binderCache
        val zpScreen = screenUIDataProvider.zpScreen
        val bundle = screenArguments
        // Reuse the cached binder of this host, creating it on first use
        if (viewModel.screen == null) {
            val binder = binderFactory.binders.getOrPut(host) {
                binderFactory.createBinder(zpScreen, bundle)
            }
            // Each safe cast yields null for an interface the binder does not implement, so the
            // ViewModel may hold only some of these roles.
            val coreBinder = binder as? ZPCoreBinder
            viewModel.coreBinder = coreBinder
            viewModel.rendering = coreBinder as? ZPRendering
            viewModel.screen = coreBinder as? ZPScreen
            viewModel.listView = coreBinder as? ZPListView
        }
        // The arguments and handlers are assigned on every view creation, including when an
        // existing binder is reused.
        viewModel.binderArguments = bundle
        viewModel.onScreenHandler(viewModel.screenHandler)
        viewModel.onListViewHandler(viewModel.listViewHandler)
        // With a loading key, the LOAD state is shown and flagged before initialize runs, so the
        // loader is up while the screen loads.
        screenUIDataProvider.loadingKey?.let {
            screenUIDataProvider.isLoadingShown = true
            showDetailUiState(ZPUIState.Show(ZPUIStateType.LOAD), it)
        }
        // Initialization comes last, after the binder, arguments and handlers are all in place on
        // the ViewModel.
        viewModel.initialize(viewModel.initializer)
    }

    internal fun doPerform(actionData: ActionData) {
        // The action is wrapped in a handler keyed by actionKey that runs performAction later, and
        // stored back on actionData.
        val actionHandler = ZPActionHandler(actionData.actionKey) { viewModel.performAction(actionData) }
        actionData.actionHandler = actionHandler
        // The listener may consume the action by returning true, and then the ViewModel never sees
        // it. When it returns false, or there is no listener, the ViewModel performs the action.
        actionListener?.let {
            if (it.onZPlatformAction(screenUIDataProvider.zpScreen.rUid, actionHandler)) {
                return
            }
        }
        viewModel.doPerform(actionHandler)
    }

    /**
     * Empties the same cache that onDestroyView clears.
     */
    override fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Adapts the caller's function into a BackPressCallback, so the ViewModel reports the chosen
     * action and its data through perform.
     */
    override fun handleBackPress(perform: (action: String, data: Bundle?) -> Unit) {
        viewModel.onBackPressed(BackPressCallback { action, data -> perform(action, data) })
    }

    /**
     * Hands the return to this screen from the back stack to the ViewModel.
     */
    override fun onBackStackResumed() {
        viewModel.resumeFromBackStack()
    }

    /**
     * Forwards the new configuration to the ViewModel as a system action, the same route used for
     * saved state.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        viewModel.onSystemAction(ZPSystemActionNotifier.ConfigurationChanged(newConfig))
    }
}
