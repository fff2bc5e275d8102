/*
 * Shows a chat input with three tappable fields (date, time and time zone) and reports the
 * combined answer through DateInputActions.dispatchDateInput. bind and bindDisplay store the
 * model, layout detail and chat layout, then populateFields fills each field from the stored value
 * or from defaults; only bind also wires the date picker, time picker and time-zone dialog. The
 * three AtomicReference fields hold the current text of each field, and every picker or list
 * choice updates its own piece and then dispatches "date time zone" once all three are non-empty.
 * populateFields and the setup methods dereference chatLayout and layoutDetail with !!, so a bind
 * call must come first.
 */
package com.zoho.desk.conversation.chat.holder.columnholder

import android.app.AlertDialog
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.BubbleDrawables
import com.zoho.desk.conversation.chat.util.DateInputActions
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.util.FilteredArrayAdapter
import com.zoho.desk.conversation.util.ZDDateUtil
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.desk.ui.datetimepicker.date.ZDDatePickerDialog
import com.zoho.gc.gc_base.ZDThemeUtil
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * actionListener is the sink for every dispatched answer, both the initial defaults and each later
 * user pick.
 */
class DateTimeViewHolder(view: View, val actionListener: ZDChatActionsInterface) : RecyclerView.ViewHolder(view) {

    private val dateView = itemView.findViewById<TextView>(R.id.date)
    private val timeView = itemView.findViewById<TextView>(R.id.time)

    private val dateTimeLayout = itemView.findViewById<ConstraintLayout>(R.id.date_time)

    private val timeZoneView = itemView.findViewById<TextView>(R.id.time_zone)

    private var messageModel : NewChatModel? = null
    private var chatLayout : ChatLayout? = null
    private var layoutDetail: Layout? = null

    /**
     * Each reference mirrors the text of its field, and the three are joined with single spaces
     * when dispatched. For instance, "05/03/2024", "10:30 AM" and a two-token zone give a
     * five-token value, matching the split in populateFields.
     */
    private val tempDate = AtomicReference("")
    private val tempTime = AtomicReference("")
    private val tempZone = AtomicReference("")
    /**
     * Tokens of the last stored value, refreshed on each populateFields call; with an empty value,
     * split yields a single empty token.
     */
    private var valueParts = arrayOf<String>()

    /**
     * Seeds the date picker so it opens on the stored date, and the picker callback writes the
     * chosen date back into it.
     */
    private val dateCalendar: Calendar = Calendar.getInstance()
    /**
     * Seeds the time picker: populateFields sets HOUR and MINUTE from the stored time, and the
     * picker callback sets HOUR_OF_DAY and MINUTE.
     */
    private var timeCalendar: Calendar = Calendar.getInstance()

    /**
     * Interactive binding: the pickers and the dialog listener are rebuilt on every call, so each
     * picker captures the current calendars and model. Enabled and clickable state follow
     * messageModel.isClickable() for all three fields.
     */
    fun bind(messageModel: NewChatModel, layoutDetail: Layout, chatLayout: ChatLayout) {
        ChatArgsValidator.checkArguments(messageModel, "messageModel", layoutDetail, "layoutDetail", chatLayout, "chatLayout")
        this.messageModel = messageModel
        this.chatLayout = chatLayout
        this.layoutDetail = layoutDetail
        populateFields()
        setupDatePicker()
        setupTimePicker()
        timeZoneView.setOnClickListener {
            showTimeZoneDialog()
        }
        val isClickable = messageModel.isClickable()
        dateView.isEnabled = isClickable
        dateView.isClickable = isClickable
        timeView.isEnabled = isClickable
        timeView.isClickable = isClickable
        timeZoneView.isEnabled = isClickable
        timeZoneView.isClickable = isClickable
    }

