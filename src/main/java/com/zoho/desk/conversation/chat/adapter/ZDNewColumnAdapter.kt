/*
 * Feeds a RecyclerView with the interactive parts of one chat message: buttons, URL links, typed
 * inputs, cards and media choices. submitData filters the message's combined layout pairs into two
 * parallel lists, diffs them against the previous lists with DiffUtil and dispatches the changes.
 * getItemCount, getItemViewType and both onBindViewHolder overloads then read those lists by
 * position. getItemViewType maps each entry to either a layout resource id or a companion
 * constant, and onCreateViewHolder turns that value into a holder, asking the action listener for
 * a custom holder first and falling back to a placeholder. Payload binds call each holder's
 * partial-update method instead of a full bind.
 */
package com.zoho.desk.conversation.chat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.ChatLayoutDiffCallback
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.holder.columnholder.ArticleLinkViewHolder
import com.zoho.desk.conversation.chat.holder.columnholder.ColumnButtonHolder
import com.zoho.desk.conversation.chat.holder.columnholder.ColumnCardViewHolder
import com.zoho.desk.conversation.chat.holder.columnholder.ColumnInputHolder
import com.zoho.desk.conversation.chat.holder.columnholder.DateColumnViewHolder
import com.zoho.desk.conversation.chat.holder.columnholder.DateTimeViewHolder
import com.zoho.desk.conversation.chat.holder.columnholder.FileUploadViewHolder
import com.zoho.desk.conversation.chat.holder.columnholder.LocationHolder
import com.zoho.desk.conversation.chat.holder.columnholder.MediaChoiceViewHolder
import com.zoho.desk.conversation.chat.holder.columnholder.RatingViewHolder
import com.zoho.desk.conversation.chat.holder.columnholder.SelectionItemHolder
import com.zoho.desk.conversation.chat.holder.columnholder.SelectionMessageHolder
import com.zoho.desk.conversation.chat.holder.columnholder.SliderHolder
import com.zoho.desk.conversation.chat.holder.columnholder.TextButtonHolder
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.pojo.Message

import org.json.JSONObject

/**
 * isDetailView is read by both submitData and getItemCount. When it is true, every non-TEXT,
 * non-HTML entry is kept and counted; when it is false, button-like entries are filtered and
 * capped. isCarousel only chooses which placeholder layout DummyViewHolder inflates.
 */
