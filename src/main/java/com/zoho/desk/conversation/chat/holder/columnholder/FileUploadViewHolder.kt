/*
 * Renders a chat form field that lets the user attach one file, and keeps that field in step with
 * the upload or download state stored in the field's JSON value. Each bind parses the value into a
 * progress percentage, a local path and an optional attachment id. It then picks one of three
 * panels: an image or video preview, an audio player, or a plain file row. Button and close clicks
 * go to static handlers in the companion, which read the holder's current model and dispatch
 * "onFileUpload" or "onFileDeleted" through FileUploadActions to the chat action listener. Callers
 * must use bindWithListeners or bindWithoutListeners, because those set messageModel and
 * chatLayout before bind and the click handlers read them.
 */
package com.zoho.desk.conversation.chat.holder.columnholder

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.gson.Gson
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.BubbleDrawables
import com.zoho.desk.conversation.chat.util.FileUploadActions
import com.zoho.desk.conversation.chat.util.ZDAttachmentUtil
import com.zoho.desk.conversation.chat.util.ZDSkipUtil
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.util.ZDColorUtil
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.desk.conversation.util.ZDUtil
import com.zoho.desk.filechooser.ZDFileChooserUtil
import com.zoho.desk.filechooser.ZDMediaPlayer
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.COLOR_ACCENT
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.ERROR_COLOR
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum.TEXT_COLOR_SECONDARY
import java.io.File
import org.json.JSONObject

/**
 * Holds the views of one upload field, and the per-bind state (model, layout, whether the preview
 * image is already loaded) that the companion click handlers read and reset.
 */
internal class FileUploadViewHolder(view: View, private val actionListener: ZDChatActionsInterface) : BaseColumnViewHolder(view){

    /**
     * Click handlers take the holder as an argument, so each listener lambda set in
     * bindWithListeners passes `this` and the holder's fields are read when the click happens, not
     * when the listener is set.
     */
    companion object {
        /**
         * Returns (path, progress) from the field's JSON value; an empty value counts as progress
         * 0 with an empty path.
         */
        fun parseProgressAndPath(chatLayout: ChatLayout): Pair<String, Int> {
            val map = if (chatLayout.value.isNotEmpty()) {
                // Gson maps JSON numbers to Double when the target is a plain HashMap, so progress
                // arrives as e.g. 50.0.
                Gson().fromJson(chatLayout.value, HashMap::class.java) as HashMap<String, Any?>
            } else {
                hashMapOf("progress" to 0, "path" to "")
            }
            val progress = map["progress"].toString().toDouble().toInt()
            val path = map["path"].toString()
            return Pair(path, progress)
        }

        private fun dismissDialog(dialog: AlertDialog, view: View) {
            dialog.dismiss()
        }

        private fun noOp(view: View) {
            // Do nothing
        }

        private fun onUploadClicked(
            holder: FileUploadViewHolder,
            layoutDetail: Layout,
            chatLayout: ChatLayout,
            acceptedType: String,
            view: View
        ) {
            // Forwards the bound message, the layout and the accepted MIME list to the listener as
            // an "onFileUpload" action; messageModel must have been set by a bind call.
            FileUploadActions.dispatchFileAction(
                holder.actionListener,
                holder.messageModel!!,
                layoutDetail,
                chatLayout,
                "onFileUpload",
                acceptedType
            )
        }

        private fun onSupportedFormatClicked(
            holder: FileUploadViewHolder,
            trimmedMimeType: String,
            view: View
        ) {
            // Shows the shortened extension list built in bindWithListeners under the localized
            // "supported format" title.
            holder.showMimeDialog(
                ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SUPPORTED_FORMAT),
                trimmedMimeType
            )
        }

        private fun openFileClicked(file: File, view: View) {
            // Lets the system choose an app to open the local file shown in the file row.
            ZDFileChooserUtil.openIntentChooser(view.context, file)
        }