    /**
     * Read-only binding: fills the fields and applies the clickable state but sets up no pickers
     * or dialog listener.
     */
    fun bindDisplay(messageModel: NewChatModel, layoutDetail: Layout, chatLayout: ChatLayout) {
        ChatArgsValidator.checkArguments(messageModel, "messageModel", layoutDetail, "layoutDetail", chatLayout, "chatLayout")
        this.chatLayout = chatLayout
        this.layoutDetail = layoutDetail
        this.messageModel = messageModel
        populateFields()
        val isClickable = messageModel.isClickable()
        dateView.isEnabled = isClickable
        dateView.isClickable = isClickable
        timeView.isEnabled = isClickable
        timeView.isClickable = isClickable
        timeZoneView.isEnabled = isClickable
        timeZoneView.isClickable = isClickable
    }

    fun populateFields() {
        // Stored value is space-separated: date, time, time suffix, then two time zone parts
        valueParts = chatLayout!!.value.split(" ").toTypedArray()

        timeZoneView.apply {
            // An empty stored value means no answer yet, so the zone comes from "defaultTimeZone"
            // in the layout JSON. A missing key yields "", which later blocks the automatic
            // dispatch.
            if (chatLayout!!.value.length == 0) {
                JSONObject(layoutDetail!!.content).optString("defaultTimeZone", "").also {
                    tempZone.set(it)
                    text = it
                }
            } else {
                // A value with fewer than five tokens throws an index error that is swallowed
                // here, leaving whatever text the view already had; tempZone is then copied from
                // that text.
                try {
                    text = valueParts[3] + ' ' + valueParts[4]
                } catch (e: Exception) {
                }
                tempZone.set(text.toString())
            }
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.zd_ic_time_zone, 0, 0, 0)
            val color = ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND)
            setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
            BubbleDrawables.setSelectableStrokeBackground(color, color, color, this)
            ZDUIUtil.setTextViewDrawableColor(this, ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))
        }

        dateView.apply {
            JSONObject(layoutDetail!!.content).also {
                if (chatLayout!!.value.length == 0) {
                    // The date pattern is displayFormat with " hh:mm a" removed, so the default
                    // "dd/MM/yyyy hh:mm a" becomes "dd/MM/yyyy"; today's date is formatted with
                    // it.
                    ZDDateUtil.getFormattedDate(it.optString("displayFormat", "dd/MM/yyyy hh:mm a")
                        .replace(" hh:mm a", "")).also {
                        text = it
                        tempDate.set(it)
                    }
                } else {
                    try {
                        text = valueParts[0]
                        // Parses the stored date into dateCalendar with the same trimmed pattern.
                        // A parse failure is swallowed, but the text has already been set from the
                        // token.
                        DateInputActions.applyDateToCalendar(
                            dateCalendar,
                            it.optString("displayFormat", "dd/MM/yyyy hh:mm a")
                                .replace(" hh:mm a", ""),
                            valueParts[0]
                        )
                    } catch (e: Exception) {
                    }
                    tempDate.set(text.toString())
                }
            }
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.zd_ic_date, 0, 0, 0)
            val color = ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND)
            setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
            BubbleDrawables.setSelectableStrokeBackground(color, color, color, this)
            ZDUIUtil.setTextViewDrawableColor(this, ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))
        }

        timeView.apply {
            if (chatLayout!!.value.length == 0) {
                // With no stored value, the current time from ZDDateUtil is both shown and kept as
                // the time piece.
                ZDDateUtil.getCurrentTime().also {
                    text = it
                    tempTime.set(it)
                }
            } else {
                try {
                    // The shown time joins tokens 1 and 2, e.g. "10:30" and "AM" give "10:30 AM".
                    // Then "10:30" splits into hour 10 and minute 30; a non-numeric part throws
                    // and is swallowed.
                    text = valueParts[1] + ' ' + valueParts[2]
                    valueParts[1].split(":").also {
                        timeCalendar.set(Calendar.HOUR, it[0].toInt())
                        timeCalendar.set(Calendar.MINUTE, it[1].toInt())
                    }
                } catch (e: Exception) {
                }
                tempTime.set(text.toString())
            }
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.zd_ic_clock, 0, 0, 0)
            val color = ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND)
            setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
            BubbleDrawables.setSelectableStrokeBackground(color, color, color, this)
            ZDUIUtil.setTextViewDrawableColor(this, ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))
        }

        // Only an empty stored value triggers this automatic dispatch, so the defaults are
        // submitted as the initial answer. A stored value is never re-sent on rebinding, and a
        // missing default zone, date or time suppresses the dispatch.
        if (chatLayout!!.value.length == 0 && tempTime.get().isNotEmpty() && tempDate.get().isNotEmpty()
            && tempZone.get().isNotEmpty()
        ) {
            DateInputActions.dispatchDateInput(
                actionListener,
                messageModel!!,
                layoutDetail!!,
                tempDate.get() + " " + tempTime.get() + " " + tempZone.get()
            )
        }
    }

    /**
     * Builds one date picker per bind. The callback writes the chosen date into dateCalendar,
     * formats it with the layout's pattern, and dispatches if all three pieces are set.
     */
    fun setupDatePicker() {
        val content = JSONObject(layoutDetail!!.content)
        val pattern = content.optString("displayFormat", "dd/MM/yyyy hh:mm a")
        val datePickerDialog = ZDDateUtil.getDatePickerDialog(
            dateView.context, dateCalendar
        ) { zdDatePickerDialog: ZDDatePickerDialog, i: Int, i1: Int, i2: Int ->
            dateCalendar.set(i, i1, i2)
            // The picker's month is zero-based, hence i1 + 1. For example, picking 2024, month 2,
            // day 5 with "dd/MM/yyyy hh:mm a" gives "05/03/2024": yyyy, then MM, then dd are
            // replaced, and the time part is stripped.
            var newDate: String = pattern.replace("yyyy", i.toString())
                .replace("MM", String.format(Locale.US, "%02d", i1 + 1))
                .replace("dd", String.format(Locale.US, "%02d", i2)).replace(" hh:mm a", "")
            dateView.text = newDate
            tempDate.set(newDate)
            if (tempDate.get().isNotEmpty() && tempTime.get().isNotEmpty()
                && tempZone.get().isNotEmpty()
            ) {
                DateInputActions.dispatchDateInput(
                    actionListener,
                    messageModel!!,
                    layoutDetail!!,
                    tempDate.get() + " " + tempTime.get() + " " + tempZone.get()
                )
            }
        }
        dateView.setOnClickListener {
            // Guards against a second show() when the field is tapped again while the dialog is
            // open.
            if (!datePickerDialog.isShowing) datePickerDialog.show()
        }
    }

    /**
     * Builds one time picker per bind. The callback receives a 24-hour hour and a minute, stores
     * them in timeCalendar, and dispatches if all pieces are set.
     */
    fun setupTimePicker() {
        val timePickerDialog = ZDDateUtil.getTimePickerDialog(
            timeView.context, timeCalendar
        ) { zdTimePickerDialog, i, i1 ->
            timeCalendar.set(Calendar.HOUR_OF_DAY, i)
            timeCalendar.set(Calendar.MINUTE, i1)
            // The hour and minute are zero-padded with Locale.US, e.g. 14 and 5 become "14:05",
            // before ZDDateUtil.convertTimeString produces the text that is shown and stored.
            var newTime =
                ZDDateUtil.convertTimeString(
                    String.format(
                        "%1\$s:%2\$s",
                        String.format(Locale.US, "%02d", i),
                        String.format(Locale.US, "%02d", i1)
                    )
                )
            timeView.text = newTime
            tempTime.set(newTime)
            if (tempDate.get().isNotEmpty() && tempTime.get().isNotEmpty()
                && tempZone.get().isNotEmpty()
            ) {
                DateInputActions.dispatchDateInput(
                    actionListener,
                    messageModel!!,
                    layoutDetail!!,
                    tempDate.get() + " " + tempTime.get() + " " + tempZone.get()
                )
            }
        }
        timeView.setOnClickListener {
            if (!timePickerDialog.isShowing) timePickerDialog.show()
        }
    }

    /**
     * Creates a new searchable zone-list dialog on each tap. Picking an item sets the zone,
     * dispatches the answer if it is complete, and dismisses the dialog.
     */
    fun showTimeZoneDialog() {
        // tempZone is synced to the shown zone each time the dialog opens. A pick from the list
        // replaces it.
        tempZone.set(timeZoneView.text.toString())
        val li = LayoutInflater.from(itemView.context)
        val confirmDialog = ZDDateUtil.getAlertDialog(itemView.context)
        confirmDialog.setCustomTitle(
            TextView(itemView.context).apply {
                text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SELECT_TIME_ZONE)
                setPadding(20, 30, 20, 30)
                textSize = 20f
                setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
                setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY))
            })
        // Uses dateTimeLayout only as the parent for layout parameters; attachToRoot is false
        // because the view goes into the dialog.
        val view = li.inflate(R.layout.zd_chat_time_zone_list, dateTimeLayout, false)
        val timeZoneList = view.findViewById<ListView>(R.id.list)
        val invalidTimeZone = view.findViewById<TextView>(R.id.invalid_timezone).apply {
            setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
            text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.TIME_ZONE_NO_MATCH)
        }
        val searchArea = view.findViewById<EditText>(R.id.search_area).apply {
            hint = "Search"
            setHintTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))
            BubbleDrawables.tintDrawable(context, R.drawable.zd_cursor, ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
            background.mutate().setColorFilter(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT), PorterDuff.Mode.SRC_ATOP)
            setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
        }
        // Copies the shared zone list into a fresh ArrayList, so the adapter's filtering works on
        // its own list.
        val list = ArrayList(ZDResourceUtil.timeZoneList)
        val adapter = FilteredArrayAdapter(itemView.context, list, invalidTimeZone)
        timeZoneList.adapter = adapter
        timeZoneList.divider = null
        // Hides the soft keyboard as soon as the user starts dragging the list, so the search
        // keyboard does not cover the results.
        timeZoneList.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(view: AbsListView?, firstItem: Int, items: Int, total: Int) {}
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && view != null) {
                    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        })
        // position indexes the adapter's current, possibly filtered, items, so getItem is used
        // instead of the copied list.
        adapter.setItemClickListener { dialogInterface, position ->
            val timeZone = adapter.getItem(position)
            (timeZoneList.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(timeZoneList.windowToken, 0)
            timeZoneView.text = timeZone
            tempZone.set(timeZone)
            if (tempTime.get().isNotEmpty() && tempDate.get().isNotEmpty()
                && tempZone.get().isNotEmpty()
            ) {
                DateInputActions.dispatchDateInput(
                    actionListener,
                    messageModel!!,
                    layoutDetail!!,
                    tempDate.get() + " " + tempTime.get() + " " + tempZone.get()
                )
            }
            // dialogInterface may be null, in which case the dialog stays open after the pick.
            dialogInterface?.dismiss()
        }
        searchArea.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit re-filters the adapter with the whole search text.
                adapter.filter.filter(s)
            }
        })
        confirmDialog.setView(view)
        // Cancel only hides the keyboard and closes the dialog, leaving the zone field and
        // tempZone unchanged.
        confirmDialog.setNegativeButton("cancel") { dialog, _ ->
            (itemView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(itemView.windowToken, 0)
            dialog.dismiss()
        }
        // Window background, button colour and the adapter's dialog are set on the dialog returned
        // by show(), because that dialog and its button exist only once it is shown.
        confirmDialog.show().apply {
            window!!.setBackgroundDrawable(ColorDrawable(ZDThemeUtil.getColor(
                ZDThemeUtil.ZDColorEnum.CONTAINER_COLOR)))
            val button = getButton(AlertDialog.BUTTON_NEGATIVE)
            button.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
            adapter.setDialog(this)
        }
    }
}
