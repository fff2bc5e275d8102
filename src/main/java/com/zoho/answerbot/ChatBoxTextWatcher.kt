/*
 * Keeps the send button and the view model in step with the chat box on every edit. It needs
 * setViewModel to have run first, because chatCount is read with !!.
 */
package com.zoho.answerbot

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout

class ChatBoxTextWatcher(
    private val text: EditText,
    private val sendButton: ConstraintLayout,
    private val owner: AnswerBotFragment
) :
    TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // No-op
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        text.maxLines = 6
        // Enabling looks at the raw text and visibility at the trimmed text: with a chatCount of
        // 1, "  " enables the button but hides it.
        sendButton.isEnabled = s != null && s.isNotEmpty()
        val length = s?.trim()?.length ?: 0
        // The send button is shown only once the trimmed input reaches the view model's count
        val visibility = if (length >= AnswerBotFragment.getViewModel(owner)?.chatCount!!) View.VISIBLE else View.GONE
        sendButton.visibility = visibility
        AnswerBotFragment.getViewModel(owner)?.setInputText(s?.toString() ?: "")
    }

    override fun afterTextChanged(p0: Editable?) {
        // No-op
    }

}
