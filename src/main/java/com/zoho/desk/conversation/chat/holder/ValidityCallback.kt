/*
 * Applies the result of a submit button's validity query. A valid result enables the button with
 * an accent background and on-primary text. An invalid one disables it with a border-coloured
 * background and hint-coloured text.
 */
package com.zoho.desk.conversation.chat.holder

import android.widget.Button
import com.zoho.desk.conversation.chat.ZDChatData
import com.zoho.gc.gc_base.ZDThemeUtil

internal class ValidityCallback(
    private val button: Button
) : (ZDChatData) -> Unit {
    override fun invoke(result: ZDChatData) {
        // Any other result type is ignored and the button keeps its current state.
        if (result is ZDChatData.ZDChatValidData) {
            val valid = result.isValid
            button.isEnabled = valid
            button.setBackgroundColor(
                ZDThemeUtil.getColor(
                    if (valid) ZDThemeUtil.ZDColorEnum.COLOR_ACCENT
                    else ZDThemeUtil.ZDColorEnum.FORM_FIELD_BORDER
                )
            )
            button.setTextColor(
                ZDThemeUtil.getColor(
                    if (valid) ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY
                    else ZDThemeUtil.ZDColorEnum.HINT
                )
            )
        }
    }
}
