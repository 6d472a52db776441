/*
 * Draws one conversation row of a lazy list and the dropdown menu tied to it. A row is highlighted
 * when it is the selected conversation or when its id matches any of the three shared target
 * states. Tapping goes to an open-chat action, while a long press or the trailing button goes to
 * actions built on actionTarget. The menu is expanded only while actionTarget holds this row's id.
 * It receives the same target and title states, so whatever it writes there is seen by every row
 * and by whoever owns those states.
 */
package com.sollelix.xiaozhi

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Keeps no state of its own: each target is a MutableState owned by the caller and shared by every
 * row, so writing one recomposes all rows that read it.
 */
internal class ChatDrawerItem(
    private val items: List<Conversation>,
    private val state: AppState,
    private val actionTarget: MutableState<Conversation?>,
    private val renameTarget: MutableState<Conversation?>,
    private val deleteTarget: MutableState<Conversation?>,
    private val haptic: HapticFeedback,
    private val close: () -> Unit,
    private val renameTitle: MutableState<String>
) {
    /**
     * The index must be inside items, since items[index] throws for anything outside 0 until
     * items.size.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val conversation = items[index]
        // Rows are matched by id, not by object identity, and when no conversation is selected the
        // null never equals an id, so no row is bold.
        val selected = conversation.id == state.selectedConversation?.id
        // A row stays highlighted while any menu, rename or delete action targets it
        val isActiveTarget = actionTarget.value?.id == conversation.id ||
            renameTarget.value?.id == conversation.id ||
            deleteTarget.value?.id == conversation.id
        // Only actionTarget opens the menu, so a row matched only by renameTarget or deleteTarget
        // stays highlighted with its menu closed.
        val isOpenForActionTarget = actionTarget.value?.id == conversation.id

        Box(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(9.dp))
                    .graphicsLayer(ChatDrawerItemShadowLayer)
                    .background(if (selected || isActiveTarget) surfaceSoft else Color.Transparent)
                    .combinedClickable(
                        onClick = remember(state, conversation, close) {
                            ChatDrawerOpenChatAction(state, conversation, close)
                        },
                        onLongClick = remember(haptic, conversation) {
                            ChatDrawerLongPressAction(haptic, conversation, actionTarget)
                        }
                    )
                    .padding(start = 8.dp, end = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_xz_message),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = ink
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    conversation.title,
                    color = ink,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                IconButton(
                    onClick = remember(conversation) {
                        ChatDrawerSelectActionTarget(conversation, actionTarget)
                    },
                    modifier = Modifier.size(44.dp)
                ) {
                    ItemMoreIcon()
                }
            }
            // The menu is a sibling of the Row inside the Box, so it is placed against the row and
            // shifted 7 dp down.
            DropdownMenu(
                expanded = isOpenForActionTarget,
                onDismissRequest = remember {
                    ChatDrawerClearActionTarget(actionTarget)
                },
                modifier = Modifier.width(196.dp),
                offset = DpOffset(0.dp, 7.dp),
                shape = RoundedCornerShape(14.dp),
                containerColor = surfaceBase,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp
            ) {
                // The menu is built with the shared states and then called with the DropdownMenu
                // content scope.
                ChatDrawerItemMenu(
                    item = conversation,
                    actionTarget = actionTarget,
                    renameTarget = renameTarget,
                    renameTitle = renameTitle,
                    deleteTarget = deleteTarget
                )(this)
            }
        }
    }
}