        private fun openDetailClicked(
            holder: FileUploadViewHolder,
            acceptedType: String,
            view: View
        ) {
            // Reads the holder's current chatLayout rather than one captured at bind time, so the
            // path and progress match the latest bind.
            val currentChatLayout = holder.chatLayout!!
            val (path, progress) = parseProgressAndPath(currentChatLayout)
            // The detail view opens only once some progress exists (1 to 100); at progress 0
            // nothing has been picked yet, so the tap is ignored.
            if (progress in 1..100) {
                val file = File(path)
                ZDUtil.openDetailView(holder.itemView.context, file, acceptedType)
            }
        }

        private fun onDeleteClicked(
            holder: FileUploadViewHolder,
            layoutDetail: Layout,
            chatLayout: ChatLayout,
            acceptedType: String,
            view: View
        ) {
            // Clearing imageLoaded lets the next showImagePreview load a newly picked image
            // instead of keeping the old one.
            holder.imageLoaded = false
            // The views switch back to the empty upload state before the delete is dispatched, so
            // the row looks cleared even before the listener updates the value.
            holder.uploadLayout.visibility = View.VISIBLE
            holder.previewLayout.visibility = View.GONE
            holder.audioPanel.visibility = View.GONE
            holder.filePanel.visibility = View.GONE
            FileUploadActions.dispatchFileAction(
                holder.actionListener,
                holder.messageModel!!,
                layoutDetail,
                chatLayout,
                "onFileDeleted",
                acceptedType
            )
            holder.playIcon.visibility = View.GONE
            // Stops any audio that is playing from the removed attachment.
            holder.mediaPlayer.stop()
        }


    }

    /**
     * Upload button; internal rather than private, so code outside this class in the module can
     * reach it.
     */
    internal lateinit var actionButton: MaterialButton
    private lateinit var progressIndicator: CircularProgressIndicator
    private lateinit var infoText: TextView
    private lateinit var fileNameText: TextView
    private lateinit var fileSizeText: TextView
    private lateinit var previewImage: ImageView
    private lateinit var labelText: TextView
    private lateinit var closeButton: ImageView
    private lateinit var audioCloseButton: ImageView
    private lateinit var fileCloseButton: ImageView
    private lateinit var mediaPlayer: ZDMediaPlayer
    private lateinit var previewLayout: ConstraintLayout
    private lateinit var audioPanel: ConstraintLayout
    private lateinit var filePanel: ConstraintLayout
    private lateinit var uploadLayout: ConstraintLayout
    private lateinit var playIcon: ImageView
    /**
     * Nullable because the lookup may find no error view in this layout; every use of it is
     * guarded with ?. or an early return.
     */
    private val errorText: TextView? = view.findViewById(R.id.input_error_message)

    init {
        previewImage = view.findViewById(R.id.preview_image)
        closeButton = view.findViewById(R.id.close)
        audioCloseButton = view.findViewById(R.id.audio_close)
        fileCloseButton = view.findViewById(R.id.file_close)
        playIcon = view.findViewById(R.id.play_icon)
        actionButton = view.findViewById(R.id.action_button)
        infoText = view.findViewById(R.id.info)
        labelText = view.findViewById(R.id.label)
        fileNameText = view.findViewById(R.id.file_name)
        fileSizeText = view.findViewById(R.id.file_size)
        val fileLayoutBg: ConstraintLayout = view.findViewById(R.id.file_layout_bg)
        previewLayout = view.findViewById(R.id.preview_layout)
        val fileView: ConstraintLayout = view.findViewById(R.id.file_view)
        audioPanel = view.findViewById(R.id.audio_panel)
        filePanel = view.findViewById(R.id.file_panel)
        uploadLayout = view.findViewById(R.id.upload_layout)
        mediaPlayer = view.findViewById(R.id.media_player)
        progressIndicator = view.findViewById(R.id.attachmentProgress)
        val timer = view.findViewById<Chronometer>(R.id.timer)
        errorText?.setTextColor(ZDThemeUtil.getColor(ERROR_COLOR))
        errorText?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.zd_ic_error, 0, 0, 0)
        errorText?.let { ZDUIUtil.setTextViewDrawableColor(it, ZDThemeUtil.getColor(ERROR_COLOR)) }
        // A large corner radius gives the button fully rounded ends.
        actionButton.cornerRadius = 100
        actionButton.setBackgroundColor(ZDThemeUtil.getColor(COLOR_ACCENT))
        actionButton.setTextColor(ZDThemeUtil.getColor(COLOR_ON_PRIMARY))
        // The upload box, the preview, the audio panel and the file panel all get the same
        // tertiary background with 8f corners; the outer file background uses the same color at
        // 0.15 alpha.
        ZDColorUtil.createBG(ZDThemeUtil.getColor(TERTIARY_BACKGROUND), uploadLayout, 8f)
        ZDColorUtil.createBG(ZDThemeUtil.getColor(TERTIARY_BACKGROUND), previewImage,8f)
        ZDColorUtil.createBG(ZDThemeUtil.getColor(TERTIARY_BACKGROUND), audioPanel,8f)
        ZDColorUtil.createBG(ZDThemeUtil.getColor(TERTIARY_BACKGROUND), filePanel,8f)
        ZDColorUtil.createBG(ZDThemeUtil.getColorWithAlpha(TERTIARY_BACKGROUND,0.15f), fileLayoutBg,9f)
        infoText.setTextColor(ZDThemeUtil.getColor(TEXT_COLOR_SECONDARY))
        // White indicator on a translucent track, drawn over the preview image while it is greyed
        // out during transfer.
        progressIndicator.setIndicatorColor(Color.WHITE)
        progressIndicator.trackColor = Color.parseColor("#1FFFFFFF")
        labelText.setTextColor(ZDThemeUtil.getColor(TEXT_COLOR_PRIMARY))
        fileNameText.setTextColor(ZDThemeUtil.getColor(TEXT_COLOR_PRIMARY))
        fileSizeText.setTextColor(ZDThemeUtil.getColor(TEXT_COLOR_SECONDARY))
    }

    /**
     * Set by both public bind methods before bind runs; the companion handlers and the
     * non-clickable branch of bind read it with !!.
     */
    private var messageModel: NewChatModel? = null
    private var chatLayout: ChatLayout? = null
    /**
     * Stays true after the first Glide load, so rebinding the same holder does not reload the
     * image; the delete handler and non-clickable binds reset it.
     */
    private var imageLoaded = false

    /**
     * Sets panel visibility, labels and close buttons from the parsed value. The file's MIME type
     * (from the path) and the field's accepted types decide the media category. The accepted-type
     * flags come from the "accept" key of the layout content JSON, which getString requires to be
     * present.
     */
    private fun bind(
        messageModel: NewChatModel,
        layoutDetail: Layout,
        chatLayout: ChatLayout
    ) {
        val (_, progress) = parseProgressAndPath(chatLayout)
        // The upload button is shown and active only while the message still accepts input.
        actionButton.isClickable = messageModel.isClickable
        actionButton.isEnabled = messageModel.isClickable
        actionButton.visibility = if (messageModel.isClickable) View.VISIBLE else View.GONE
        // Every bind of a non-clickable item resets the views to the upload state and stops
        // playback; an unfinished upload is stopped (onFileDeleted), a finished one is kept.
        if (!messageModel.isClickable) {
            val acceptedType = JSONObject(layoutDetail.content).getString("accept")
            imageLoaded = false
            uploadLayout.visibility = View.VISIBLE
            previewLayout.visibility = View.GONE
            audioPanel.visibility = View.GONE
            filePanel.visibility = View.GONE
            // Progress 100 means the upload finished, so only a partial or unstarted upload (below
            // 100) is reported as deleted.
            if (progress < 100) FileUploadActions.dispatchFileAction(
                actionListener,
                this.messageModel!!,
                layoutDetail,
                chatLayout,
                "onFileDeleted",
                acceptedType
            )
            playIcon.visibility = View.GONE
            mediaPlayer.stop()
        }
        // An empty value becomes a map that has attachmentId, so it counts as not downloading; any
        // non-empty value without attachmentId is treated as still downloading.
        val params = if (chatLayout.value.isNotEmpty()) {
            Gson().fromJson(chatLayout.value, HashMap::class.java) as HashMap<String, Any?>
        } else {
            hashMapOf("attachmentId" to "")
        }
        val isDownloading = !params.containsKey("attachmentId")

        // path1 is the text "" when there is no path key; getMimeType can return null, which also
        // becomes "".
        val path1 = if (params.containsKey("path")) params["path"].toString() else ""
        val mimeType = ZDAttachmentUtil.getMimeType(path1) ?: ""
        val acceptedType = JSONObject(layoutDetail.content).getString("accept")
        when {
            mimeType.contains("image") -> labelText.setText(ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.UPLOAD_IMAGE))
            acceptedType.contains("image") -> labelText.setText(ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.UPLOAD_IMAGE))
            mimeType.contains("video") -> labelText.setText(ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.UPLOAD_VIDEO))
            acceptedType.contains("video") -> labelText.setText(ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.UPLOAD_VIDEO))
            mimeType.contains("audio") -> labelText.setText(ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.UPLOAD_AUDIO))
            acceptedType.contains("audio") -> labelText.setText(ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.UPLOAD_AUDIO))
            else -> labelText.setText(ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.UPLOAD_FILE))
        }
        when {
            mimeType.contains("image") -> {
                showImagePreview(path1, progress, isDownloading)
            }

            acceptedType.contains("image") -> {
                showImagePreview(path1, progress, isDownloading)
            }

            // Videos reuse the image preview with a play icon overlaid; showImagePreview passes
            // the path to Glide.
            mimeType.contains("video") -> {
                showImagePreview(path1, progress, isDownloading)
                playIcon.visibility = View.VISIBLE
            }

            acceptedType.contains("video") -> {
                showImagePreview(path1, progress, isDownloading)
                playIcon.visibility = View.VISIBLE
            }

            mimeType.contains("audio") -> {
                // The audio panel replaces the upload box as soon as progress is non-zero or a
                // download is in progress; at progress 0 with no download the upload box stays.
                audioPanel.visibility =
                    if (progress != 0 || isDownloading) View.VISIBLE else View.GONE
                uploadLayout.visibility =
                    if (progress != 0 || isDownloading) View.GONE else View.VISIBLE
                filePanel.visibility = View.GONE
                // The player shows its loader while the file is still downloading and gets the
                // local path to play from.
                mediaPlayer.downloadLoader(isDownloading)
                mediaPlayer.path = path1
                mediaPlayer.setMediaType("audio")
            }

            acceptedType.contains("audio") -> {
                audioPanel.visibility =
                    if (progress != 0 || isDownloading) View.VISIBLE else View.GONE
                uploadLayout.visibility =
                    if (progress != 0 || isDownloading) View.GONE else View.VISIBLE
                filePanel.visibility = View.GONE
                mediaPlayer.downloadLoader(isDownloading)
                mediaPlayer.path = path1
                mediaPlayer.setMediaType("audio")
            }

            else -> {
                showFileInfo(path1, progress, isDownloading)
            }
        }
        // Once the message no longer accepts input, the close button of whichever panel is showing
        // is hidden so the attachment cannot be removed. The branch order is the same as above, so
        // the same panel is matched.
        if (!messageModel.isClickable) {
            when {
                mimeType.contains("image") -> closeButton.visibility = View.GONE
                acceptedType.contains("image") -> closeButton.visibility = View.GONE
                mimeType.contains("video") -> {
                    closeButton.visibility = View.GONE
                    playIcon.visibility = View.VISIBLE
                }

                acceptedType.contains("video") -> {
                    closeButton.visibility = View.GONE
                    playIcon.visibility = View.VISIBLE
                }

                mimeType.contains("audio") -> audioCloseButton.visibility = View.GONE
                acceptedType.contains("audio") -> audioCloseButton.visibility = View.GONE
                else -> fileCloseButton.visibility = View.GONE
            }
        }
        // Applied again after the panel logic, so the button's final clickable and enabled state
        // always follows isClickable.
        actionButton.isClickable = messageModel.isClickable
        actionButton.isEnabled = messageModel.isClickable
    }

    fun bindWithListeners(
        messageModel: NewChatModel,
        layoutDetail: Layout,
        chatLayout: ChatLayout
    ) {
        // Both entry points validate their three arguments before storing any state.
        RequiredArgumentsCheck.checkArguments(
            messageModel, "messageModel",
            layoutDetail, "layoutDetail",
            chatLayout, "chatLayout"
        )
        this.messageModel = messageModel
        this.chatLayout = chatLayout
        showValidationError()

        val acceptedType = JSONObject(layoutDetail.content).getString("accept")
        // Strips each "type/" prefix and spaces the list out; for example, "image/png,image/jpeg"
        // becomes "png,jpeg" and then "png, .jpeg".
        var trimmedMimeType = acceptedType.replace("[a-zA-Z]+/".toRegex(), "")
        trimmedMimeType = trimmedMimeType.replace(",".toRegex(), ", .")

        infoText.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.ACCEPTED_TYPE, trimmedMimeType)
        infoText.setOnClickListener {
            onSupportedFormatClicked(this, trimmedMimeType, it)
        }

        actionButton.setOnClickListener {
            onUploadClicked(this, layoutDetail, chatLayout, acceptedType, it)
        }

        // One listener is shared by the image, audio and file close buttons, because any of them
        // removes the same attachment.
        val deleteClickListener = View.OnClickListener {
            onDeleteClicked(this, layoutDetail, chatLayout, acceptedType, it)
        }

        closeButton.setOnClickListener(deleteClickListener)
        audioCloseButton.setOnClickListener(deleteClickListener)
        fileCloseButton.setOnClickListener(deleteClickListener)

        previewImage.setOnClickListener {
            openDetailClicked(this, acceptedType, it)
        }

        // The button label depends only on the accepted types, unlike labelText, which also looks
        // at the picked file's MIME type.
        val buttonLabel = when {
            acceptedType.contains("image") -> ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.UPLOAD_IMAGE)
            acceptedType.contains("video") -> ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.UPLOAD_VIDEO)
            acceptedType.contains("audio") -> ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.UPLOAD_AUDIO)
            else -> ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.UPLOAD_FILE)
        }

        actionButton.text = buttonLabel

        // bind runs last so that all listeners are in place before the panels become visible.
        bind(this.messageModel!!, layoutDetail, chatLayout)
    }

    /**
     * Used when the views should update without new click listeners being set; any listeners set
     * by an earlier bindWithListeners on this holder remain in place.
     */
    fun bindWithoutListeners(
        messageModel: NewChatModel,
        layoutDetail: Layout,
        chatLayout: ChatLayout
    ) {
        RequiredArgumentsCheck.checkArguments(
            messageModel, "messageModel",
            layoutDetail, "layoutDetail",
            chatLayout, "chatLayout"
        )
        this.messageModel = messageModel
        this.chatLayout = chatLayout
        bind(messageModel, layoutDetail, chatLayout)
        showValidationError()
    }

    /**
     * Shows the chat's error message only for the two validation statuses, and only when the field
     * was skipped or still accepts input; in every other case the error text is hidden.
     */
    private fun showValidationError() {
        // With no bound model there is nothing to report, so the error view is left as it is.
        val model = messageModel ?: return
        val chat = model.message.chat
        val status = chat.status ?: ""

        val isSkippedError = status in listOf("VALIDATION_ERROR", "LENGTH_VALIDATION_ERROR")
                && ZDSkipUtil.isSkipped(model)
        val shouldShow = isSkippedError || (status in listOf(
            "VALIDATION_ERROR",
            "LENGTH_VALIDATION_ERROR"
        ) && model.isClickable)

        if (!shouldShow) {
            errorText?.visibility = View.GONE
            return
        }

        if (isSkippedError) {
            LayoutInflater.from(itemView.context)
        }
        // Past this point the error is due to be shown; a layout without an error view simply
        // skips it.
        val errorView = errorText ?: return

        errorView.visibility = View.VISIBLE
        errorView.text = chat.message ?: ""
        errorView.setTextColor(ZDThemeUtil.getColor(ERROR_COLOR))
        if (isSkippedError) {
            // For a skipped field, taps on the error text are taken by a listener that does
            // nothing.
            errorView.setOnClickListener { noOp(it) }
        }
    }

    private fun showFileInfo(path: String, progress: Int, isDownloading: Boolean) {
        // These views are looked up on each call instead of being cached in init.
        val fileDownloadProgress = itemView.findViewById<ProgressBar>(R.id.file_download_indicator)
        val fileIcon = itemView.findViewById<ImageView>(R.id.file_icon)
        // Same visibility rule as the audio panel: the file row replaces the upload box once
        // progress is non-zero or a download is running.
        filePanel.visibility =
            if ((progress != 0 || isDownloading)) VISIBLE else GONE
        uploadLayout.visibility =
            if (progress != 0 || isDownloading) GONE else VISIBLE
        audioPanel.visibility = GONE
        DrawableCompat.setTint(
            fileDownloadProgress.indeterminateDrawable,
            ZDThemeUtil.getColor(COLOR_ACCENT)
        )
        // While downloading, a spinner tinted with the accent color takes the place of the file
        // icon.
        fileDownloadProgress.visibility = if (isDownloading) VISIBLE else GONE
        fileIcon.visibility = if (isDownloading) GONE else VISIBLE
        val file = File(path)
        fileNameText.text = file.name
        // java.io.File.length returns 0 for a path that does not exist, so an unresolved file
        // shows the size computed from zero bytes.
        fileSizeText.text = com.zoho.desk.conversation.chat.util.ZDUtil.bytesToMb(file.length())
        filePanel.setOnClickListener { openFileClicked(file, it) }
    }


    /**
     * Loads the preview once and reflects progress on it. At progress 0 with no download the
     * preview is hidden; from 1 to 99, or while downloading, the image is greyed out and the
     * progress ring shows; at 100 the image is in full color with no ring.
     */
    private fun showImagePreview(path: String, progress: Int, isDownloading: Boolean) {
        previewLayout.visibility = View.VISIBLE
        // An empty path skips Glide, so the preview keeps whatever image it had.
        if (path.isNotEmpty() && !imageLoaded) {
            imageLoaded = true
            Glide.with(previewImage).load(path)
                .transform(FitCenter(), RoundedCorners(18)).into(previewImage)
        }
        progressIndicator.visibility =
            if ((progress >= 1 && progress < 100) || isDownloading) View.VISIBLE else View.GONE
        previewLayout.visibility =
            if (progress == 0 && !isDownloading) View.GONE else View.VISIBLE
        val imageMatrix = ColorMatrix()
        // Saturation 0 renders the image in greyscale while the transfer is incomplete; reset
        // restores the identity matrix for a finished file.
        if ((progress >= 1 && progress < 100) || isDownloading) {
            imageMatrix.setSaturation(0F)
        } else {
            imageMatrix.reset()
        }
        previewImage.colorFilter = ColorMatrixColorFilter(imageMatrix)
        // Progress is set even when the indicator is hidden, so it already holds the right value
        // when the indicator next appears.
        progressIndicator.setProgress(progress)
    }

    private fun showMimeDialog(title: String, message: String) {
        // Inflated with no parent, since the AlertDialog supplies the container through setView.
        val dialogView = LayoutInflater.from(itemView.context).inflate(R.layout.zd_mime_dialog, null)
        val builder = AlertDialog.Builder(itemView.context)
        builder.setView(dialogView)
        val dialog = builder.create()

        val bgColor = ZDThemeUtil.getColor(TERTIARY_BACKGROUND)
        // Themed background with 15 corners applied to the dialog content view.
        BubbleDrawables.setSelectableBackground(bgColor, 15, dialogView)

        val titleTextView = dialogView.findViewById<TextView>(R.id.title)
        titleTextView.text = title
        titleTextView.setTextColor(ZDThemeUtil.getColor(TEXT_COLOR_PRIMARY))

        val messageTextView = dialogView.findViewById<TextView>(R.id.message)
        messageTextView.text = message
        messageTextView.setTextColor(ZDThemeUtil.getColor(TEXT_COLOR_PRIMARY))

        val dismissButton = dialogView.findViewById<Button>(R.id.dismiss)
        dismissButton.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.DONE)
        dismissButton.setTextColor(ZDThemeUtil.getColor(COLOR_ACCENT))
        // The Done button closes the dialog; show is called only after all views are styled.
        dismissButton.setOnClickListener { dismissDialog(dialog, it) }

        dialog.show()
    }
}
