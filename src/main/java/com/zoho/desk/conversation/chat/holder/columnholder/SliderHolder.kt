/*
 * Renders a numeric slider described by the JSON in a layout's content and reports the chosen
 * value through the chat actions listener. The init block themes the text views and the slider
 * once per holder. bindSlider reads min, max, value, step and optional labels, configures the
 * slider, dispatches the starting value, then registers a listener that updates the head text and
 * dispatches each new value. bindValueText only shows the stored or default value in the head
 * view. Both bind methods store the model in a field that the change listener reads later.
 */
package com.zoho.desk.conversation.chat.holder.columnholder

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.google.android.material.slider.LabelFormatter
import com.google.android.material.slider.Slider
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.UserInputActions
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum
import org.json.JSONObject
import java.math.RoundingMode
import java.text.NumberFormat

internal class SliderHolder(view: View, private val actionListener: ZDChatActionsInterface) : BaseColumnViewHolder(view) {
        private val minValueView: TextView = itemView.findViewById(R.id.min_value)
        private val maxValueView: TextView = itemView.findViewById(R.id.max_value)
        private val minLabelView: TextView = itemView.findViewById(R.id.min_label)
        private val maxLabelView: TextView = itemView.findViewById(R.id.max_label)
        private val seekBar: Slider = itemView.findViewById(R.id.seek_bar)
        private val headView: TextView = itemView.findViewById(R.id.head)

        private var chatLayout: ChatLayout? = null
        /**
         * Set by both bind methods. The change listener reads it with !!, so it always sees the
         * model from the most recent bind.
         */
        private var messageModel: NewChatModel? = null

        // Rounds the slider value to a whole number without grouping separators
        private val labelFormatter: (Float) -> String = { value ->
            val format = NumberFormat.getIntegerInstance().apply {
                maximumFractionDigits = 0
                // Half-even rounding sends ties to the even neighbour, so 2.5 formats as 2 and 3.5
                // as 4.
                roundingMode = RoundingMode.HALF_EVEN
            }
            format.format(value).replace(",", "")
        }

