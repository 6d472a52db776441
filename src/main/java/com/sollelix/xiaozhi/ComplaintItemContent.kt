package com.sollelix.xiaozhi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Renders the complaint at the given index as a card that opens its detail on click. */
class ComplaintItemContent(
    private val items: List<Complaint>,
    private val state: AppState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list's count must match items.
        val complaint = this.items.get(index)
        // The click handler captures this complaint object instead of looking it up by index
        // again.
        ComplaintListCard(complaint, {
            this.state.openComplaintDetail(complaint)
        })
    }
}
