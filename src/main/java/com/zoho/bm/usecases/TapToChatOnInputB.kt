/*
 * Acts as a MediatorLiveData source callback that recomputes inputTypeData when the session's
 * input type changes.
 */
package com.zoho.bm.usecases

import androidx.lifecycle.MediatorLiveData
import com.zoho.im.chat.InputType

class TapToChatOnInputB constructor(
    private val viewModel: ChatUseCases,
    private val inputTypeData: MediatorLiveData<InputType>,
) :
    Function1<InputType?, Unit> {
    override fun invoke(sessionInputType: InputType?) {
        // The guard checks inputTypeB here, not inputTypeA. If either is NOTHING, inputTypeData
        // stays unchanged.
        if (viewModel.inputTypeB.value != InputType.NOTHING && sessionInputType != InputType.NOTHING) {
            inputTypeData.value =
                if (viewModel.inputTypeB.value == InputType.ENTER_INPUT && viewModel.inputTypeA.value == InputType.ENTER_INPUT)
                    InputType.ENTER_INPUT
                else
                    InputType.TAP_TO_CHAT
        }

    }

}