        init {
            // Theme the views
            minValueView.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.TEXT_COLOR_PRIMARY))
            maxValueView.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.TEXT_COLOR_PRIMARY))
            minLabelView.setTextColor(
                ZDThemeUtil.getColor(
                    ZDColorEnum.TEXT_COLOR_SECONDARY
                )
            )
            maxLabelView.setTextColor(
                ZDThemeUtil.getColor(
                    ZDColorEnum.TEXT_COLOR_SECONDARY
                )
            )
            headView.setTextColor(ZDThemeUtil.getColor(ZDColorEnum.TEXT_COLOR_PRIMARY))
            headView.setBackgroundColor(Color.TRANSPARENT)

            // Theme the SeekBar
            val accentColorList =
                ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDColorEnum.COLOR_ACCENT))
            seekBar.thumbTintList = ZDUIUtil.getTintColorList(Color.WHITE)
            seekBar.haloTintList = accentColorList
            seekBar.trackActiveTintList = accentColorList
            // An alpha of 80 out of 255 leaves the inactive track at about 31% opacity of the
            // accent colour.
            seekBar.trackInactiveTintList = ZDUIUtil.getTintColorList(
                ColorUtils.setAlphaComponent(
                    ZDThemeUtil.getColor(ZDColorEnum.COLOR_ACCENT),
                    80
                )
            )

            // Hide the floating value label
            seekBar.labelBehavior = LabelFormatter.LABEL_GONE
        }

        fun bindSlider(messageModel: NewChatModel, layoutDetail: Layout, chatLayout: ChatLayout) {
            this.messageModel = messageModel
            this.chatLayout = chatLayout
            // JSONObject and getInt throw JSONException on malformed content or a missing key, so
            // "min", "max", "value" and "step" are required.
            val args = JSONObject(layoutDetail.content)

            val minValue = args.getInt("min")
            val maxValue = args.getInt("max")
            val defaultValue = args.getInt("value")
            // Both flags are set, so a message that is not clickable cannot be tapped or dragged.
            seekBar.isClickable = messageModel.isClickable
            seekBar.isEnabled = messageModel.isClickable

            // Display min and max values
            minValueView.text = minValue.toString()
            maxValueView.text = maxValue.toString()

            // Set labels if provided
            if (args.has("labels")) {
                val labels = args.getJSONObject("labels")
                // The labels object is keyed by the bounds as strings. With min 1 and max 10, the
                // lookups are "1" and "10", and getString throws if either key is absent.
                val minLabel = labels.getString(minValue.toString())
                val maxLabel = labels.getString(maxValue.toString())
                minLabelView.text = minLabel
                maxLabelView.text = maxLabel
                minLabelView.visibility = View.VISIBLE
                maxLabelView.visibility = View.VISIBLE
            } else {
                minLabelView.visibility = View.GONE
                maxLabelView.visibility = View.GONE
            }

            // A step of 0.5 shows decimal values
            val isDecimalStep = args.getString("step") == "0.5"

            // A null or empty earlier answer falls back to the default: value "" with default 5
            // gives 5.0f. Non-numeric text makes toFloat throw NumberFormatException.
            val selectedValue = chatLayout.value.takeIf { !it.isNullOrEmpty() }?.toFloat() ?: defaultValue.toFloat()


            // "2" and "any" both become a step of 1. Other strings are parsed, so "0.5" gives
            // 0.5f, and anything unparseable gives 1f.
            val stepSize = when (args.getString("step")) {
                "2" -> 1f
                "any" -> 1f
                else -> args.getString("step").toFloatOrNull() ?: 1f
            }


            // The holder can be rebound, so old listeners are removed first. Otherwise, setting
            // the value below would fire a listener that still holds an earlier layout. The
            // listener is added only after the value is set, which is why the starting value is
            // dispatched explicitly.
            seekBar.clearOnChangeListeners()
            seekBar.valueFrom = minValue.toFloat()
            seekBar.valueTo = maxValue.toFloat()
            seekBar.stepSize = stepSize
            seekBar.value = selectedValue

            val displayValue = if (isDecimalStep) {
                // Float.toString keeps one decimal, so 3f shows as "3.0" and 2.5f as "2.5".
                selectedValue.toString()
            } else {
                IntegerFormatter(selectedValue)
            }
            // Dispatching on every bind records the starting or restored value as input even if
            // the user never drags.
            UserInputActions.dispatchUserInput(
                actionListener = actionListener,
                messageModel = messageModel,
                layoutDetail = layoutDetail,
                value = displayValue
            )

            // Update head view with the selected value
            headView.text = displayValue

            // Listen for value changes
            seekBar.addOnChangeListener { _, newValue, _ ->
                val updatedValue = if (isDecimalStep) {
                    newValue.toString()
                } else {
                    IntegerFormatter(newValue)
                }
                // The formatted string is parsed back to a float, so the head text and the
                // dispatched value come from the same string.
                val convertedValue = updatedValue.toFloat()
                headView.text = if (isDecimalStep) {
                    convertedValue.toString()
                } else {
                    IntegerFormatter(convertedValue)
                }

                // layoutDetail is captured from this bind, while the model comes from the field.
                UserInputActions.dispatchUserInput(
                    actionListener = actionListener,
                    messageModel = this.messageModel!!,
                    layoutDetail = layoutDetail,
                    value = updatedValue
                )
            }

            // Set custom label formatter for integer steps
            if (!isDecimalStep) {
                seekBar.setLabelFormatter { value -> labelFormatter(value) }
            }
        }

        /**
         * Sets no range, step or listener on the slider; it only fills the head text and, when no
         * value is stored, dispatches the default.
         */
        fun bindValueText(messageModel: NewChatModel, layoutDetail: Layout, chatLayout: ChatLayout) {
            this.messageModel = messageModel
            this.chatLayout = chatLayout
            seekBar.isClickable = messageModel.isClickable
            seekBar.isEnabled = messageModel.isClickable
            val args = JSONObject(layoutDetail.content)
            val defaultValue = args.getInt("value")
            val selectedValue = chatLayout.value
            val isDecimalStep = args.getString("step") == "0.5"
            headView.text = if (isDecimalStep) {
                // With an empty stored value and default 7, this shows "7.0".
                selectedValue.ifEmpty { defaultValue.toString() }.toFloat().toString()
            } else {
                IntegerFormatter(selectedValue.ifEmpty { defaultValue.toString() }.toFloat())
            }

            // Only runs when nothing was chosen yet. In that case it dispatches the raw default
            // string, such as "7", not the formatted head text.
            if (selectedValue.isEmpty()) {
                UserInputActions.dispatchUserInput(
                    actionListener = actionListener,
                    messageModel = messageModel,
                    layoutDetail = layoutDetail,
                    value = chatLayout.value.toString().ifEmpty { defaultValue.toString() }
                )
            }
        }
    }
