/*
 * Renders one notification row of a lazy list by index. It hands the shared busy flag and per-item
 * open and mark-read callbacks to NotificationCenterCard, with bottom spacing.
 */
package com.sollelix.xiaozhi

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class NotificationItemContent(
    private val items: List<Any?>,
    private val state: AppState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every index rendered must hold a NotificationItem, or this cast throws.
        val item = items[index] as NotificationItem
        val busy = state.busy
        // Keyed on state and item, so these lambdas stay the same instances across recompositions.
        val onOpen = remember(state, item) { { state.openNotification(item) } }
        val onRead = remember(state, item) { { state.markRead(item) } }
        NotificationCenterCard(item, busy, onOpen, onRead, Modifier.padding(bottom = 14.dp))
    }
}
