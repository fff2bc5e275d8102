/*
 * Provides a compound view that plays one audio or video source through an embedded VideoView,
 * with a seek bar, a Chronometer timer, a length label and play/pause icons. The mediaType and
 * path XML attributes are read during construction and choose which layout is inflated. renderView
 * then binds and tints the child views and wires the playback listeners. start, pause, resume and
 * stop keep the icons, the VideoView and the timer in step. While the timer runs, each tick copies
 * the playback position into the seek bar as a percentage. The bar feeds back into playback by
 * seeking when a drag ends.
 */
package com.zoho.desk.filechooser

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat

import com.zoho.desk.filechooser.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.COLOR_ACCENT
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.TEXT_COLOR_SECONDARY

import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

class ZDMediaPlayer: ConstraintLayout {

    var videoPreview: VideoView? = null
    var timer: Chronometer? = null
    /**
     * Last seek bar value, read as a percentage of the duration when a drag ends.
     */
    private var progress = 0
    /**
     * Holds VIDEO or AUDIO. It drives the layout choice, the label colour, the seek bar position
     * and which controls are visible.
     */
    private var mediaType: String = VIDEO
    /**
     * When true, the download spinners show in place of the play controls.
     */
    var downloadLoader: Boolean = false
    var path: String? = null
    private var length: TextView? = null
    private var audioPlayIcon: ImageView? = null
    private var playAction: ImageView? = null
    private var audioDownloadIndicator: ProgressBar? = null
    private var videoDownloadIndicator: ProgressBar? = null

    constructor(context: Context) : super(context) {
        initPlayer(context, null, 0, 0)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initPlayer(context, attributeSet, 0, 0)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        initPlayer(context, attributeSet, defStyleAttr, 0)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attributeSet, defStyleAttr, defStyleRes) {
        initPlayer(context, attributeSet, defStyleAttr, defStyleRes)
    }


    /**
     * Inflation must come before renderView, because renderView looks up the inflated children by
     * id. If no mediaType attribute is given, the VIDEO layout is used.
     */
    private fun initPlayer(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        val attr = context.obtainStyledAttributes(attributeSet, R.styleable.ZDMediaPlayer)
        this.mediaType = attr.getString(R.styleable.ZDMediaPlayer_mediaType) ?: VIDEO
        this.path = attr.getString(R.styleable.ZDMediaPlayer_path)
        val xmlRes = if (mediaType == VIDEO) R.layout.zd_video_layout else R.layout.zd_media_player_layout
        inflate(context, xmlRes, this)
        renderView()
        attr.recycle()
    }

    /**
     * The audio icon shows only while not downloading. The video overlay button shows only for
     * video that is not downloading. The audio action container is hidden for video.
     */
    private fun loaderVisibility() {
        audioDownloadIndicator?.visibility = if (downloadLoader) View.VISIBLE else View.GONE
        videoDownloadIndicator?.visibility = if (downloadLoader) View.VISIBLE else View.GONE
        audioPlayIcon?.visibility = if (downloadLoader) View.GONE else View.VISIBLE
        findViewById<ConstraintLayout>(R.id.audio_action_icon).visibility = if (mediaType == VIDEO) View.GONE else View.VISIBLE
        playAction?.visibility = if (mediaType == VIDEO && !downloadLoader) View.VISIBLE else View.GONE
    }

