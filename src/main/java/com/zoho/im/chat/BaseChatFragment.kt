/*
 * Hosts the chat screen as a child ChatFragment and routes every attachment pick (camera, image
 * gallery, system file picker and preview screens) through request codes that come back in
 * onActivityResult. onCreate reads orgId, domain, botId and flowId from the arguments and, unless
 * a custom flow is loaded, builds data stores through the abstract initDataStores. The view model
 * is supplied from outside with attachViewModel, and its screen state later decides whether the
 * child chat fragment is added, shown or removed. Camera photos go 1001 to the preview (1000) to
 * onFileSelected, general picks go 1003 to a preview or straight to onFileSelected, and
 * message-bound picks (100, 56) are sent through the view model.
 */
package com.zoho.im.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ProgressBar
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.core.os.ConfigurationCompat
import androidx.fragment.app.Fragment
import androidx.work.WorkManager
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.database.ZDChatInterface
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.view.ChatFragment
import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.filechooser.ZDFileChooserActivity
import com.zoho.desk.filechooser.ZDFileChooserDetailedPreviewActivity
import com.zoho.desk.filechooser.ZDFileChooserImagePreviewActivity
import com.zoho.desk.filechooser.ZDFileChooserUtil
import com.zoho.gc.gc_base.Logger
import com.zoho.gc.gc_base.ZConfigUtil
import com.zoho.gc.gc_base.ZFlowDetails
import com.zoho.im.chat.database.SessionKeyValueDao
import com.zoho.im.chat.pojo.ZDGCAttachment
import com.zoho.im.chat.util.createImageFile
import com.zoho.im.chat.util.ChatHelper
import com.zoho.im.chat.util.formatSizeInMb
import com.zoho.im.chat.util.getInputSize
import com.zoho.im.chat.util.parseAcceptedMimeTypes
import com.zoho.im.chat.util.rotateImageFile
import java.io.File
import java.util.Locale

abstract class BaseChatFragment : Fragment(), ZDChatActionsInterface {

    /**
     * Set only by attachViewModel. Every use is a safe call, so anything that runs before it is
     * attached, including observeViewModel, silently does nothing.
     */
    private var viewModel: ChatViewModel? = null

    /**
     * Holds the message that a request-56 pick belongs to, because the system picker's result
     * carries only a URI. It is set just before launching and cleared in that branch's finally
     * block.
     */
    private var pendingMessage: Message? = null

    /**
     * The child registered under tag "chatTag". It is re-read from childFragmentManager whenever
     * it is shown or removed.
     */
    var chatFragment: ChatFragment? = null

    /**
     * Toggled by screen state. Because the calls are null-safe, a subclass that never assigns
     * these views just skips the visibility changes.
     */
    var progressBar: ProgressBar? = null

    var contentLayout: ConstraintLayout? = null

    /**
     * Written by launchCamera before request 1001 starts. The 1001 branch reads it, so it depends
     * on launchCamera having run in this same instance, otherwise the lateinit access throws.
     */
    private lateinit var currentPhotoPath: String

    var orgId: String = ""

    var domain: String = ""

    /**
     * Changed only from the "botId" argument in onCreate.
     */
    var botId: String = ""
        private set

    var flowId: String = ""

    /**
     * Chooses whether botId or flowId names camera files and the child chat fragment. It becomes
     * false when a "flowId" argument exists or selectFlowMode is called.
     */
    var isBotMode = true
        private set

    /**
     * Byte limit for camera/gallery previews (1000) and general picks (1003). Message-bound picks
     * use message.getInputSize() instead, and formatSizeInMb renders the limit in the error text.
     */
    private var maxFileSize: Long = 14000000

    /**
     * Lazy because requireContext throws if the fragment is not yet attached when this is first
     * read.
     */
    private val workManager by lazy {
        WorkManager.getInstance(requireContext())
    }

