/*
 * Drives the send button from the chat input. On each change it enables the send layout for
 * non-empty text and pushes the text to the fragment's view model. It then re-attaches an observer
 * to the send-enabled state, which shows or hides the layout based on the trimmed input and the
 * fragment's message limit.
 */
package com.zoho.chat.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer

class ChatBoxWatcher(val chatBox: EditText, val sendLayout: ConstraintLayout, val fragment: ChatFragment2,val inputField : EditText) : TextWatcher{
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        chatBox.maxLines = 6

        sendLayout.isEnabled = s!=null && s.isNotEmpty()

        fragment.getViewModel()?.setInputText(s?.toString() ?: "")
        // Removing first keeps a single registration of the observer however many changes arrive.
        fragment.getViewModel()?.getSendEnabled()?.removeObserver(sendEnabledObserver)
        fragment.getViewModel()?.getSendEnabled()?.observe(fragment.viewLifecycleOwner, sendEnabledObserver)
    }

    private val sendEnabledObserver = Observer<Boolean> { isEnabled ->
            if (isEnabled) {
                if (inputField.text.trim().isNotEmpty()) {
                    sendLayout.visibility = View.VISIBLE
                } else {
                    sendLayout.visibility = View.GONE
                }
            } else {
                // With sending disabled, non-blank text still shows the layout unless its
                // untrimmed length exceeds messageLimit. For example, with a limit of 100, 101
                // characters hide it and 100 show it.
                if (inputField.text.trim().isNotEmpty()) {
                    sendLayout.visibility =
                        if (inputField.text.length > fragment.messageLimit) {
                            View.GONE
                        } else {
                            View.VISIBLE
                        }
                } else {
                    sendLayout.visibility = View.GONE
                }
            }
    }

    override fun afterTextChanged(s: Editable?) {
    }

}
