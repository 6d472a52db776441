/*
 * Decides whether the chat list keeps following streamed output, using each emitted triple of
 * user-scrolling flag, first visible index and first visible offset. The last seen position is
 * kept in the two shared IntRefs, and every emission updates them.
 */
package com.sollelix.xiaozhi

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class FollowStreamingCollector(
    private val state: AppState,
    private val previousIndex: Ref.IntRef,
    private val previousOffset: Ref.IntRef,
    private val listState: LazyListState,
    private val followStreamingOutput: MutableState<Boolean>,
) : FlowCollector<Triple<Boolean, Int, Int>> {
    override suspend fun emit(value: Triple<Boolean, Int, Int>) {
        val (userScrolling, firstIndex, firstOffset) = value
        // While the user is not dragging, or nothing is thinking or streaming, the collector only
        // records the position.
        if (!userScrolling || !state.chatAssistantThinking && state.chatStreamingText.isEmpty()) {
            previousIndex.element = firstIndex
            previousOffset.element = firstOffset
            return
        }
        // For example, index 5 with offset 30 after 5 with offset 80 counts as moving toward older
        // content.
        val visualReadingOlderContent = firstIndex < previousIndex.element ||
            firstIndex == previousIndex.element && firstOffset < previousOffset.element
        previousIndex.element = firstIndex
        previousOffset.element = firstOffset
        if (visualReadingOlderContent) {
            followStreamingOutput.value = false
            return
        }
        val layoutInfo = listState.layoutInfo
        // Following turns on again only when the last item is visible, and an empty visible list
        // never matches.
        val atBottom = layoutInfo.visibleItemsInfo.lastOrNull()?.index == layoutInfo.totalItemsCount - 1
        if (atBottom) followStreamingOutput.value = true
    }
}
