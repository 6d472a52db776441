/*
 * Draws one chat message as a rounded bubble, plus a small "more" icon. MessageBubble picks
 * alignment, colours and border from whether the role is "user". For assistant messages it lists
 * the recommended scene ids as outlined buttons that hand the id back through onOpenScene. It
 * shows the complaint link only when the caller marks the message as the latest assistant reply.
 */
package com.sollelix.xiaozhi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One chat message: the user's on the right in ink, the assistant's on the left with its recommended scenes. */
@Composable
internal fun MessageBubble(
    message: Message,
    isLatestAssistantReply: Boolean,
    onComplain: () -> Unit,
    onOpenScene: (String) -> Unit,
) {
    // Only the exact role "user" counts as the user's; any other role, such as "system", is drawn
    // like an assistant message: left-aligned, on surfaceBase, with a border.
    val isUser = message.role == "user"
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
    ) {
        // Modifier order matters here: widthIn comes before padding, so the 320dp cap includes the
        // 14dp side padding and wrapped text gets at most 292dp. Padding comes last, so it sits
        // inside the background and the border.
        Text(
            message.content,
            modifier = Modifier
                .widthIn(max = 320.dp)
                .background(if (isUser) ink else surfaceBase, shape)
                .then(if (isUser) Modifier else Modifier.border(1.dp, border, shape))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            color = if (isUser) onInk else ink,
            fontSize = 15.sp,
            lineHeight = 22.sp,
        )
        // Scene buttons need a non-user message with at least one id; recommendedSceneIds on a
        // user message are never shown.
        if (!isUser && message.recommendedSceneIds.isNotEmpty()) {
            FlowRow(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                message.recommendedSceneIds.forEach { sceneId ->
                    OutlinedButton(
                        onClick = { onOpenScene(sceneId) },
                        border = BorderStroke(1.dp, border),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                    ) {
                        // The raw scene id is the button's label and is also the value passed to
                        // onOpenScene.
                        Text(sceneId, color = ink, fontSize = 13.sp)
                    }
                }
            }
        }
        // This depends only on the flag and not on the role, so the caller decides which single
        // bubble carries the link.
        if (isLatestAssistantReply) {
            TextButton(onClick = onComplain, contentPadding = PaddingValues(horizontal = 4.dp)) {
                Text("投诉/举报", color = muted, fontSize = 12.sp)
            }
        }
    }
}

@Composable
internal fun ItemMoreIcon() {
    // The size and tint are fixed; "更多" is what a screen reader announces for it.
    Icon(Icons.Rounded.MoreHoriz, contentDescription = "更多", modifier = Modifier.size(20.dp), tint = muted)
}
