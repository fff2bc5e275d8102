/*
 * Plays an attached video inline in a chat row once its local copy exists. bindContent tints the
 * play button and, for ATTACHMENT messages, applies the bubble and calls loadVideo. loadVideo
 * shows a loader while the file under filesDir/appId/messageId_name is missing; otherwise it binds
 * the VideoView to that file. The VideoView's tag records the bound path, so repeated binds and
 * payload updates don't reset playback of the same file. The play button, a Chronometer counting
 * elapsed time and a 0–100 SeekBar are kept in step: each timer tick drives the seek bar, and
 * dragging the bar seeks the video and rebases the timer.
 */
package com.zoho.desk.conversation.chat.holder

import android.media.MediaPlayer
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.BubbleUtil
import com.zoho.desk.conversation.chat.util.ZDAttachmentUtil
import com.zoho.desk.conversation.pojo.Chat
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.desk.conversation.util.ZDUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum
import java.io.File
import kotlin.math.roundToInt

class VideoViewHolder(view: View, actionListener: ZDChatActionsInterface) :
    BaseChatHolder(view, actionListener) {

    private val downloadButton = itemView.findViewById<ImageView>(R.id.download)
    private val loaderBar = itemView.findViewById<ProgressBar>(R.id.file_download_loader)
    private val seekBar = itemView.findViewById<SeekBar>(R.id.progress)
    private val timer = itemView.findViewById<Chronometer>(R.id.timer)
    private val lengthLabel = itemView.findViewById<TextView>(R.id.length)
    private var videoView = itemView.findViewById<VideoView>(R.id.video_preview)
    /**
     * Last seek bar progress from 0 to 100, written by the seek listener and read when the user
     * releases the bar; also bumped on each timer tick.
     */
    private var progressValue = 0

    override fun bindContent() {
        val message = messageModel.message.chat
        downloadButton.imageTintList =
            ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDColorEnum.COLOR_ACCENT))
        if (message.type == "ATTACHMENT") {
            BubbleUtil.applyBubbleBackground(
                messageModel,
                container,
                ZDThemeUtil.getColor(ZDColorEnum.COLOR_ACCENT)
            )
            loadVideo(messageModel)
        }

        downloadButton.setOnClickListener {
            onPlayClick(
                this,
                message,
                it
            )
        }
        // This runs after loadVideo, so it replaces the download icon loadVideo chose for a
        // missing file; in that case the button is hidden anyway.
        downloadButton.setImageResource(R.drawable.zd_play_1)
    }

    private fun loadVideo(messageModel: NewChatModel) {
        val attachment = ZDAttachmentUtil.getAttachment(messageModel.message)
        val chat = messageModel.message.chat
        val filePath =
            itemView.context.filesDir.absolutePath + "/" + chat.appId + "/" + chat.messageId + "_" + attachment.name
        // A path that leaves filesDir, e.g. through "../" in the name, gives File(""), which never exists.
        val file: File = File(filePath).takeIf { AttachmentViewHolder.isInsideDir(itemView.context.filesDir, it) } ?: File("")
        // A missing file shows the loader and hides the button; an existing one hides the loader
        // with INVISIBLE, which keeps its space, and shows the play button.
        if (!file.exists()) {
            loaderBar.visibility = View.VISIBLE
        } else {
            loaderBar.visibility = View.INVISIBLE
        }
        downloadButton.visibility = if (!file.exists()) View.GONE else View.VISIBLE
        downloadButton.setImageResource(if (file.exists()) R.drawable.zd_play_1 else R.drawable.zd_download_attachment)

        // Nothing more happens until the file exists; a later payload update calls loadVideo
        // again.
        if (!file.exists()) return
        // The view is rebound only when the path differs, which keeps an already prepared video
        // and its position across binds of the same message.
        if (videoView.tag == null || videoView.tag.toString() != file.absolutePath) {
            videoView.tag = file.absolutePath
            videoView.setVideoURI(Uri.parse(file.absolutePath))
            videoView.setOnCompletionListener { onCompletion(this,it) }
            videoView.setOnPreparedListener { onPrepared(this,videoView, it) }
            videoView.setOnErrorListener { mediaPlayer, what, extra -> onError(this, mediaPlayer, what, extra) }
        }
    }

    fun getDuration(): Int {
        return videoView.duration
    }

    private fun startTimer() {
        // Moving the base back by the current position makes the chronometer show the playback
        // position, e.g. 5 s into the video it shows 00:05 at once.
        timer.base = SystemClock.elapsedRealtime() - videoView.currentPosition
        timer.start()
        timer.setOnChronometerTickListener { onTimerTick(this,it) }
    }

    override fun updatePayloadContent() {
        loadVideo(messageModel)
    }

    class VideoSeekListener(
        private val holder: VideoViewHolder,
        private val videoView: VideoView
    ) : SeekBar.OnSeekBarChangeListener {
        /**
         * The progress is kept so onStopTrackingTouch can turn it into a position; reaching 100
         * switches the icon back to play.
         */
        override fun onProgressChanged(view: SeekBar, progress: Int, fromUser: Boolean) {
            holder.progressValue = progress
            if (holder.progressValue == 100) {
                holder.downloadButton.setImageResource(R.drawable.zd_play_1)
            }
        }

        /**
         * Dragging pauses both the video and the timer so neither runs while the user picks a
         * spot.
         */
        override fun onStartTrackingTouch(seekBar: SeekBar) {
            holder.downloadButton.setImageResource(R.drawable.zd_play_1)
            holder.timer.stop()
            videoView.pause()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            videoView.start()
            holder.downloadButton.setImageResource(R.drawable.zd_play_2)
            // Maps the 0–100 progress onto the duration, e.g. 40 on a 30 000 ms video gives 12 000
            // ms; the timer base moves by the same amount so it shows the new position.
            val position = (holder.getDuration() * (holder.progressValue / 100f).toDouble()).toInt()
            videoView.seekTo(position)
            holder.timer.base = SystemClock.elapsedRealtime() - position
            holder.timer.start()
        }

    }


    companion object{
        private fun onPlayClick(holder: VideoViewHolder, chat: Chat, view: View){
            val attachment =
                ZDAttachmentUtil.getAttachment(holder.messageModel.message)
            val filePath =
                holder.itemView.context.filesDir.absolutePath + "/" + chat.appId + "/" +
                        holder.messageModel.message.chat.messageId + "_" + attachment.name
            val file: File = File(filePath)
            val videoView = holder.videoView
            // With no file and no tag on the button, a tap only shows the loader and hides the
            // button.
            if (holder.downloadButton.tag == null && !file.exists()) {
                holder.loaderBar.visibility = View.VISIBLE
                holder.downloadButton.visibility = View.GONE
            } else {
                // Otherwise the tap toggles playback. When playing, it pauses the video and timer
                // and shows the play icon; when paused, it starts both and shows the second icon.
                if (videoView != null) {
                    if (videoView.isPlaying) {
                        holder.downloadButton.setImageResource(R.drawable.zd_play_1)
                        videoView.pause()
                        holder.timer.stop()
                    } else {
                        holder.downloadButton.setImageResource(R.drawable.zd_play_2)
                        videoView.start()
                        holder.startTimer()
                    }
                }
                holder.loaderBar.visibility = View.INVISIBLE
            }
        }

        /**
         * This runs once the media is ready, so the duration is known here. It fills the length
         * label, starts the timer, resets the bar and attaches a seek listener bound to this
         * VideoView.
         */
        private fun onPrepared(holder: VideoViewHolder, mediaController: VideoView, mp: MediaPlayer) {
            holder.downloadButton.setImageResource(R.drawable.zd_play_1)
            holder.lengthLabel.text = ZDUtil.getDuration(holder.videoView.duration)
            holder.startTimer()
            holder.seekBar.progress = 0
            holder.seekBar.setOnSeekBarChangeListener(
                VideoSeekListener(holder, mediaController)
            )
        }

        private fun onTimerTick(holder: VideoViewHolder, cArg: Chronometer) {
            holder.progressValue++
            val duration = holder.videoView.duration
            val currentPosition = holder.videoView.currentPosition * 1.0
            // Progress is the position as a share of the duration, e.g. 7 500 of 30 000 ms gives
            // 0.25, shown as 25.
            val percent = currentPosition / duration
            holder.seekBar.progress = (percent * 100).roundToInt()
        }

        /**
         * At the end of playback the bar goes back to 0, the icon to play and the timer stops.
         */
        private fun onCompletion(holder: VideoViewHolder, mp: MediaPlayer) {
            holder.seekBar.progress = 0
            holder.downloadButton.setImageResource(R.drawable.zd_play_1)
            holder.timer.stop()
        }

        /**
         * Returning true tells the media player the error was handled, so the completion listener
         * is not called for it.
         */
        private fun onError(holder: VideoViewHolder, mp: MediaPlayer, what: Int, extra: Int): Boolean {
            holder.downloadButton.setImageResource(R.drawable.zd_play_1)
            holder.timer.stop()
            return true
        }
    }
}