class ZDNewColumnAdapter(val actionListener: ZDChatActionsInterface,var isDetailView: Boolean = false,var isCarousel: Boolean = false) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A full bind of any holder that the two-argument onBindViewHolder does not list sets this to
     * true, for example a DummyViewHolder or a custom holder. Nothing here resets it, and only the
     * three media and selection holders bound after that point receive the new value.
     */
    var htmlAvailable = false
    /**
     * Starts as an empty outgoing message so the first diff has an old model to compare against;
     * it is replaced at the end of each submitData.
     */
    private var chatModel: NewChatModel = NewChatModel.OutMessage(Message())
    /**
     * Parallel to chatLayouts: both come from the same filtered pairs and are indexed by adapter
     * position.
     */
    private var layouts: List<Layout> = listOf()
    /**
     * Holds the previous list until submitData has diffed against it, because the diff callback
     * needs the old list as well as the new one.
     */
    private var chatLayouts: List<ChatLayout> = listOf()
    /**
     * Builds the list from the message's combined layouts, dropping TEXT and HTML entries, and
     * outside the detail view also the entries that getItemCount does not count. layouts and
     * chatLayouts come from the same pairs, so index i in one always matches index i in the other.
     */
    fun submitData(outMessageModel: NewChatModel) {
        // Read from the unfiltered layouts. When any URL exists, the filter below keeps only
        // button-like entries and lifts the five-item cap.
        val hasUrl = outMessageModel.message.layouts.any { it.type == "URL" }
        var buttonCount = 0
        val combineLayout =
            outMessageModel.message.combineLayout().filter { it.first.type != "TEXT" && it.first.type != "HTML" }
                .filter {
                    // The cap counter only advances for non-Skip entries and only when no URL
                    // exists, because && short-circuits. Example: with no URL, a Skip BUTTON, six
                    // more BUTTONs, two INPUTs and a SUBMIT, the Skip and SUBMIT entries are
                    // dropped. The counter runs from 1 to 6 and the sixth BUTTON fails, leaving
                    // five BUTTONs and two INPUTs.
                    isDetailView || when (it.first.type) {
                        "SUBMIT" -> false
                        "BUTTON", "EMOJI", "URL", "URL_BUTTON", "URL_LAST" -> it.first.id != "Skip" && (hasUrl || ++buttonCount <= 5)
                        else -> !hasUrl
                    }
                }
        // layouts and zdChatLayouts keep the same pair order, which both onBindViewHolder
        // overloads rely on when they index them together.
        layouts = combineLayout.map { it.first }
        val zdChatLayouts = combineLayout.map {
            it.second
        }
        // ChatLayoutDiffCallback receives the old model and list alongside the new ones, so
        // chatModel and chatLayouts must still hold their previous values at this point.
        val diffResult =
            DiffUtil.calculateDiff(ChatLayoutDiffCallback(chatModel,outMessageModel, chatLayouts, zdChatLayouts))
        // Sends the computed changes to the RecyclerView. layouts already holds the new list here,
        // and chatLayouts and chatModel are swapped just after.
        diffResult.dispatchUpdatesTo(this)
        chatLayouts = zdChatLayouts
        chatModel = outMessageModel
    }
    /**
     * Outside the detail view, button-like items (BUTTON, EMOJI, URL, URL_BUTTON, URL_LAST) count
     * only when their id is not "Skip", and SUBMIT never counts. submitData keeps only the counted
     * entries there, so every entry of layouts is shown. For example, 7 BUTTONs with one "Skip"
     * and 2 INPUTs give a button count of 6, which is capped at 5, for a total of 7.
     */
    override fun getItemCount(): Int {
        return if (this.isDetailView)
            layouts.size
        else {
            var cnt = 0
            var totalItems=0
            // SUBMIT is matched here but adds nothing, and it is also excluded from the non-button
            // count below, so it never contributes to the total.
            layouts.filter { it.type == "BUTTON" || it.type == "URL_BUTTON" || it.type == "EMOJI" || it.type == "URL_LAST" || it.type == "URL" || it.type=="SUBMIT"}.forEach {
                when (it.type) {
                    "BUTTON", "EMOJI", "URL" ,"URL_BUTTON"-> {
                        if (it.id != "Skip") {
                            cnt++
                        }
                    }

                    "URL_LAST" -> {
                        if (it.id != "Skip") {
                            cnt++
                        }
                    }

                    "SUBMIT" -> {
                    }
                }
            }

            // With a URL present, only non-Skip button-like items are counted and the cap does not
            // apply. This matches submitData, which removes every other entry in that case.
            if (layouts.any { it.type == "URL" }) {
                return  cnt
            }

            // Outside the detail view at most five button-like items are shown
            if (cnt > 5) {
                cnt = 5
            }
            // Adds every entry that is neither button-like nor SUBMIT, without any cap.
            totalItems =  cnt + (layouts.filter { it.type != "BUTTON" && it.type != "URL_BUTTON" && it.type != "URL" && it.type != "EMOJI" && it.type != "URL_LAST" && it.type != "SUBMIT" }).size
            totalItems
        }
    }

    /**
     * Returns either a layout resource id, which onCreateViewHolder compares and inflates
     * directly, or one of the companion constants. A BUTTON or EMOJI with id "Skip" reaches here
     * only in the detail view. That entry, and any unlisted type, yields -1, which goes to
     * getCustomHolder and otherwise becomes a DummyViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        val model = layouts[position]
        when (model.type) {
            "BUTTON" ,"URL","URL_LAST" ,"URL_BUTTON"-> {
                if(model.type=="URL_BUTTON"){
                    return R.layout.chat_url_button_view
                }else  if(model.type=="URL"){
                    return R.layout.zd_url_view
                }else  if(model.type=="URL_LAST"){
                    return R.layout.zd_url_rating_view
                }
                if (model.id != "Skip") {
                    return buttonItemType
                }
            }

            "EMOJI" -> {
                if (model.id != "Skip") {
                    return buttonItemType
                }
            }

            "INPUT" -> {
                // Parses the content as JSON on every call, and getString throws JSONException
                // when there is no "type" key. NUMBER, TEXT, EMAIL, CURRENCY and URL all share the
                // text input holder.
                when(JSONObject(model.content).getString("type")){
                    "DATE"->{ return R.layout.zd_date_view }
                    "DATETIME"->{ return R.layout.zd_date_time_view }
                    "NUMBER"->{ return textInputItemType }
                    "LOCATION"->{ return R.layout.zd_location_view }
                    "TEXT"->{ return textInputItemType }
                    "EMAIL"->{ return textInputItemType }
                    "CURRENCY"->{ return textInputItemType }
                    "URL"->{ return textInputItemType }
                    "FILE"->{ return inputFileItemType }
                    "SLIDER"->{ return sliderInputItemType }
                }
                // Unlisted input types return the zd_input_view resource id itself.
                // onCreateViewHolder does not compare against that id, so these entries reach the
                // custom-holder hook or the placeholder.
                return R.layout.zd_input_view
            }
            "CARD" -> {
                return cardItemType
            }
            "IMAGE" -> {
                return mediaItemType
            }
            "AUDIO" -> {
                return audioItemType
            }
            "VIDEO" -> {
                return videoItemType
            }
        }
        return -1;
    }

    /**
     * Full bind: takes the entries at the same position from both parallel lists and calls each
     * holder's full binding method with the current chatModel.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = layouts[position]
        val model = chatLayouts[position]

        // Holders not listed here, such as DummyViewHolder or custom holders from getCustomHolder,
        // set htmlAvailable instead of being bound.
        when(holder){
            is TextButtonHolder ->{holder.bind(chatModel,data,model)}
            is ColumnButtonHolder ->{holder.bind(chatModel,data,model)}
            is SliderHolder ->{holder.bindSlider(chatModel,data,model)}
            is ColumnInputHolder ->{holder.bind(chatModel,data,model)}
            is DateColumnViewHolder ->{holder.bind(chatModel,data,model)}
            is DateTimeViewHolder ->{holder.bind(chatModel,data,model)}
            is LocationHolder ->{holder.bind(chatModel,data,model)}
            is FileUploadViewHolder ->{holder.bindWithListeners(chatModel,data,model)}
            is ColumnCardViewHolder ->{holder.bind(chatModel,data,model)}
            is SelectionItemHolder ->{holder.bind(htmlAvailable, chatModel, data, model)}
            is MediaChoiceViewHolder ->{holder.bind(htmlAvailable, chatModel, data, model)}
            is SelectionMessageHolder ->{holder.bind(htmlAvailable,chatModel, data, model)}
            is ArticleLinkViewHolder -> {
                holder.bindLayout(data) };
            is RatingViewHolder -> {holder.bindLayout(data) };

            else -> htmlAvailable = true
        }
    }

    /**
     * Partial bind, used when the dispatched diff carries payloads. Each listed holder runs its
     * lighter update method. ArticleLinkViewHolder does nothing, and unlisted holders are left
     * unchanged.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        if (payloads.isNotEmpty()) {
            val data = layouts[position]
            val model = chatLayouts[position]
            when(holder){
                is TextButtonHolder ->{holder.update(chatModel,data,model)}
                is ColumnButtonHolder ->{holder.updateBinding(chatModel,data,model)}
                is SliderHolder ->{holder.bindValueText(chatModel,data,model)}
                is ColumnInputHolder ->{holder.updateBinding(chatModel,data,model)}
                is DateColumnViewHolder ->{holder.bindWithDate(chatModel,data,model)}
                is DateTimeViewHolder ->{holder.bindDisplay(chatModel,data,model)}
                is LocationHolder ->{holder.updateText(chatModel,data,model)}
                is FileUploadViewHolder ->{holder.bindWithoutListeners(chatModel,data,model)}
                is ColumnCardViewHolder ->{holder.rebind(chatModel,data,model)}
                is SelectionItemHolder ->{holder.rebind(chatModel,data,model)}
                is MediaChoiceViewHolder ->{holder.update(chatModel,data,model)}
                is SelectionMessageHolder ->{holder.updateModel(chatModel,data,model)}
                is ArticleLinkViewHolder ->{ }
                is RatingViewHolder ->{holder.bind(chatModel,data)}
            }
        } else {
            // With no payloads, the base class calls the two-argument onBindViewHolder for a full
            // bind.
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The listener is asked first for every view type, so a non-null custom holder replaces
        // any built-in one.
        val customView = actionListener.getCustomHolder(parent, viewType,actionListener)
        if(customView != null){
            return  customView
        }
        // Companion constants and layout ids are compared in turn. All text-style inputs inflate
        // zd_input_view through textInputItemType.
        if (viewType == buttonItemType) {
            val view: View = inflater.inflate(R.layout.chat_button_view, parent, false)
            return TextButtonHolder(view, actionListener)
        }else  if (viewType == R.layout.chat_url_button_view) {
            val view: View = inflater.inflate(R.layout.chat_url_button_view, parent, false)
            return ColumnButtonHolder(view, actionListener)
        }else if(viewType == sliderInputItemType){
            val view: View = inflater.inflate(R.layout.zd_seek_bar, parent, false)
            return SliderHolder(view, actionListener)
        } else  if(viewType == textInputItemType){
            val view: View = inflater.inflate(R.layout.zd_input_view, parent, false)
            return ColumnInputHolder(view, actionListener)
        }else  if(viewType == R.layout.zd_date_view){
            val view: View = inflater.inflate(R.layout.zd_date_view, parent, false)
            return DateColumnViewHolder(view, actionListener)
        }else  if(viewType == R.layout.zd_date_time_view){
            val view: View = inflater.inflate(R.layout.zd_date_time_view, parent, false)
            return DateTimeViewHolder(view, actionListener)
        }else  if(viewType == R.layout.zd_location_view){
            val view: View = inflater.inflate(R.layout.zd_location_view, parent, false)
            return LocationHolder(view, actionListener)
        }else  if(viewType == inputFileItemType){
            val view: View = inflater.inflate(R.layout.zd_input_file, parent, false)
            return FileUploadViewHolder(view, actionListener)
        }else if(viewType == mediaItemType){
            val view: View = inflater.inflate(R.layout.zd_image_item, parent, false)
            return SelectionItemHolder(view, actionListener)
        }else if(viewType == audioItemType){
            val view: View = inflater.inflate(R.layout.zd_audio_item, parent, false)
            return MediaChoiceViewHolder(view, actionListener)
        }else if(viewType == videoItemType){
            val view: View = inflater.inflate(R.layout.zd_video_item, parent, false)
            return SelectionMessageHolder(view, actionListener)
        }else if(viewType==cardItemType){
            val view: View = inflater.inflate(R.layout.zd_new_card_item, parent, false)
            return ColumnCardViewHolder(view, actionListener,true)
        }else if(viewType==R.layout.zd_url_view){
            val view: View = inflater.inflate(R.layout.zd_url_view, parent, false)
            // Unlike the other holders, this one and RatingViewHolder receive chatModel at
            // creation, so they keep the model that was current when the holder was made.
            return ArticleLinkViewHolder(chatModel,view,actionListener) as RecyclerView.ViewHolder
        }else if(viewType==R.layout.zd_url_rating_view){
            val view: View = inflater.inflate(R.layout.zd_url_rating_view, parent, false)
            return RatingViewHolder(chatModel,view,actionListener) as RecyclerView.ViewHolder
        }

        // Reached for -1 and any other unmatched value. The placeholder layout depends on
        // isCarousel.
        return DummyViewHolder(
            inflater.inflate(
                if(isCarousel) R.layout.pager_chat_dummy else R.layout.chat_dummy,
                parent,
                false
            )
        )
    }

    // Placeholder holder for view types without a dedicated layout
    class DummyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The private constants 1000 to 1007 are the view types that are not layout ids. The read-only
     * getters expose the same values, which can be compared with the viewType passed to
     * getCustomHolder.
     */
    companion object {
        private val buttonItemType = 1000
        private val textInputItemType = 1001
        private val sliderInputItemType = 1002
        private val cardItemType = 1003
        private val inputFileItemType = 1004
        private val mediaItemType = 1005
        private val audioItemType = 1006
        private val videoItemType = 1007

        val OUT_BUTTON_ITEM: Int
            get() = buttonItemType
        val OUT_CARD_ITEM: Int
            get() = cardItemType
        val OUT_MEDIA_ITEM: Int
            get() = mediaItemType
        val OUT_TEXT_INPUT_ITEM: Int
            get() = textInputItemType
        val OUT_SLIDER_INPUT_ITEM: Int
            get() = sliderInputItemType
        val OUT_INPUT_FILE_ITEM: Int
            get() = inputFileItemType
        val OUT_AUDIO_ITEM: Int
            get() = audioItemType
        val OUT_VIDEO_ITEM: Int
            get() = videoItemType
    }
}
