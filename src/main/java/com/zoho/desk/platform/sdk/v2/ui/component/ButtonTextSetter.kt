/*
 * Copies the data string of a data value into a Button's text; a null value or null data clears
 * the text.
 */
package com.zoho.desk.platform.sdk.v2.ui.component

import android.widget.Button
import com.zoho.desk.platform.binder.core.data.ZPDataItem

internal class ButtonTextSetter(private val button: Button) : (ZPDataItem.ZPDataValue?) -> Unit {
    override fun invoke(text: ZPDataItem.ZPDataValue?) {
        button.text = text?.data
    }
}
