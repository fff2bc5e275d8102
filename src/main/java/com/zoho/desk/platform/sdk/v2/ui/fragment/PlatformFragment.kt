/*
 * Hosts a screen whose content comes from a binder created by the app's platform data provider,
 * and links that binder's view model events to this fragment's views. The view is a
 * ConstraintLayout holding three full-size frames that overlap: content, UI state and loading.
 * Properties are resolved through a chain of lazies: app id from the arguments, then the SDK data
 * provider, then HeadlessUIData, then the ComponentListener. onViewCreated applies the theme and
 * starts collecting view model flows. It then creates the binder once per view model, registers
 * handlers and finally initializes the view model. Configuration changes and state saving are
 * passed to the view model as system actions.
 */
package com.zoho.desk.platform.sdk.v2.ui.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.zoho.desk.platform.binder.core.ZPCoreBinder
import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.binder.core.ZPRendering
import com.zoho.desk.platform.binder.core.ZPScreen
import com.zoho.desk.platform.binder.core.ZPUIState
import com.zoho.desk.platform.binder.core.ZPUIStateType
import com.zoho.desk.platform.binder.core.ZPView
import com.zoho.desk.platform.binder.core.ZPWebView
import com.zoho.desk.platform.binder.core.action.ZPSystemActionNotifier
import com.zoho.desk.platform.sdk.ZPlatformSDK
import com.zoho.desk.platform.sdk.provider.HeadlessUIData
import com.zoho.desk.platform.sdk.util.ErrorReporter
import com.zoho.desk.platform.sdk.util.ViewEvent
import com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter.PatternListAdapter
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentListener
import com.zoho.desk.platform.sdk.v2.ui.util.ifBothNotNull
import com.zoho.desk.platform.sdk.v2.ui.util.showFragmentUiState
import com.zoho.desk.platform.sdk.v2.ui.util.toScreenSegmentType
import com.zoho.desk.platform.sdk.v2.ui.viewmodel.BinderViewModel
import com.zoho.desk.platform.sdk.v2.ui.viewmodel.RenderSegment
import com.zoho.desk.platform.sdk.v2.ui.viewmodel.ViewModelInitializer
import com.zoho.desk.platform.sdk.view.R
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class PlatformFragment : Fragment() {

    internal var listAdapter : PatternListAdapter? = null
    /**
     * The three wrappers are lateinit and assigned at the end of onCreateView, so reading them
     * before that throws. They are internal so the collector functions given this fragment can
     * reach them.
     */
    internal lateinit var containerWrapper: ViewGroup
    internal lateinit var uiStateWrapper: FrameLayout
    internal lateinit var loadWrapper: FrameLayout

    /**
     * Scoped to this fragment through viewModels(), so it outlives view recreation. That is why
     * the binder fields checked below are still set on a second onViewCreated.
     */
    internal val viewModel: BinderViewModel by viewModels()

    /**
     * Resolved on first access and throws if the argument is missing. The next two lazies read
     * this one, so the first use of any of them needs the app id argument.
     */
    private val appIdLazy = lazy { arguments?.getString("Z_PLATFORM_APP_ID") ?: throw Exception("App Id should be cached via ZPlatformSDK") }
    private val dataProviderLazy = lazy { ZPlatformSDK.getInstance(appIdLazy.value).appDataProvider }
    /**
     * Fragment arguments are read when this lazy first runs, not when the fragment is built.
     */
    private val headlessDataLazy =
        lazy { HeadlessUIData(dataProviderLazy.value, arguments) }
    internal val headlessUIData : HeadlessUIData get() = headlessDataLazy.value
    private val helperLazy =
        lazy {
            // Components get view model function references, so reading view data, data, state and
            // performing actions all go through the view model. It uses the fragment's
            // lifecycleScope, not the view's, so its work is not cancelled in onDestroyView.
            ComponentListener(
                headlessUIData.screenProvider,
                null,
                lifecycleScope = lifecycleScope,
                getViewData = viewModel::viewData,
                proceedDoPerform = { viewModel.doPerform(it.actionHandler) },
                dataSupplier = viewModel::dataSupplier,
                stateSupplier = viewModel::stateSupplier
            )
        }

    internal val helper: ComponentListener get() = helperLazy.value

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = container?.context ?: inflater.context

        return ConstraintLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // A clickable root consumes touches that reach it, so they do not pass through to
            // views behind this fragment.
            isClickable = true
            isFocusable = true

            addView(FrameLayout(context).apply {
                id = R.id.z_platform_container_wrapper
                // MATCH_CONSTRAINT means a height of 0dp. The frame only fills the parent because
                // of the top and bottom constraints set below.
                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                )
            })

            addView(FrameLayout(context).apply {
                id = R.id.z_platform_ui_state_wrapper
                // Starts hidden and is shown through UI state handling. Because it is added after
                // the content frame, it draws above it.
                visibility = View.GONE
                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                )
            })

            addView(FrameLayout(context).apply {
                id = R.id.z_platform_load_wrapper
                // Added last, so when visible it draws above both the content frame and the UI
                // state frame.
                visibility = View.GONE
                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                )
            })

            val constraintSet = ConstraintSet()
            // Cloning must come after the addView calls, because the set copies constraints only
            // for children that already exist with their ids.
            constraintSet.clone(this)
            constraintSet.connect(
                R.id.z_platform_container_wrapper,
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP
            )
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
            constraintSet.connect(
                R.id.z_platform_container_wrapper,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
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
            constraintSet.applyTo(this)
            // The ids were assigned above, so these lookups return the frames just added.
            containerWrapper = findViewById<ViewGroup>(R.id.z_platform_container_wrapper)!!
            uiStateWrapper = findViewById<FrameLayout>(R.id.z_platform_ui_state_wrapper)!!
            loadWrapper = findViewById<FrameLayout>(R.id.z_platform_load_wrapper)!!
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val screenProvider = dataProviderLazy.value
        // Despite its name, this variable holds the app data provider, whose screen store themes
        // the context using the configured theme type.
        screenProvider.screenStore.applyTheme(requireContext(), ZPlatformSDK.getConfiguration(appIdLazy.value).themeType)

        // Stored before initialize runs at the end of this method.
        viewModel.savedInstanceState = savedInstanceState

        // Collecting on viewLifecycleOwner stops in onDestroyView and starts again on the next
        // onViewCreated, so collectors never touch frames from a destroyed view.
        viewModel.binderEvents.onEach {
            if (it is ViewEvent.Error) {
                ErrorReporter.report(appIdLazy.value, it.error)
            } else if (it == ViewEvent.Ready) {
                val segment = headlessUIData.segmentType?.toScreenSegmentType()
                if (segment != null) {
                    // If the arguments name a segment type, it is rendered at once. Otherwise
                    // loading runs in viewModelScope, which keeps going even if the view is
                    // destroyed.
                    viewModel.doRender(RenderSegment(segment, viewModel))
                } else {
                    viewModel.viewModelScope.launch {
                        viewModel.loadSegment()
                    }
                }
            }
            // This runs after every binder event, not only Ready. So the loading overlay turned on
            // at the end of setup is hidden by whichever event arrives first.
            if (headlessUIData.loadPending) {
                headlessUIData.loadPending = false
                loadWrapper.visibility = View.GONE
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.refreshEvents.onEach {
            // Refreshing re-renders only when both the screen and the segments are known;
            // otherwise the event is dropped.
            ifBothNotNull(headlessUIData.screen, headlessUIData.segments) { screen, segments ->
                renderSegment(screen, segments, headlessUIData.arguments, R.layout.z_platform_views_container, containerWrapper, headlessUIData)
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.segmentEvents.onEach { segmentType ->
            // Render only when the appropriate segment is loaded.
            if (segmentType == headlessUIData.segmentType?.toScreenSegmentType()) {
                ifBothNotNull(headlessUIData.screen, headlessUIData.segments) { screen, segments ->
                    renderSegment(screen, segments, headlessUIData.arguments, R.layout.z_platform_views_container, containerWrapper, headlessUIData)
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Each collector factory gets this fragment so it can reach the wrappers, the adapter and
        // the helper.
        viewModel.listChangeEvents.onEach(segmentChangeCollector(this)).launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.webViewActionEvents.onEach(webViewActionCollector(this)).launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.toastEvents.onEach(toastCollector(this)).launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.uiStateEvents.onEach(uiStateCollector(this)).launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.resultEvents.onEach(resultCollector(this)).launchIn(viewLifecycleOwner.lifecycleScope)

        headlessUIData.let {
            val dataProvider = it.screenProvider

            // Create the binders only once per view model.
            val screen = it.screen
            if (screen != null && viewModel.coreBinder == null) {
                // Only the first view for a given view model reaches this call. A recreated view
                // reuses the stored binder.
                dataProvider.platformDataProvider.onCreateBinder(
                    screen.rUid,
                    screen.screenType,
                    screen.module,
                    it.arguments
                ).let { binder ->
                    viewModel.coreBinder = binder as? ZPCoreBinder
                    // One binder object fills every role it implements. Safe casts leave the other
                    // roles null.
                    viewModel.rendering = binder as? ZPRendering
                    viewModel.screen = binder as? ZPScreen
                    viewModel.view = binder as? ZPView
                    viewModel.listView = binder as? ZPListView
                    viewModel.webView = binder as? ZPWebView
                }
            }

            viewModel.apply {
                arguments = it.arguments
                // Handlers are registered again on every view creation, after the binder fields
                // have been set.
                onScreenHandler(viewModel.screenHandler)
                onViewHandler(viewModel.viewHandler)
                onListViewHandler(viewModel.listViewHandler)
                onWebViewHandler(viewModel.webViewHandler)
                // If a UI state is pending, the load state is shown and loadPending is set. The
                // first binder event then hides loadWrapper again.
                it.pendingUiState.value?.let { uiState ->
                    showFragmentUiState(ZPUIState.Show(ZPUIStateType.LOAD), uiState)
                    it.loadPending = true
                }
            }
        }

        // Runs after the collectors are launched and the handlers are registered.
        viewModel.initialize(ViewModelInitializer(viewModel))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // super runs first, then the binder is told about the new configuration through the view
        // model.
        viewModel.onSystemAction(ZPSystemActionNotifier.ConfigurationChanged(newConfig))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The binder receives the same outState bundle after super has written to it, so it can
        // add its own entries.
        viewModel.onSystemAction(ZPSystemActionNotifier.SaveInstanceState(outState))
    }

}
