package com.sollelix.xiaozhi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one clickable card with the complaint type, status, content and time.
@Composable
private fun ComplaintListCard(item: Complaint, open: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { open() },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceBase),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        border = BorderStroke(1.dp, Color(0xFFE3E3E3)),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    complaintTypeLabel(item.reportType),
                    color = ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The weighted spacer takes the leftover width, which pushes the status chip and
                // chevron to the right edge whatever the label length.
                Spacer(Modifier.weight(1f))
                ComplaintStatusChip(item.status)
                // The chevron has no content description because the whole card is the tap target
                // and the icon only hints at that.
                Icon(
                    imageVector = Icons.Outlined.ChevronRight,
                    contentDescription = null,
                    tint = muted,
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .size(18.dp),
                )
            }
            // Long content is cut off after two lines. No overflow is set, so the text is clipped
            // rather than ending in an ellipsis.
            Text(
                item.content,
                color = Color(0xFF333333),
                fontSize = 14.sp,
                lineHeight = 20.sp,
                maxLines = 2,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(formatComplaintTime(item.createdAt), color = muted, fontSize = 12.sp)
                // The suffix appears only when at least one link id is set. When both are set, the
                // transaction label wins and the conversation link is not mentioned.
                if (item.transactionId != null || item.conversationId != null) {
                    Text(
                        " · 已关联" + if (item.transactionId != null) "事务" else "对话",
                        color = muted,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}
