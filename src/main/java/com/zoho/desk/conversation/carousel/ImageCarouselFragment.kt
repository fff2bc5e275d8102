/*
 * Shows one carousel card for a single layout of a chat message: the image stored on disk, its
 * description, and a radio button or checkbox for choosing it. onCreate reads the arguments
 * written by newInstance, onActivityCreated wires the views, and user taps go to
 * ChatLayoutUtil.updateSelectedLayouts with the toggled selection. A CarouselViewModel reloads the
 * message by id, and its LiveData pushes the stored selection back onto the button. That keeps
 * chatLayout at the last known state, which the next toggle is based on.
 */
package com.zoho.desk.conversation.carousel

import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.database.NewChatDataStoreFactory
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.view.ChatViewModelFactory2
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.util.ChatLayoutUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZInternalUtil
import java.io.File
import java.util.Hashtable

class ImageCarouselFragment : Fragment() {

    private var previewImage: ImageView? = null
    private var imageTypeView: ImageView? = null
    private var loader: ProgressBar? = null
    private var radioButton: RadioButton? = null
    private var checkBox: CheckBox? = null
    private var pageText: TextView? = null
    private var descriptionText: TextView? = null
    private var layout: Layout? = null
    private var chatLayout: ChatLayout? = null
    private var position: String? = null
    private var message: Message? = null
    private var isClickable: Boolean = false
    private val gson = Gson()

    /**
     * The data store, factory and view model are built lazily, in that chain, on first use.
     * requireContext makes the first access throw unless the fragment is attached, so they are
     * touched only from onActivityCreated or later.
     */
    private val chatDataStore: NewChatDataStoreInterface by lazy {
        NewChatDataStoreFactory.create(requireContext())
    }

    private val viewModelFactory: ChatViewModelFactory2 by lazy {
        ChatViewModelFactory2(
            chatDataStore
        )
    }

