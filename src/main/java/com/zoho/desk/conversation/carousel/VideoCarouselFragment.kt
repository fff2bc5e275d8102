/*
 * Shows one audio or video attachment of a chat message as a carousel page. It plays a locally
 * stored file when one exists; otherwise it shows a loader with a type icon. newInstance packs the
 * layout, chat layout, message, label, clickability and type into arguments, and onCreate unpacks
 * them. onActivityCreated then binds and themes the views and wires a radio button or checkbox
 * from the layout's action. Selection changes go out through ChatLayoutUtil with the view model,
 * and its message LiveData feeds the selected state back. During playback the VideoView, a
 * Chronometer whose ticks drive the seek bar, and playedPercent share state.
 */
package com.zoho.desk.conversation.carousel

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Chronometer
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.database.NewChatDataStoreFactory
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.view.ChatViewModelFactory2
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.util.ChatLayoutUtil
import com.zoho.desk.conversation.util.StringUtil2
import com.zoho.desk.conversation.util.ZDUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import java.io.File
import java.util.Hashtable

class VideoCarouselFragment() : Fragment() {
    private var videoView: VideoView? = null
    private var progressLoader: ProgressBar? = null
    private var radioButton: RadioButton? = null
    private var checkBox: CheckBox? = null
    private var pageText: TextView? = null
    private var descriptionText: TextView? = null
    private var startTimeText: TextView? = null
    private var endTimeText: TextView? = null
    private var playIcon: ImageView? = null
    private var timer: Chronometer? = null
    private var seekBar: SeekBar? = null
    /**
     * Label text copied into pageText as given; it is not computed here.
     */
    private var position: String? = null
    /**
     * Last progress reported by the seek bar, read on release as a percentage of the duration to
     * seek to.
     */
    private var playedPercent: Int = 0
    private var controller : ConstraintLayout? = null
    private var type: String? = null
    private var message: Message? = null
    private var layout: Layout? = null
    private var chatLayout: ChatLayout? = null
    /**
     * Whether the radio button or checkbox accepts input; it sets both isEnabled and isClickable.
     */
    private var clickable: Boolean = false
    private val gson = Gson()
    /**
     * Lazy because requireContext only works once the fragment is attached; its first use is
     * through viewModel in onActivityCreated.
     */
    private val dataStore: NewChatDataStoreInterface by lazy {
        NewChatDataStoreFactory.create(requireContext())
    }

    private val viewModelFactory: ChatViewModelFactory2 by lazy {
        ChatViewModelFactory2(dataStore)
    }

