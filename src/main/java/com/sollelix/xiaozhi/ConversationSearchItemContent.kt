/*
 * Draws one conversation from a search result list as a rounded, clickable card, found by its
 * index in the list the class was built with. Each call looks up the conversation and derives a
 * snippet from it and the normalized query. It builds the click action and the accessibility
 * description once per state and conversation. The card puts an icon beside a column. The column's
 * first row pairs the highlighted title with a relative update time, and its second line shows the
 * highlighted snippet.
 */
package com.sollelix.xiaozhi

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ConversationSearchItemContent(
    private val items: List<Conversation>,
    private val normalizedQuery: String,
    private val state: AppState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or items[index] throws.
        val conversation = items[index]
        val snippet = searchSnippet(conversation, normalizedQuery)
        val shape = RoundedCornerShape(14.dp)
        // Keying on state and conversation keeps the same action across recompositions and
        // rebuilds it only when either one changes. The description below is likewise rebuilt only
        // for a new conversation.
        val onClick = remember(state, conversation) { OpenConversationAction(state, conversation) }
        val semanticsProperties = remember(conversation) { ConversationDescription(conversation) }
        // Clip comes before background so the fill follows the 14 dp rounded corners. Clickable
        // comes before padding so taps anywhere on the card, padding included, are caught.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 82.dp)
                .clip(shape)
                .background(surfaceBase)
                .border(0.8.dp, Color(0xFFE1E1E1), shape)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 14.dp)
                .semantics(mergeDescendants = false, properties = semanticsProperties),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The icon has no content description because it is decorative, and the card's
            // description comes from the semantics set on the row.
            Icon(
                painter = painterResource(R.drawable.ic_xz_message),
                contentDescription = null,
                modifier = Modifier
                    .size(32.dp)
                    .padding(6.dp),
                tint = ink,
            )
            // Weight 1 gives the column all the width left after the 32 dp icon and the 12 dp gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1 lets the title shrink and end in an ellipsis while the time text
                    // keeps its full width.
                    Text(
                        text = highlightedSearchText(conversation.title, normalizedQuery),
                        modifier = Modifier.weight(1f),
                        color = ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = conversationSearchRelativeTime(conversation.updatedAt),
                        color = muted,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
                // The snippet uses the same query as the title, so both show the same
                // highlighting.
                Text(
                    text = highlightedSearchText(snippet, normalizedQuery),
                    color = muted,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
