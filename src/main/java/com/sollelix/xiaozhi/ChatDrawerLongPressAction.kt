/*
 * Long-press callback that plays long-press haptic feedback, then makes this conversation the
 * shared action target, which the rename and delete callbacks later clear.
 */
package com.sollelix.xiaozhi

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class ChatDrawerLongPressAction(
    private val haptic: HapticFeedback,
    private val item: Conversation,
    private val actionTarget: MutableState<Conversation?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        actionTarget.value = item
    }
}
