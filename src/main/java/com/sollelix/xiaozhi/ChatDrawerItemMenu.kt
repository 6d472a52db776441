/*
 * Renders the body of a conversation's menu in the drawer: a muted one-line title, a light
 * divider, then rename and delete entries. Each entry hands its click to a callback object built
 * over the same MutableState holders. Choosing rename clears the action target and sets the rename
 * target and title. Choosing delete clears the action target and sets the delete target. The
 * callbacks are remembered per conversation, so recompositions for the same item reuse the same
 * instances.
 */
package com.sollelix.xiaozhi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Content of the long-press menu of a conversation in the drawer: title header, rename and delete entries. */
internal class ChatDrawerItemMenu(
    private val item: Conversation,
    private val actionTarget: MutableState<Conversation?>,
    private val renameTarget: MutableState<Conversation?>,
    private val renameTitle: MutableState<String>,
    private val deleteTarget: MutableState<Conversation?>
) {
    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        // maxLines = 1 keeps a long conversation title to a single header line.
        Text(
            item.title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = muted,
            fontSize = 12.sp,
            maxLines = 1
        )
        HorizontalDivider(color = Color(0xFFEEEEEE))
        DropdownMenuItem(
            text = { Text("重命名") },
            leadingIcon = { Icon(Icons.Rounded.Edit, contentDescription = null) },
            onClick = remember(item) { ChatDrawerRenameAction(item, actionTarget, renameTarget, renameTitle) }
        )
        DropdownMenuItem(
            text = { Text("删除") },
            leadingIcon = { Icon(Icons.Rounded.Delete, contentDescription = null) },
            onClick = remember(item) { ChatDrawerDeleteAction(item, actionTarget, deleteTarget) }
        )
    }
}
