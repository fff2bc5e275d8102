/*
 * Acts as a MediatorLiveData source callback that recomputes inputTypeData when the input type it
 * watches changes.
 */
package com.zoho.bm.usecases

import androidx.lifecycle.MediatorLiveData
import com.zoho.im.chat.InputType

class TapToChatOnInputA constructor(
    private val viewModel: ChatUseCases,
    private val inputTypeData: MediatorLiveData<InputType>,
) :
    Function1<InputType?, Unit> {
    override fun invoke(type: InputType?) {
        // If the new value or inputTypeA is NOTHING, inputTypeData keeps its old value.
        if (type != InputType.NOTHING && viewModel.inputTypeA.value != InputType.NOTHING) {
            inputTypeData.value =
                if (viewModel.inputTypeB.value == InputType.ENTER_INPUT && viewModel.inputTypeA.value == InputType.ENTER_INPUT)
                    InputType.ENTER_INPUT
                else
                    InputType.TAP_TO_CHAT
        }
    }

}