    private val viewModel: CarouselViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[CarouselViewModel::class.java]
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.findViewById<View>(R.id.carousel_bg)?.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.WINDOW_BACKGROUND))
        previewImage = view?.findViewById(R.id.preview)
        imageTypeView = view?.findViewById(R.id.image_type)
        loader= view?.findViewById(R.id.loader)
        descriptionText= view?.findViewById(R.id.description)
        radioButton= view?.findViewById(R.id.radio_button)
        checkBox= view?.findViewById(R.id.checkbox)
        pageText = view?.findViewById(R.id.page)
        pageText?.text = position
        pageText?.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
        descriptionText?.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))

        // layout is force-unwrapped, so a fragment created without a layout argument crashes here.
        // Its content JSON is parsed into a string map whose value and action keys drive the text
        // and the selection widget.
        val content =
            gson.fromJson<Hashtable<String, String>>(this.layout!!.content, Hashtable::class.java)
        val source = content["source"]
        message?.let {
            // The image is expected as a file at filesDir/<appId>/<layout id>. When no such file
            // exists, nothing is loaded, and the loader and type icon keep whatever visibility the
            // inflated layout gives them.
            val uidBaseFolder = File(requireContext().filesDir.absolutePath,it.chat.appId)
            val uAttachmentDir = File(uidBaseFolder.absolutePath,layout?.id ?: "")
            if(uAttachmentDir.exists()) {
              Glide.with(previewImage!!)
                    .load(uAttachmentDir.absolutePath)
                    .apply(RequestOptions().transforms(CenterCrop()))
                        .listener(object : RequestListener<Drawable> {
                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any,
                                target: Target<Drawable>,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                loader?.visibility = View.GONE
                                imageTypeView?.visibility = View.GONE
                                // Returning false lets Glide go on and place the drawable into
                                // previewImage; this callback only hides the loader and the type
                                // icon.
                                return false
                            }

                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                            ): Boolean {
                                // A failed load also hides the loader, so the spinner does not
                                // stay up over an empty preview.
                                loader?.visibility = View.GONE
                                imageTypeView?.visibility = View.GONE
                                return false
                            }
                        }).into(previewImage!!)
            }
        }


        val description = content["value"]
        descriptionText?.setText(description)


        // REPLY shows a radio button and SELECT a checkbox. Each is enabled and clickable only
        // when isClickable is true, and each is checked from chatLayout.isSelected. Any other
        // action leaves both widgets as inflated.
        if (content["action"] == "REPLY") {
            radioButton?.visibility = View.VISIBLE
            radioButton?.isEnabled = isClickable
            radioButton?.isClickable = isClickable
            radioButton?.isChecked = chatLayout?.isSelected ?: false
            checkBox?.visibility = View.GONE
        } else if (content["action"] == "SELECT") {
            checkBox?.visibility = View.VISIBLE
            checkBox?.isChecked = chatLayout?.isSelected ?: false
            checkBox?.isEnabled = isClickable
            checkBox?.isClickable = isClickable
            radioButton?.visibility = View.GONE
        }
        // The radio button reacts to clicks, which fire only on user taps, so setting isChecked
        // from code never starts an update.
        radioButton?.setOnClickListener {
            onButtonClick(it)
        }
        checkBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            onCheckedChanged(buttonView, isChecked)
        }
        // Loading is requested first, and the result is observed with the view lifecycle, so
        // updates stop once this fragment's view is destroyed.
        viewModel.loadMessage(message!!.chat.messageId)
        viewModel.getMessageLiveData().observe(viewLifecycleOwner) {
            if (it != null) {
                for (l in it.layouts) {
                    if (layout?.id == l.id) {
                        // The fresh ChatLayout with the same id replaces the cached one, falling
                        // back to the old value when the reloaded message has none. The widget is
                        // then set to match, and a missing widget just skips to the next layout.
                        chatLayout = it.chatLayouts.find { c -> c.id == l.id } ?: chatLayout
                        if (content["action"] == "REPLY") {
                            (radioButton ?: continue).isChecked = chatLayout!!.isSelected
                        } else if (content["action"] == "SELECT") {
                            (checkBox ?: continue).isChecked = chatLayout!!.isSelected
                        }
                    }
                }
            }
        }

    }

    /**
     * Asks for the opposite of the cached selection rather than reading the button, so a tap on an
     * already selected radio button passes false.
     */
    private fun onButtonClick(view: View) {
        ChatLayoutUtil.updateSelectedLayouts(message!!, layout!!, viewModel, !chatLayout!!.isSelected)
    }

    private fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        message?.let {
            // The isPressed check drops changes made from code, such as the observer setting
            // isChecked, so only a user tap becomes an update. A null layout or chatLayout also
            // ends it without action.
            if (!buttonView.isPressed || layout == null || chatLayout == null) {
                return
            }

            ChatLayoutUtil.updateSelectedLayouts(it, layout!!, viewModel, !chatLayout!!.isSelected)
        }

    }


    /**
     * Arguments are read only when present; without them every field keeps its default, and
     * onActivityCreated later fails on the force-unwrapped layout. The night-mode bits of uiMode
     * are passed to ZInternalUtil on each creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            layout = requireArguments().getParcelable("layout")
            chatLayout = requireArguments().getParcelable("chatLayout")
            position = requireArguments().getString("position")
            message = requireArguments().getParcelable("message")
            isClickable = requireArguments().getBoolean("isClickable")
        }
        ZInternalUtil.setNightModeFlags(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.zd_fragment_image_carousel_viewer, container, false)

    }


    companion object {
        /**
         * The bundle keys must match the ones onCreate reads, and position is the page label, such
         * as "2/5".
         */
        @JvmStatic
        fun newInstance(
            layout: Layout?,
            message: Message?,
            chatLayout: ChatLayout,
            isClickable: Boolean,
            position: String?
        ): ImageCarouselFragment {
            val fragment = ImageCarouselFragment()
            val args = Bundle()
            args.putParcelable("layout", layout)
            args.putString("position", position)
            args.putParcelable("message", message)
            args.putBoolean("isClickable", isClickable)
            args.putParcelable("chatLayout", chatLayout)
            fragment.arguments = args
            return fragment
        }
    }
}