    /**
     * Scoped to this fragment, so each carousel page gets its own CarouselViewModel built from the
     * shared data store factory.
     */
    private val viewModel: CarouselViewModel by lazy {
        ViewModelProvider(
            this,
            viewModelFactory
        ).get(CarouselViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.findViewById<View>(R.id.carousel_bg)?.apply {
            setBackgroundColor(
                ZDThemeUtil.getColor(
                    ZDThemeUtil.ZDColorEnum.WINDOW_BACKGROUND
                )
            )
        }
        videoView = view?.findViewById(R.id.video_preview)
        timer = view?.findViewById(R.id.timmer)
        seekBar = view?.findViewById(R.id.progress)
        startTimeText = view?.findViewById(R.id.start_time)
        endTimeText = view?.findViewById(R.id.end_time)
        controller = view?.findViewById(R.id.controller)
        controller?.setBackgroundColor(
            ZDThemeUtil.getColor(
                ZDThemeUtil.ZDColorEnum.WINDOW_BACKGROUND
            )
        )
        startTimeText?.setTextColor(
            ZDThemeUtil.getColor(
                ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY
            )
        )
        endTimeText?.setTextColor(
            ZDThemeUtil.getColor(
                ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY
            )
        )
        playIcon = view?.findViewById(R.id.play_icon)
        view?.findViewById<ImageView>(R.id.image_type)
        progressLoader = view?.findViewById(R.id.loader)
        descriptionText = view?.findViewById(R.id.description)
        radioButton = view?.findViewById(R.id.radio_button)
        checkBox = view?.findViewById(R.id.checkbox)
        pageText = view?.findViewById(R.id.page)
        pageText?.text = position
        pageText?.setTextColor(
            ZDThemeUtil.getColor(
                ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY
            )
        )
        descriptionText?.setTextColor(
            ZDThemeUtil.getColor(
                ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY
            )
        )
        // The layout content is a JSON object read as string pairs; "value" gives the description
        // and "action" picks the selection control. A missing "layout" argument fails here on
        // layout!!.
        val layoutContent: Hashtable<String, String> =
            gson.fromJson<Hashtable<String, String>>(layout!!.content, Hashtable::class.java)
        // Audio items reuse the VideoView as a plain coloured surface with an audio icon, since
        // there is no picture to preview.
        if(type?.contains("AUDIO") == true) {
            videoView!!.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY))
            playIcon!!.setImageResource(R.drawable.zd_attachment_audio_type)
        }
        message?.let {
            // The attachment is looked up at filesDir/appId/layoutId; whether that file exists
            // decides between the playable and the loading state.
            val rootDirectory =
                File(requireContext().filesDir.absolutePath, it.chat.appId)
            val fileName = layout!!.id
            val fileDirectory = File(rootDirectory.absolutePath, fileName)
            if (fileDirectory.exists()) {
                val filePath =
                    fileDirectory.absolutePath
                if (StringUtil2.isNotEmpty(filePath)) {
                    val fileUri = Uri.parse(filePath)
                    videoView!!.setVideoURI(fileUri)
                    // Start, seek and pause so the first frame is shown as a preview
                    videoView!!.start()
                    videoView!!.seekTo(1)
                    videoView!!.pause()
                    // Listeners are only set when a file is present, so without a file the play
                    // icon and seek bar do nothing.
                    setupListeners()
                }
                progressLoader!!.visibility = View.GONE
                playIcon!!.visibility = View.VISIBLE
                playIcon!!.setImageResource(R.drawable.zd_baseline_play_circle_filled_24)
            } else {
                playIcon!!.visibility = View.VISIBLE
                if(type?.contains("AUDIO") == true) {
                    playIcon!!.setImageResource(R.drawable.zd_attachment_audio_type)
                }else if(type?.contains("VIDEO") == true) {
                    playIcon!!.setImageResource(R.drawable.zd_attachment_video_type)
                }
                progressLoader!!.visibility = View.VISIBLE
            }
        }
        descriptionText?.text = layoutContent["value"]
        // REPLY shows a single-choice radio button and SELECT a multi-choice checkbox; any other
        // action changes neither control's visibility.
        if(layoutContent["action"] == "REPLY"){
            this.radioButton?.visibility = View.VISIBLE
            this.radioButton?.isEnabled = clickable
            this.radioButton?.isClickable = clickable
            this.radioButton?.isChecked = chatLayout?.isSelected ?: false
            this.checkBox?.visibility = View.GONE
        } else if(layoutContent["action"] == "SELECT"){
            this.checkBox?.visibility = View.VISIBLE
            this.checkBox?.isChecked = chatLayout?.isSelected ?: false
            this.checkBox?.isEnabled = clickable
            this.checkBox?.isClickable = clickable
            this.radioButton?.visibility = View.GONE
        }
        // Both listeners are attached whatever the action, but only the visible control can be
        // pressed.
        this.radioButton?.setOnClickListener { onRadioClick(it) }
        this.checkBox?.setOnCheckedChangeListener { buttonView, isChecked -> onCheckChanged(buttonView, isChecked) }
        // Unlike the earlier message?.let, this requires message to be non-null.
        viewModel.fetchMessage(this.message!!.chat.messageId)
        // For the entry whose id matches this page's layout, refresh chatLayout from the emitted
        // chatLayouts, keeping the old one if none matches. Then sync the checked state. A
        // programmatic setChecked here reaches onCheckChanged with isPressed false, so it does not
        // loop back into an update.
        viewModel.messageLiveData().observe(viewLifecycleOwner) { message ->
            message?.let {
                it.layouts.forEach { layout ->
                    if (this.layout?.id == layout.id) {
                        chatLayout = it.chatLayouts.find { c -> c.id == layout.id } ?: chatLayout
                        if (layoutContent["action"] == "REPLY") {
                            radioButton?.isChecked = chatLayout!!.isSelected
                        } else if (layoutContent["action"] == "SELECT") {
                            checkBox?.isChecked = chatLayout!!.isSelected
                        }
                    }
                }
            }
        }
    }
    /**
     * Requests the opposite of the current selection rather than reading the button. The new state
     * arrives later through the LiveData observer, which updates chatLayout.
     */
    private fun onRadioClick(v: View){
        ChatLayoutUtil.updateSelectedLayouts(message!!, layout!!, viewModel, !chatLayout!!.isSelected)
    }

    private fun onCheckChanged(buttonView: CompoundButton, isChecked: Boolean){
        // Only react to user presses, not to programmatic checks
        if(buttonView.isPressed && message != null && layout != null && chatLayout != null)
            ChatLayoutUtil.updateSelectedLayouts(message!!, layout!!, viewModel, !chatLayout!!.isSelected)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every field stays at its default when the fragment was created without arguments.
        arguments?.let {
            layout = requireArguments().getParcelable("layout")
            chatLayout = requireArguments().getParcelable("chatLayout")
            position = requireArguments().getString("position")
            message = requireArguments().getParcelable("message")
            clickable = requireArguments().getBoolean("isClickable")
            // The "pos" value is read and discarded.
            requireArguments().getInt("pos")
            type = requireArguments().getString("type")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.zd_fragment_video_carousel_viewer, container, false)
    }

    companion object {
        const val INITIAL_INDEX = 0

        @JvmStatic
        fun newInstance(layout: Layout?, message: Message?, chatLayout: ChatLayout, clickable: Boolean, position: String?, type: String?, pos: Int
        ) =
            VideoCarouselFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("layout", layout)
                    putString("position", position)
                    putParcelable("message", message)
                    putBoolean("isClickable", clickable)
                    putParcelable("chatLayout", chatLayout)
                    putString("type", type)
                    putInt("pos", pos)
                }
            }
    }

    /**
     * The views are dereferenced with !!, so this relies on onActivityCreated having bound them.
     * It resets the icon to play, pauses and stops the timer so the seek bar stops advancing.
     */
    override fun onPause() {
        playIcon!!.setImageResource(R.drawable.zd_baseline_play_circle_filled_24)
        videoView!!.pause()
        timer!!.stop()
        super.onPause()
    }

    /**
     * Stops playback when the page is no longer visible.
     */
    override fun onStop() {
        videoView!!.stopPlayback()
        super.onStop()
    }

    private fun setupListeners() {
        playIcon!!.setOnClickListener(this::onPlayClick)

        // On completion the timer stops and the start label shows the full duration. Controls stay
        // visible, because hideControls only hides while playing.
        videoView!!.setOnCompletionListener{
            playIcon!!.setImageResource(R.drawable.zd_baseline_play_circle_filled_24)
            timer!!.stop()
            startTimeText!!.text = ZDUtil.getDuration(videoView!!.duration)
            controller!!.visibility = View.VISIBLE
            playIcon!!.visibility = View.VISIBLE
        }
        // The seek bar starts at zero, matching the first-frame preview.
        seekBar!!.progress = 0
        seekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // playedPercent holds the last seek bar progress, which is fired for user drags
                // and for progress set in onTimerTick.
                setPlayedPercent(progress)
            }

            // Dragging pauses both the player and the timer, so onTimerTick cannot overwrite the
            // position being dragged.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                playIcon!!.setImageResource(R.drawable.zd_baseline_play_circle_filled_24)
                timer!!.stop()
                videoView!!.pause()
            }

            // Playback restarts before the seek. Example: playedPercent 40 with a 120000 ms
            // duration gives 120000 * 0.4 = 48000, so playback resumes at 48 s.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                videoView!!.start()
                playIcon!!.setImageResource(R.drawable.zd_baseline_pause_circle_filled_24)
                val duration = videoView!!.duration
                // Seek bar progress is a percentage of the total duration
                val fraction = (playedPercent / 100f).toDouble()
                val seekPositionMs = duration * fraction
                videoView!!.seekTo(seekPositionMs.toInt())
                timer!!.start()
            }
        })

        videoView!!.setOnClickListener(this::onVideoClick)
        view?.findViewById<View>(R.id.detail_preview)
            ?.setOnClickListener(this::onDetailClick)
    }

    /**
     * Maps the position to seek bar progress. Example: 30000 of 120000 ms gives 30000 * 1.0 /
     * 120000 * 100 = 25. Setting progress fires onProgressChanged, so playedPercent follows
     * playback too.
     */
    private fun onTimerTick(chronometer: Chronometer?) {
        val total = videoView!!.duration
        val currentPosition = videoView!!.currentPosition
        val percent = currentPosition * 1.0 / total * 100
        seekBar!!.progress = Math.round(percent).toInt()
        startTimeText!!.text = ZDUtil.getDuration(videoView!!.currentPosition)
    }
    /**
     * The tick listener is set on each start; each tick of the Chronometer calls onTimerTick to
     * move the seek bar and elapsed time.
     */
    private fun startTimer() {
        timer!!.start()
        timer!!.onChronometerTickListener = Chronometer.OnChronometerTickListener{ onTimerTick(it)}
    }

    private fun setPlayedPercent(percent: Int) {
        this.playedPercent = percent
    }

    /**
     * Toggles playback on isPlaying and keeps the icon, player and timer in step. The end label is
     * refreshed with the duration on every press.
     */
    private fun onPlayClick(v: View) {
        if (videoView!!.isPlaying) {
            playIcon!!.setImageResource(R.drawable.zd_baseline_play_circle_filled_24)
            videoView!!.pause()
            timer!!.stop()
        } else {
            playIcon!!.setImageResource(R.drawable.zd_baseline_pause_circle_filled_24)
            videoView!!.start()
            startTimer()
        }
        showControls(v)
        endTimeText!!.text = ZDUtil.getDuration(videoView!!.duration)
    }

    /**
     * Tapping the video toggles the controls. showControls schedules an automatic hide.
     */
    private fun onVideoClick(v: View) {
        if (controller!!.isShown) {
            controller!!.visibility = View.GONE
            playIcon!!.visibility = View.GONE
        } else {
            showControls(v)
        }
    }

    /**
     * Same toggle as onVideoClick, for taps on the detail area.
     */
    private fun onDetailClick(v: View) {
        if (controller!!.isShown) {
            controller!!.visibility = View.GONE
            playIcon!!.visibility = View.GONE
        } else {
            showControls(v)
        }
    }

    /**
     * Runs three seconds after showControls; a paused video keeps its controls on screen.
     */
    private fun hideControls() {
        if (videoView!!.isPlaying) {
            controller!!.visibility = View.GONE
            playIcon!!.visibility = View.GONE
        }
    }

    // Shows the controls and hides them again after three seconds while playing
    private fun showControls(view: View) {
        controller!!.visibility = View.VISIBLE
        playIcon!!.visibility = View.VISIBLE
        // The hide is posted through the tapped view; each call posts another callback.
        view.postDelayed(this::hideControls,3000)
    }

}
