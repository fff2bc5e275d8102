/*
 * Used as a data callback that enables or disables a button from validity results. The button gets
 * the accent colour when enabled, and the form-field-border colour with hint-coloured text when
 * not.
 */
package com.zoho.desk.conversation.chat.holder

import android.widget.Button
import com.zoho.desk.conversation.chat.ZDChatData
import com.zoho.gc.gc_base.ZDThemeUtil

internal class ButtonStateBinder(val button: Button) : (ZDChatData) -> Unit {
    override fun invoke(data: ZDChatData) {
        // Any other ZDChatData leaves the button unchanged.
        if(data is ZDChatData.ZDChatValidData) {
            val enabled = data.isValid
            button.isEnabled = enabled
            button.setBackgroundColor(if(enabled) ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT) else ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.FORM_FIELD_BORDER))
            button.setTextColor(if(enabled) ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY) else ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))
        }

    }
}
