package com.zoho.desk.conversation.chat.holder.columnholder

import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.radiobutton.MaterialRadioButton
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.adapter.CardColumnAdapter
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.ChatSelectionDispatcher
import com.zoho.desk.conversation.chat.util.ZDSkipUtil
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.absoluteValue

/**
 * ViewHolder for column-based cards with selection.
 *
 * @param view The view to attach to
 * @param actionListener Interface for action handling
 * @param enableTouch Whether to handle touches on the column list so vertical drags stay with it
 */
class ColumnCardViewHolder @JvmOverloads constructor(
    view: View,
    private val actionListener: ZDChatActionsInterface,
    enableTouch: Boolean = false
) : RecyclerView.ViewHolder(view) {
    // Views
    private val cardList: RecyclerView = itemView.findViewById(R.id.card_column_list)
    /**
     * One adapter per holder, reused across binds; only its data is replaced in
     * updateSelectionViews.
     */
    private val columnAdapter = CardColumnAdapter(actionListener)
    private val radioButton: MaterialRadioButton = itemView.findViewById(R.id.radio_button)
    private val checkBox: MaterialCheckBox = itemView.findViewById(R.id.checkbox)
    private val selectionComponent: ConstraintLayout = itemView.findViewById(R.id.selection_component)

    private lateinit var messageModel: NewChatModel
    private lateinit var chatLayout: ChatLayout
    private lateinit var layoutDetail: Layout

    /**
     * This is recomputed from the content on every updateVisibility call.
     */
    private var isReply: Boolean = true

    init {
        // The item view must be a MaterialCardView; the cast throws ClassCastException otherwise.
        val materialCardView = itemView as MaterialCardView
        materialCardView.radius = 16f
        materialCardView.setCardBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND))

        radioButton.buttonTintList = ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        checkBox.buttonTintList = ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))

        var xPos = 0f
        var yPos = 0f

        // Optional touch handling
        if (enableTouch) {
            cardList.setOnTouchListener { _, motionEvent ->
                when (motionEvent.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        xPos = motionEvent.x
                        yPos = motionEvent.y
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val xMoveChange = xPos - motionEvent.x
                        val yMoveChange = yPos - motionEvent.y
                        // Horizontal drags let the parent intercept again, and the event stays
                        // unconsumed. Example: down at (10,10), move to (40,15); the x change of
                        // 30 beats the y change of 5, so the parent may take the gesture.
                        if (yMoveChange.absoluteValue < xMoveChange.absoluteValue) {
                            cardList.parent.requestDisallowInterceptTouchEvent(false)
                            return@setOnTouchListener false
                        }
                    }
                    else -> return@setOnTouchListener false
                }
                // This is reached on ACTION_DOWN and on mostly vertical moves, so the parent
                // cannot steal vertical scrolling from the column list. The result is still false,
                // so the RecyclerView keeps handling the event itself. UP, CANCEL and other
                // actions return earlier without changing the request.
                cardList.parent.requestDisallowInterceptTouchEvent(true)
                false
            }
        }
    }

    fun bind(messageModel: NewChatModel, layoutDetail: Layout, chatLayout: ChatLayout) {
        // Input validation
        ChatArgsValidator.checkArguments(
            messageModel, "messageModel",
            layoutDetail, "layoutDetail",
            chatLayout, "chatLayout"
        )

        // Store references
        this.messageModel = messageModel
        this.chatLayout = chatLayout
        this.layoutDetail = layoutDetail

        updateVisibility()

        // Set up selection handling
        radioButton.setOnClickListener { view ->
            if (view.isPressed) {
                ChatSelectionDispatcher.dispatchSelection(
                    actionListener,
                    this.messageModel,
                    this.layoutDetail,
                    this.chatLayout
                )
            }
        }

        // Setting isChecked in updateSelectionViews or updateVisibility also fires this listener.
        // The isPressed check limits dispatch to real user taps, so rebinding does not send a
        // selection.
        checkBox.setOnCheckedChangeListener { buttonView, _ ->
            if (buttonView.isPressed) {
                ChatSelectionDispatcher.dispatchSelection(
                    actionListener,
                    this.messageModel,
                    this.layoutDetail,
                    this.chatLayout
                )
            }
        }

        // Initialize recycler view
        cardList.adapter = columnAdapter
        // A new layout manager is attached on every bind.
        cardList.layoutManager = LinearLayoutManager(cardList.context)

        // Update views based on selection state
        updateSelectionViews()
    }

    /**
     * Listeners, adapter and layout manager are not set here, so bind must have run on this holder
     * first.
     */
    fun rebind(messageModel: NewChatModel, layoutDetail: Layout, chatLayout: ChatLayout) {
        // Input validation
        ChatArgsValidator.checkArguments(
            messageModel, "messageModel",
            layoutDetail, "layoutDetail",
            chatLayout, "chatLayout"
        )

        // Store references
        this.messageModel = messageModel
        this.chatLayout = chatLayout
        this.layoutDetail = layoutDetail

        // Update views based on selection state
        updateSelectionViews()
        // Here updateVisibility runs after updateSelectionViews, so the final checked state also
        // depends on ZDSkipUtil.isSkipped. In bind the order is reversed and isChecked ends equal
        // to isSelected.
        updateVisibility()
    }

    /**
     * Updates selection views based on current state.
     */
    fun updateSelectionViews() {
        val materialCardView = itemView as MaterialCardView

        // Update card styling based on selection
        materialCardView.setStrokeColor(
            ZDThemeUtil.getColor(
                if (chatLayout.isSelected) ZDThemeUtil.ZDColorEnum.COLOR_ACCENT
                else ZDThemeUtil.ZDColorEnum.FORM_FIELD_BORDER
            )
        )
        // The stroke width is in pixels, not dp.
        materialCardView.strokeWidth = 3

        // Update radio button
        radioButton.isEnabled = messageModel.isClickable
        radioButton.isClickable = messageModel.isClickable
        radioButton.isChecked = chatLayout.isSelected
        radioButton.text = ZDResourceUtil.renderLabel(
            if (chatLayout.isSelected) ZDResourceUtil.ZDResourceName.SELECTED else ZDResourceUtil.ZDResourceName.SELECT
        )
        radioButton.setTextColor(
            ZDThemeUtil.getColor(
                if (chatLayout.isSelected) ZDThemeUtil.ZDColorEnum.COLOR_ACCENT
                else ZDThemeUtil.ZDColorEnum.TEXT_COLOR_SECONDARY
            )
        )

        // Update checkbox
        checkBox.isEnabled = messageModel.isClickable
        checkBox.isClickable = messageModel.isClickable
        checkBox.isChecked = chatLayout.isSelected
        checkBox.text = ZDResourceUtil.renderLabel(
            if (chatLayout.isSelected) ZDResourceUtil.ZDResourceName.SELECTED else ZDResourceUtil.ZDResourceName.SELECT
        )
        checkBox.setTextColor(
            ZDThemeUtil.getColor(
                if (chatLayout.isSelected) ZDThemeUtil.ZDColorEnum.COLOR_ACCENT
                else ZDThemeUtil.ZDColorEnum.TEXT_COLOR_SECONDARY
            )
        )

        // This throws JSONException when content lacks "source", "source.rows" or any row's
        // "columns".
        val contentJson = JSONObject(layoutDetail.content)
        val sourceJson = contentJson.getJSONObject("source")
        val rows = sourceJson.getJSONArray("rows")

        // Initialize an empty JsonArray to store the columns
        val cardList = JSONArray()
        for (rowIndex in 0 until rows.length()) {
            val rowJson = rows.getJSONObject(rowIndex)
            // The value is unused. The call still throws JSONException when a row has no
            // "arrangement".
            rowJson.getString("arrangement")

            // Collect the columns of every row
            val columnsJson = rowJson.getJSONArray("columns")
            for (columnIndex in 0 until columnsJson.length()) {
                val columnJson = columnsJson.getJSONObject(columnIndex)
                cardList.put(columnJson)
            }
        }

        // Update adapter
        columnAdapter.updateCards(messageModel, layoutDetail, chatLayout, cardList)
    }

    /**
     * Determines initial visibility of selection components based on message state.
     */
    fun updateVisibility() {
        val chat = messageModel.message.chat

        val contentJson = JSONObject(layoutDetail.content)
        // This is false when "action" is absent. The code below then hides the selection area.
        isReply = contentJson.has("action") && contentJson.getString("action") == "REPLY"
        if (!contentJson.has("action")) {
            // Hide selection components if no action
            selectionComponent.visibility = View.GONE
        } else {
            // Show selection components if action present
            selectionComponent.visibility = View.VISIBLE

            if (contentJson.getString("action") == "REPLY") {
                // Update radio button
                radioButton.isChecked = chatLayout.isSelected && !ZDSkipUtil.isSkipped(messageModel)
                radioButton.isEnabled = messageModel.isClickable
                radioButton.isClickable = messageModel.isClickable
            } else {
                // Update checkbox
                checkBox.isChecked = chatLayout.isSelected && !ZDSkipUtil.isSkipped(messageModel)
                checkBox.isEnabled = messageModel.isClickable
                checkBox.isClickable = messageModel.isClickable
            }
        }

        // A non-clickable message, or content with no action, hides the whole selection area.
        if (!messageModel.isClickable || !contentJson.has("action")) {
            selectionComponent.visibility = View.GONE
        } else if (isReply) {
            selectionComponent.visibility = View.VISIBLE
            radioButton.visibility = View.VISIBLE
            checkBox.visibility = View.GONE
        } else {
            selectionComponent.visibility = View.VISIBLE
            checkBox.visibility = View.VISIBLE
            radioButton.visibility = View.GONE
        }

        // Buttons stay visible only when an action exists, the chat direction is not "in", and the
        // message is clickable. Otherwise both buttons are hidden, but selectionComponent keeps
        // the visibility set above. For example, with no action on a clickable message, the
        // component is already hidden.
        if (contentJson.has("action") && chat.direction != "in" && messageModel.isClickable) {
            return
        }

        checkBox.visibility = View.GONE
        radioButton.visibility = View.GONE
    }
}
