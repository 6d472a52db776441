package com.sollelix.xiaozhi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
private fun ComplaintStatusChip(status: String) {
    // Any status not listed here, including an empty one, gets the else label and blue colors. In
    // each pair, the first color is the chip background and the second is the text.
    val (label, colors) = when (status) {
        "processing" -> "处理中" to (Color(0xFFFFF4D9) to Color(0xFF8A5A00))
        "resolved" -> "已处理" to (Color(0xFFE8F5ED) to Color(0xFF26704A))
        "rejected" -> "已关闭" to (Color(0xFFEEEEEE) to Color(0xFF666666))
        else -> "已收到" to (Color(0xFFEAF1F7) to Color(0xFF315D7D))
    }
    Text(
        text = label,
        modifier = Modifier.background(colors.first, CircleShape).padding(horizontal = 9.dp, vertical = 5.dp),
        color = colors.second,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun ComplaintDetailLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The fixed label width keeps values aligned across rows, and the weighted value wraps
        // within the remaining width.
        Text(label, modifier = Modifier.width(76.dp), color = muted, fontSize = 13.sp)
        Text(value, modifier = Modifier.weight(1f), color = ink, fontSize = 13.sp)
    }
}

@Composable
private fun ComplaintTextCard(title: String, content: String, isMuted: Boolean = false) {
    Card(
        colors = CardDefaults.cardColors(containerColor = surfaceBase),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, border),
    ) {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(content, color = if (isMuted) muted else Color(0xFF333333), fontSize = 14.sp, lineHeight = 21.sp)
        }
    }
}

/**
 * An unknown value shows the fallback label instead of the raw code. If values repeat, the first
 * match wins.
 */
private fun complaintTypeLabel(value: String): String = complaintTypes.firstOrNull { it.value == value }?.label ?: "其他"

/**
 * An unmatched value shows the in-app notification label.
 */
private fun contactLabel(value: String): String = contactOptions.firstOrNull { it.value == value }?.label ?: "应用内通知"

// Falls back to the raw ISO text, trimmed to minutes, when it cannot be parsed.
private fun formatComplaintTime(value: String): String {
    return runCatching {
        // Instant.parse needs an ISO-8601 instant with an offset such as Z, so a string without
        // one goes to the fallback. The result is shown in the device's time zone, with month and
        // day not zero-padded.
        DateTimeFormatter.ofPattern("yyyy/M/d HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(value))
    }.getOrElse { value.replace('T', ' ').replace("Z", "").take(16) }
}
