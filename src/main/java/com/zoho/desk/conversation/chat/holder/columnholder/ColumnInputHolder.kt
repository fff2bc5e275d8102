/*
 * Renders one input cell in a row of columns. bind reads "type" and "step" from the layout JSON
 * and sets the enabled flags from the model's clickability. It then replaces the text watcher and
 * sets the keyboard type, decimal filter, starting text and hint for that type. While the message
 * is clickable, each edit that differs from the stored chat-layout value is sent as a UserInput
 * action with the session, message and layout ids. updateBinding refreshes the fields, the flags
 * and the text but leaves the watcher and input type alone, and both paths end or begin with
 * updateErrorState, which shows or hides the error line and recolors the border.
 */
package com.zoho.desk.conversation.chat.holder.columnholder

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.BubbleDrawables
import com.zoho.desk.conversation.chat.util.DecimalInputFilter
import com.zoho.desk.conversation.chat.util.ZDSkipUtil
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import org.json.JSONObject

/**
 * Input cell holder for columns inside a row. Fires user-input actions
 * tagged with the cell's layout id as the text changes.
 *
 * Each input type (TEXT, EMAIL, URL, CURRENCY, NUMBER) gets its own
 * keyboard type, number filter and hint in [bind].
 */
internal class ColumnInputHolder(
    v: View,
    private val actionListener: ZDChatActionsInterface,
) : BaseColumnViewHolder(v) {
    /**
     * bind and updateBinding set these fields. The watcher and the error logic read the fields
     * rather than bind's parameters, so they see the latest binding.
     */
    private var chatLayout: ChatLayout? = null
    private var layout: Layout? = null
    private var chatModel: NewChatModel? = null
    private val inputBox: EditText = v.findViewById(R.id.input_box)
    private val errorMessageView: TextView? = v.findViewById(R.id.input_error_message)
    /**
     * These defaults are captured from the inflated view. A recycled holder that was last used for
     * NUMBER or CURRENCY can then return TEXT cells, and the filter reset, to the original
     * settings.
     */
    private val defaultInputType: Int = inputBox.inputType
    private val defaultFilters: Array<InputFilter> = inputBox.filters
    /**
     * Only one watcher stays registered at a time. If bind did not remove the previous one first,
     * a recycled holder would also send actions for the item it showed before.
     */
    private var currentWatcher: TextWatcher? = null

    /**
     * init runs before any bind, so chatModel is still null here.
     */
    init {
        chatModel?.message?.chat

        BubbleDrawables.setSelectableStrokeBackground(
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND),
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND),
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT),
            inputBox,
        )

        inputBox.setTextColor(
            ZDThemeUtil.getColor(
                ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY,
            ),
        )
        inputBox.setHintTextColor(
            ZDThemeUtil.getColor(
                ZDThemeUtil.ZDColorEnum.HINT,
            ),
        )
        BubbleDrawables.tintDrawable(
            inputBox.context,
            R.drawable.zd_cursor,
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT),
        )

        // The error view may not exist in every layout, since the lookup is nullable. That is why
        // every use of it goes through a safe call.
        errorMessageView?.apply {
            setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.ERROR_COLOR))
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.zd_ic_error, 0, 0, 0)
            ZDUIUtil.setTextViewDrawableColor(
                this,
                ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.ERROR_COLOR),
            )
        }
    }

    fun bind(
        m: NewChatModel,
        l: Layout,
        cl: ChatLayout,
    ) {
        ChatArgsValidator.checkArguments(m, "messageModel", l, "layoutDetail", cl, "chatLayout")
        this.chatModel = m
        this.layout = l
        this.chatLayout = cl
        // This must run after the fields are set, because updateErrorState reads chatModel.
        updateErrorState()
        val jsonObject = JSONObject(l.content)
        val type = jsonObject.getString("type")
        m.message.chat

        // All five flags follow clickability, so a message that is not clickable shows a read-only
        // field.
        inputBox.isClickable = m.isClickable()
        inputBox.isFocusable = m.isClickable()
        inputBox.isEnabled = m.isClickable()
        inputBox.isSelected = m.isClickable()
        inputBox.isFocusableInTouchMode = m.isClickable()

        val textWatcher =
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {}

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                    // Clickability is read from the field, so a later updateBinding can switch
                    // sending off. The ids, however, come from the m and l captured by this bind
                    // call.
                    if (chatModel!!.isClickable()) {
                        // Text equal to the stored value sends nothing. This means text restored
                        // from the model, such as setText(cl.value) in updateBinding, does not
                        // echo back as an action.
                        if (chatLayout?.value != s.toString()) {
                            hashMapOf(
                                "layoutId" to (layout?.id ?: ""),
                                "value" to s.toString(),
                            )
                            actionListener.onAction(
                                ZDChatAction.UserInput(
                                    m.message.chat.sessionId,
                                    m.message.chat.messageId,
                                    l.id,
                                    if (s
                                            ?.isBlank() == true
                                    ) {
                                        s
                                            .trim()
                                            .toString()
                                    } else {
                                        s.toString()
                                    },
                                ),
                            )
                        }
                    }
                }

                override fun afterTextChanged(s: Editable?) {}
            }
        // The new watcher is registered only when the message is clickable. A read-only cell is
        // left with no watcher at all.
        currentWatcher?.let { inputBox.removeTextChangedListener(it) }
        currentWatcher = null
        if (m.isClickable()) {
            inputBox.addTextChangedListener(textWatcher)
            currentWatcher = textWatcher
        }
        // Filters are reset before the switch. Only the NUMBER and CURRENCY branches that install
        // a DecimalInputFilter keep one afterwards.
        inputBox.filters = defaultFilters
        // The last expression of each branch becomes the hint.
        val hint =
            when (type) {
                "TEXT" -> {
                    inputBox.inputType = defaultInputType
                    inputBox.setText(chatLayout?.value)
                    ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.TEXT_HINT)
                }

                "NUMBER" -> {
                    inputBox.setText(chatLayout?.value)
                    when (val step = jsonObject.getString("step")) {
                        "0", "0.0" -> {
                            inputBox.inputType = InputType.TYPE_CLASS_NUMBER
                            inputBox.filters =
                                arrayOf<InputFilter>(
                                    DecimalInputFilter(0),
                                )
                            ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.NUMBER_HINT)
                        }

                        "any" -> {
                            inputBox.inputType =
                                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                            ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.DECIMAL_NUMBER_HINT)
                        }

                        else -> {
                            inputBox.inputType =
                                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                            inputBox.filters =
                                arrayOf<InputFilter>(
                                    DecimalInputFilter(step.toDoubleOrNull()?.toInt() ?: 1),
                                )
                            ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.DECIMAL_NUMBER_HINT)
                        }
                    }
                }

                "EMAIL" -> {
                    inputBox.setText(chatLayout?.value)
                    inputBox.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.EMAIL_HINT)
                }

                "URL" -> {
                    inputBox.removeTextChangedListener(textWatcher)
                    inputBox.setText(chatLayout?.value?.ifEmpty { "https://" })
                    if (m.isClickable()) {
                        inputBox.addTextChangedListener(textWatcher)
                    }
                    inputBox.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                    ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.URL_PLACEHOLDER)
                }

                "CURRENCY" -> {
                    inputBox.setText(chatLayout?.value)
                    val step = jsonObject.getString("step")
                    // This uses the same step rule as NUMBER, with two differences: "0" and "0.0"
                    // install no filter here, and the hint does not depend on the step.
                    when (step) {
                        "0", "0.0" -> {
                            inputBox.inputType = InputType.TYPE_CLASS_NUMBER
                        }

                        "any" -> {
                            inputBox.inputType =
                                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                        }

                        else -> {
                            inputBox.inputType =
                                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                            inputBox.filters =
                                arrayOf<InputFilter>(
                                    DecimalInputFilter(step.toDoubleOrNull()?.toInt() ?: 1),
                                )
                        }
                    }
                    // The "labels" object is required, and getJSONObject throws if it is missing.
                    // Its "currency" entry becomes the hint when present; otherwise the text
                    // placeholder is used.
                    val labels = jsonObject.getJSONObject("labels")
                    if (labels.has("currency")) {
                        labels.getString("currency")
                    } else {
                        ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.TEXT_PLACEHOLDER)
                    }
                }

                else -> {
                    inputBox.setText(chatLayout?.value)
                    inputBox.inputType = InputType.TYPE_CLASS_TEXT
                    ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.TEXT_HINT)
                }
            }
        inputBox.hint = hint
        // An editable TEXT field has no line limit. A read-only one is capped at 5 lines, with the
        // selection moved to the start.
        if (type.equals("TEXT")) {
            val maxLine = if (inputBox.isClickable) Integer.MAX_VALUE else 5
            if (!inputBox.isClickable) {
                inputBox.setSelection(0)
            }
            inputBox.maxLines = maxLine
        }
    }

    fun getActionListener(): ZDChatActionsInterface {
        return this.actionListener
    }

    fun updateBinding(
        m: NewChatModel,
        l: Layout,
        cl: ChatLayout,
    ) {
        ChatArgsValidator.checkArguments(m, "messageModel", l, "layoutDetail", cl, "chatLayout")
        this.chatModel = m
        this.layout = l
        this.chatLayout = cl
        m.message.chat
        JSONObject(l.content).getString("type")
        inputBox.isClickable = m.isClickable()
        inputBox.isFocusable = m.isClickable()
        inputBox.isEnabled = m.isClickable()
        inputBox.isSelected = m.isClickable()
        inputBox.isFocusableInTouchMode = m.isClickable()

        // setText is skipped while the field has focus. This keeps a refresh from overwriting what
        // the user is in the middle of typing.
        if (!inputBox.isFocused) {
            inputBox.setText(cl.value)
        }

        val type = JSONObject(l.content).getString("type")
        if (type.equals("TEXT")) {
            val maxLine = if (inputBox.isClickable) Int.MAX_VALUE else 5
            if (!inputBox.isClickable) {
                inputBox.setSelection(0)
            }
            inputBox.maxLines = maxLine
        }
        // This runs last, so the error display matches the status of the model that was just set.
        updateErrorState()
    }

    fun onErrorClick(v: View) {}

    /**
     * The given color becomes the third argument to the stroke background, where init passes the
     * accent color. updateErrorState passes either the error color or the form-border color.
     */
    fun applyAccentColor(color: Int) {
        BubbleDrawables.setSelectableStrokeBackground(
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND),
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND),
            color,
            inputBox,
        )
    }

    fun getChatLayout(): ChatLayout? {
        return chatLayout
    }

    fun getLayout(): Layout? {
        return layout
    }

    fun getChatModel(): NewChatModel? {
        return chatModel
    }

    /**
     * Nothing happens when chatModel is null. With a validation status and a skipped message, the
     * error text shows with a click handler and an error border. With a status that is not a
     * validation error, or a message that is not clickable, the error text is hidden and the
     * border goes back to normal. Example: status "VALIDATION_ERROR", clickable and not skipped
     * reaches the final branch, which shows the error text with no click handler.
     */
    private fun updateErrorState() {
        chatModel?.let { message ->
            if (message.message.chat.status in
                listOf("VALIDATION_ERROR", "LENGTH_VALIDATION_ERROR") &&
                ZDSkipUtil.isSkipped(message)
            ) {
                LayoutInflater.from(itemView.context)

                errorMessageView?.apply {
                    this.visibility = View.VISIBLE
                    this.text = message.message.chat.message
                    this.setOnClickListener { onErrorClick(it) }
                    this.setTextColor(
                        ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.ERROR_COLOR),
                    )
                }

                applyAccentColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.ERROR_COLOR))
            } else if (message.message.chat.status !in
                listOf("VALIDATION_ERROR", "LENGTH_VALIDATION_ERROR") ||
                !message.isClickable()
            ) {
                errorMessageView?.visibility = View.GONE
                applyAccentColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.FORM_FIELD_BORDER))
            } else {
                errorMessageView?.apply {
                    this.visibility = View.VISIBLE
                    this.text = message.message.chat.message
                    this.setTextColor(
                        ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.ERROR_COLOR),
                    )
                }
                applyAccentColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.ERROR_COLOR))
            }
        }
    }
}