    // No-op completion callbacks for attachment uploads
    private object DiscardAttachmentCallback : (ZDGCAttachment?) -> Unit {
        override fun invoke(attachment: ZDGCAttachment?) {}
    }

    /**
     * Passed by the request-56 branch, while the object above is passed by request 100.
     */
    private object DiscardGalleryAttachmentCallback : (ZDGCAttachment?) -> Unit {
        override fun invoke(attachment: ZDGCAttachment?) {}
    }

    /**
     * Must be called before onActivityCreated, since observeViewModel runs there once and
     * registers nothing while the view model is null.
     */
    fun attachViewModel(viewModel: ChatViewModel) {
        this.viewModel = viewModel
    }

    /**
     * Declared final so subclasses cannot replace the routing. Cancelled or failed results are
     * dropped for every request code.
     */
    final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            1001 -> {
                // The camera returns no data because the photo was written to currentPhotoPath
                // through EXTRA_OUTPUT, so the path, not the Intent, locates the file.
                rotateImageFile(File(currentPhotoPath))
                val intent = Intent(requireContext(), ZDFileChooserImagePreviewActivity::class.java)
                intent.putExtra("path", currentPhotoPath)
                intent.putExtra("fileName", File(currentPhotoPath).name)
                intent.putExtra("isChooser", true)
                // The preview answers as request 1000, the same code the image chooser uses, so
                // both end in the size check below.
                startActivityForResult(intent, 1000)
            }
            1000 -> {
                data ?: return
                // If the "uri" extra is missing, toString gives "null" and File("null") usually
                // has length 0, so the check passes and the let below skips the call.
                val uriPath = data.getStringExtra("uri")
                val file = File(uriPath.toString())
                // Worked case: a 15,000,000-byte file exceeds 14,000,000, so a toast is shown
                // instead of calling onFileSelected.
                if (file.length() <= maxFileSize) {
                    val displayMessage = data.getStringExtra("displayMessage")
                    uriPath?.let {
                        onFileSelected(it, displayMessage ?: "")
                    }
                } else {
                    val toastMessage =
                        ZDResourceUtil.renderLabel(
                            ZDResourceUtil.ZDResourceName.SIZE_VALIDATION,
                            maxFileSize.formatSizeInMb()
                        )
                    Toast.makeText(requireContext(), toastMessage, Toast.LENGTH_SHORT).show()
                }
            }
            // Result of a media pick started by launchFileChooser; the "payLoad" extra hands back
            // the message it belongs to.
            100 -> {
                try {
                    data ?: return
                    val uri = data.getStringExtra("uri")
                    // A missing payload, a failed cast or the uri!! below throws, which the catch
                    // only logs, so nothing is sent.
                    val message = data.getParcelableExtra<Parcelable>("payLoad") as Message
                    val file = File(uri!!)
                    // The limit comes from the message itself. Over the limit, the message is sent
                    // with an error text instead of the file.
                    val size = message.getInputSize()
                    if (file.length() <= size) {
                        viewModel?.sendAttachmentIfExists(
                            file,
                            message,
                            DiscardAttachmentCallback
                        )
                    } else {
                        val errorMessage = ZDResourceUtil.renderLabel(
                            ZDResourceUtil.ZDResourceName.SIZE_VALIDATION,
                            size.formatSizeInMb()
                        )
                        viewModel?.sendMessage(message, errorMessage)
                    }
                } catch (e: Exception) {
                    Logger.checkAndLogMessage("GALLERY REQUEST " + e.message)
                }
            }
            // Result of the system picker started for non-media types; the content URI is resolved
            // to a File through the file-chooser utilities.
            56 -> {
                data ?: return
                try {
                    val uri = data.data
                    val message = pendingMessage
                    val dataPath =
                        ZDFileChooserUtil.getDataColumn(
                            context,
                            uri
                        )
                    val file = ZDFileChooserUtil.getInputStream(context, uri, dataPath)

                    // If pendingMessage was already cleared, this throws and the catch only logs.
                    val size = message!!.getInputSize()
                    if (file.length() <= size) {
                        viewModel?.sendAttachmentIfExists(
                            file,
                            message,
                            DiscardGalleryAttachmentCallback
                        )
                    } else {
                        val errorMessage = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SIZE_VALIDATION, size.formatSizeInMb())
                        viewModel?.sendMessage(message, errorMessage)
                    }
                } catch (e: Exception) {
                    Logger.checkAndLogMessage("GALLERY REQUEST " + e.message)
                } finally {
                    // Cleared whatever the outcome so a later pick cannot reuse a stale message.
                    pendingMessage = null
                }
            }
            // Result of openFileChooser. The MIME type is guessed from the resolved file's
            // extension.
            1003 -> {
                val fileUri = data?.data
                val cursor = ZDFileChooserUtil.getDataColumn(context, fileUri)
                val file = ZDFileChooserUtil.getInputStream(context, fileUri, cursor)
                val fileName = file.name
                val path = file.absolutePath
                if (file.length() <= maxFileSize) {
                    val type =
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            MimeTypeMap.getFileExtensionFromUrl(path)
                        )
                    // An image opens the image preview, and video or audio opens the detailed
                    // preview. Anything else, including an unknown extension where type is null
                    // (for example "report.xyz"), skips preview and goes straight to
                    // onFileSelected, leaving intent null.
                    val intent =
                        if (type?.startsWith("image/") == true) Intent(
                            requireContext(),
                            ZDFileChooserImagePreviewActivity::class.java
                        ) else if (type?.startsWith("video/") == true || type?.startsWith("audio/") == true) Intent(
                            requireContext(),
                            ZDFileChooserDetailedPreviewActivity::class.java
                        ) else {
                            data?.let {
                                // Falls back to an empty display message when the extra is absent.
                                val displayMessage = data.getStringExtra("displayMessage")
                                onFileSelected(path, displayMessage ?: "")
                            }
                            null
                        }
                    intent?.run {
                        putExtra("path", path)
                        putExtra("fileName", fileName)
                        putExtra("isChooser", true)
                        // Previews answer as request 1000, where the size is checked again before
                        // onFileSelected.
                        startActivityForResult(this, 1000)
                    }
                } else {
                    Toast.makeText(
                        requireContext(),
                        ZDResourceUtil.renderLabel(
                            ZDResourceUtil.ZDResourceName.SIZE_VALIDATION,
                            maxFileSize.formatSizeInMb()
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Called from setupDataStores with instances from ChatComponents.
     */
    abstract fun initDataStores(
        chatDataStore: NewChatDataStoreInterface,
        chatInterface: ZDChatInterface,
        keyValueDao: SessionKeyValueDao
    )

    /**
     * Receives a local file path and display text from the 1000 branch, or directly from the 1003
     * branch for files that are not media.
     */
    abstract fun onFileSelected(uriPath: String, displayMessage: String)

    /**
     * Called when request 55 is granted; the request itself is made outside this class.
     */
    abstract fun onStoragePermissionGranted()

    /**
     * ZConfigUtil.locale overrides the device's first locale. Lowercasing with Locale.ROOT before
     * and after the mapping keeps the case stable under any default locale, e.g. "en_US" is passed
     * as "en_us".
     */
    fun getLocale(): String {
        val locale = ZConfigUtil.locale ?: ConfigurationCompat.getLocales(resources.configuration)[0]
        return ChatHelper.toSupportedLocale(locale.toString().lowercase(Locale.ROOT)).lowercase(Locale.ROOT)
    }

    /**
     * Runs from onCreate only when no custom flow is loaded.
     */
    fun setupDataStores() {
        val keyValueDao = ChatComponents.getLocalDataSource(requireContext())
        val chatInterface = ChatComponents.getChatInterface(requireContext())
        initDataStores(ChatComponents.getChatDataStore(requireContext()), chatInterface, keyValueDao)
    }

    /**
     * Commits even when no child exists, which gives an empty transaction. chatFragment keeps
     * pointing at the removed instance.
     */
    fun removeChatFragment(){
        val transaction = childFragmentManager.beginTransaction()
        if (childFragmentManager.findFragmentByTag("chatTag") != null) {
            chatFragment = childFragmentManager.findFragmentByTag("chatTag") as ChatFragment
            transaction.remove(chatFragment!!)
        }
        transaction.commit()
    }

    /**
     * After this, camera file names and the child fragment use flowId instead of botId.
     */
    fun selectFlowMode() {
        isBotMode = false
    }

    /**
     * The file is created first so the camera app writes the full image there. The FileProvider
     * authority is packageName + ".chatprovider", which must match a provider declared for the
     * app.
     */
    fun launchCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val photoFile = createImageFile(requireContext(), if (isBotMode) botId else flowId)
        currentPhotoPath = photoFile.absolutePath
        val photoURI = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".chatprovider", photoFile)
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        startActivityForResult(takePictureIntent, 1001)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observation is bound to viewLifecycleOwner, so it stops when the view is destroyed.
        observeViewModel()
    }

    fun observeViewModel() {
        viewModel?.screenState?.observe(viewLifecycleOwner, {
            // Welcome shows the content layout. Chat hides progress and content and adds or
            // reshows the child. Every other state shows progress and removes the child.
            when(it){
                is ChatScreenState.WelcomeScreen -> {
                    contentLayout?.visibility = View.VISIBLE
                }
                is ChatScreenState.ChatScreen -> {
                    progressBar?.visibility = View.GONE
                    contentLayout?.visibility = View.GONE

                    val id = if(isBotMode)botId else flowId
                    val transaction = childFragmentManager.beginTransaction()

                    if (childFragmentManager.findFragmentByTag("chatTag") == null) {
                        // The session and app id are published as the "chat" fragment result and
                        // also passed to newInstance.
                        childFragmentManager.setFragmentResult("chat", bundleOf("sessionId" to it.session.sessionId, "appId" to id))
                        chatFragment = ChatFragment.newInstance(it.session.sessionId, id)
                        // replace puts the child into R.id.chat_area, and the tag lets later calls
                        // find it.
                        transaction.replace(R.id.chat_area, chatFragment!!, "chatTag")
                    } else {
                        childFragmentManager.setFragmentResult("chat", bundleOf("sessionId" to it.session.sessionId, "appId" to id))
                        chatFragment =
                            childFragmentManager.findFragmentByTag("chatTag") as ChatFragment
                        transaction.show(chatFragment!!)
                    }

                    transaction.commit()
                }
                else -> {
                    progressBar?.visibility = View.VISIBLE
                    removeChatFragment()
                }
            }
        })
    }

    /**
     * Keys are applied in order, so when both botId and flowId are present, flowId wins and
     * isBotMode ends false.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey("orgId"))
                orgId = it.getString("orgId", "")
            if (it.containsKey("domain"))
                domain = it.getString("domain", "")
            if (it.containsKey("botId")) {
                botId = it.getString("botId", "")
                isBotMode = true
            }
            if (it.containsKey("flowId")) {
                flowId = it.getString("flowId", "")
                isBotMode = false
            }
        }
        // With a custom flow loaded, the stores are skipped and onViewCreated builds the child
        // without a real session.
        if (!ZFlowDetails.isCustomFlowLoaded) {
            setupDataStores()
        }
    }

    final override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Storage request. On denial, when no rationale should be shown (for example after
            // "don't ask again"), the app's settings page opens so the user can grant it there.
            55 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onStoragePermissionGranted()
                } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (activity == null || !ActivityCompat.shouldShowRequestPermissionRationale(
                            requireActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        )
                    ) {
                        val uri = Uri.fromParts("package", requireContext().packageName, null)
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                        startActivity(intent)
                    }
                }
            }
            // Camera request from requestCameraPermission: a grant goes straight to launchCamera,
            // anything else shows a toast.
            1002 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera()
                } else {
                    Toast.makeText(
                        requireContext(),
                        "Camera permission is required to use the camera.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    final override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written on every save; nothing in this class reads it back.
        outState.putBoolean("orientationChanged", true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Custom-flow path: the child gets the literal "sessionId" string as its session, and the
        // result bundle carries only appId.
        if(ZFlowDetails.isCustomFlowLoaded){
            progressBar?.visibility = View.GONE
            contentLayout?.visibility = View.GONE
            val id = if(isBotMode)botId else flowId
            val transaction = childFragmentManager.beginTransaction()

            if (childFragmentManager.findFragmentByTag("chatTag") == null) {
                childFragmentManager.setFragmentResult("chat", bundleOf("appId" to id))
                chatFragment = ChatFragment.newInstance("sessionId", id)
                transaction.replace(R.id.chat_area, chatFragment!!, "chatTag")
            } else {
                childFragmentManager.setFragmentResult("chat", bundleOf("appId" to id))
                chatFragment =
                    childFragmentManager.findFragmentByTag("chatTag") as ChatFragment
                transaction.show(chatFragment!!)
            }

            transaction.commit()
        }
    }

    /**
     * If the permission is already held, the camera opens at once; otherwise the answer arrives as
     * request 1002.
     */
    fun requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1002)
        } else {
            launchCamera()
        }
    }

    fun openFileChooser() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("*/*"))
        startActivityForResult(intent, 1003)
    }

    /**
     * Gallery image pick with isGCEnabled false. Its result shares request 1000 and the
     * maxFileSize check with camera previews.
     */
    fun openImageChooser() {
        val intent = Intent(activity, ZDFileChooserActivity::class.java)
        intent.type = "image/*"
        intent.putExtra(
            "title",
            ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.UPLOAD_IMAGE)
        )
        intent.putExtra("isGCEnabled", false)
        startActivityForResult(intent, 1000)
    }

    fun launchFileChooser(message: Message, acceptedType: String) {
        // Matching is by substring. Non-media types use the system picker (56), and media types
        // use ZDFileChooserActivity (100).
        val isMediaFile = acceptedType.contains("image") || acceptedType.contains("video") || acceptedType.contains("audio")
        if(!isMediaFile){
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"  // fallback type
            intent.putExtra(Intent.EXTRA_MIME_TYPES, parseAcceptedMimeTypes(acceptedType))
            pendingMessage = message

            startActivityForResult(intent, 56)
            return
        }

        val intent = Intent(activity, ZDFileChooserActivity::class.java)
        // Checked in order image, video, audio, so "image/png,video/mp4" opens the image chooser.
        // Only images set isGCEnabled true.
        when {
            acceptedType.contains("image") -> {
                intent.type = "image/*"
                intent.putExtra(
                    "title",
                    ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.UPLOAD_IMAGE)
                )
                intent.putExtra("isGCEnabled", true)
            }

            acceptedType.contains("video") -> {
                intent.type = "video/*"
                intent.putExtra(
                    "title",
                    ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.UPLOAD_VIDEO)
                )
            }

            acceptedType.contains("audio") -> {
                intent.type = "audio/*"
                intent.putExtra(
                    "title",
                    ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.UPLOAD_AUDIO)
                )
            }
            else -> intent.type = "*/*"
        }

        // E.g. "image/png,image/jpeg" gives ["image/png", "image/jpeg"]. There is no trimming, so
        // spaces after commas stay in the entries.
        val types = ArrayList(acceptedType.split(",".toRegex()))

        intent.putExtra("MIME_TYPES", types)
        // Returned as "payLoad" in the request-100 branch, so the result can be tied back to this
        // message.
        intent.putExtra("payLoad", message)
        startActivityForResult(intent, 100)
    }
}