    /**
     * Each child is bound by id and tinted with the accent colour. Playback listeners are wired
     * only when a path is set; the audio and overlay click handlers are wired either way.
     */
    private fun renderView() {
        videoPreview = findViewById(R.id.video_preview)
        val audioProgress = findViewById<AppCompatSeekBar>(R.id.audio_progress)
        audioProgress.progressDrawable.setColorFilter(ZDThemeUtil.getColor(COLOR_ACCENT), PorterDuff.Mode.MULTIPLY)
        audioProgress.thumbTintList = ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(COLOR_ACCENT))
        length = findViewById(R.id.length)
        length?.setTextColor(if (mediaType == AUDIO) ZDThemeUtil.getColor(TEXT_COLOR_SECONDARY) else Color.WHITE)
        audioPlayIcon = findViewById(R.id.play_status_icon)
        playAction = findViewById(R.id.play_action)
        audioPlayIcon?.imageTintList = ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(COLOR_ACCENT))
        timer = findViewById(R.id.timer)
        audioDownloadIndicator = findViewById(R.id.audio_download_indicator)
        audioDownloadIndicator?.let { DrawableCompat.setTint(it.indeterminateDrawable, ZDThemeUtil.getColor(COLOR_ACCENT)) }
        videoDownloadIndicator = findViewById(R.id.video_download_indicator)
        videoDownloadIndicator?.let { DrawableCompat.setTint(it.indeterminateDrawable, ZDThemeUtil.getColor(COLOR_ACCENT)) }

        type()
        // Without a path, no source is loaded and the VideoView gets no listeners.
        path?.let { path ->
            videoPreview?.apply {
                tag = path
                setVideoURI(Uri.parse(path))
                // On completion, the bar returns to 0, the timer stops and both icons go back to
                // play.
                setOnCompletionListener {
                    audioProgress.progress = 0
                    timer?.stop()
                    audioPlayIcon?.setImageResource(R.drawable.zd_play)
                    playAction?.setImageResource(R.drawable.zd_baseline_play_circle_filled_24)
                }
                setOnPreparedListener {
                    // The duration is only known once the source is prepared, so the length label
                    // is filled here.
                    length?.text = getDuration(this@ZDMediaPlayer.duration().toLong())
                    playAction?.setImageResource(if (isPlaying) R.drawable.zd_pause_video else R.drawable.zd_baseline_play_circle_filled_24)
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                setOnErrorListener { mp, what, extra -> timer?.stop()
                    audioPlayIcon?.setImageResource(R.drawable.zd_play)
                    playAction?.setImageResource(R.drawable.zd_baseline_play_circle_filled_24)
                    true }

                audioProgress.progress = 0
                audioProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progrss: Int, p2: Boolean) {
                        // The value is cached for onStopTrackingTouch, which has to turn it into a
                        // position.
                        progress = progrss
                    }

                    // Playback pauses while the user drags, so the timer and the bar do not fight
                    // the thumb.
                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                        timer?.stop()
                        this@apply.pause()
                        audioPlayIcon?.setImageResource(R.drawable.zd_play)
                        playAction?.setImageResource(R.drawable.zd_baseline_play_circle_filled_24)
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        this@apply.start()
                        // Percent is converted to milliseconds. For example, a duration of 200000
                        // with progress 25 seeks to 50000.
                        this@apply.seekTo(((this@ZDMediaPlayer.duration() * (progress / 100.0f).toDouble()).toInt()))
                        startTimer()
                        audioPlayIcon?.setImageResource(R.drawable.zd_pause)
                        playAction?.setImageResource(R.drawable.zd_pause_video)
                    }
                })
                setOnClickListener {
                    // Tapping the video surface shows or hides the overlay play button.
                    playAction?.visibility = if (playAction?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                }

                playAction?.setImageResource(if (isPlaying) R.drawable.zd_pause_video else R.drawable.zd_baseline_play_circle_filled_24)
            }
        }
        audioPlayIcon?.setOnClickListener {
            if (isPlaying()) {
                pause()
                audioPlayIcon?.setImageResource(R.drawable.zd_play)
            } else {
                start()
                audioPlayIcon?.setImageResource(R.drawable.zd_pause)
            }
        }
        // The overlay stays visible while paused and hides once playback starts.
        playAction?.setOnClickListener {
            if (isPlaying()) {
                pause()
                playAction?.visibility = View.VISIBLE
            } else {
                start()
                playAction?.visibility = View.GONE
            }
        }
        loaderVisibility()
    }

    /**
     * The icons switch to pause before playback begins, and the timer is restarted from the
     * current position.
     */
    fun start() {
        audioPlayIcon?.setImageResource(R.drawable.zd_pause)
        playAction?.setImageResource(R.drawable.zd_pause_video)
        videoPreview?.start()
        startTimer()
    }

    /**
     * Setting base to now minus the position makes the Chronometer show the elapsed play time; a
     * position of 30000 shows 00:30. On each tick the bar is set to the position as a percentage,
     * so 45000 of 180000 gives 25. Each call installs a fresh tick listener.
     */
    private fun startTimer() {
        val audioProgress = findViewById<AppCompatSeekBar>(R.id.audio_progress)
        timer?.base = SystemClock.elapsedRealtime() - getCurrentPosition()
        timer?.start()
        timer?.setOnChronometerTickListener {
            val time = duration()
            audioProgress.progress = (getCurrentPosition() * 1.0 / time * 100).roundToInt()
        }
    }

    fun resume() {
        audioPlayIcon?.setImageResource(R.drawable.zd_pause)
        playAction?.setImageResource(R.drawable.zd_pause_video)
        videoPreview?.resume()
        startTimer()
    }

    fun pause() {
        audioPlayIcon?.setImageResource(R.drawable.zd_play)
        playAction?.setImageResource(R.drawable.zd_baseline_play_circle_filled_24)
        videoPreview?.pause()
        stopTimer()
    }

    fun stop() {
        audioPlayIcon?.setImageResource(R.drawable.zd_play)
        playAction?.setImageResource(R.drawable.zd_baseline_play_circle_filled_24)
        videoPreview?.stopPlayback()
        stopTimer()
    }

    private fun stopTimer() {
        timer?.stop()
    }

    /**
     * This is -1 when there is no VideoView; before the source is prepared, the value comes from
     * VideoView.
     */
    fun duration(): Int  = videoPreview?.duration ?: -1

    fun isPlaying(): Boolean = videoPreview?.isPlaying ?: false

    /**
     * This is 0 when there is no VideoView, which makes startTimer count from zero.
     */
    private fun getCurrentPosition(): Int = videoPreview?.currentPosition ?: 0

    /**
     * Hours are shown only when nonzero, and the minutes and seconds are remainders after the
     * larger units. For example, 125000 gives "02:05" and 3725000 gives "01:02:05".
     */
    fun getDuration(millis: Long): String {
        return if (TimeUnit.MILLISECONDS.toHours(millis) == 0L) {
            String.format(
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(
                    TimeUnit.MILLISECONDS.toHours(
                        millis
                    )
                ),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(
                        millis
                    )
                )
            )
        } else {
            String.format(
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(
                    TimeUnit.MILLISECONDS.toHours(
                        millis
                    )
                ),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(
                        millis
                    )
                )
            )
        }
    }

    /**
     * Places the seek bar vertically: near the bottom, over the picture, for video, and centred
     * for audio. Any other mediaType leaves the bias unchanged.
     */
    private fun type() {
        val audioProgress = findViewById<AppCompatSeekBar>(R.id.audio_progress)
        val lp = audioProgress.layoutParams as ConstraintLayout.LayoutParams
        when (mediaType) {
            VIDEO -> {
                lp.verticalBias = 0.9f
            }
            AUDIO -> {
                // Audio mode collapses the video surface
                videoPreview?.apply {
                    (layoutParams as ConstraintLayout.LayoutParams).height = 1
                }
                lp.verticalBias = 0.5f
            }
        }
        // The params are assigned back so the changed bias takes effect on the next layout.
        audioProgress.layoutParams = lp
    }

    /**
     * The layout inflated at construction is kept. Only the positioning, the bindings and the
     * listeners are redone, and renderView calls type() again itself.
     */
    fun setMediaType(mediaType: String) {
        this.mediaType = mediaType
        type()
        renderView()
    }

    /**
     * Updates the flag and refreshes the visibility of the spinners and play controls straight
     * away.
     */
    fun downloadLoader(mDownloadLoader: Boolean) {
        downloadLoader = mDownloadLoader
        loaderVisibility()
    }

    companion object {
        /**
         * These strings must match the values given for the mediaType XML attribute.
         */
        const val VIDEO = "video"
        const val AUDIO = "audio"
    }
}
