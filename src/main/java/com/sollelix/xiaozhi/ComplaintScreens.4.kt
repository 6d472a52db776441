package com.sollelix.xiaozhi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Scrolling body of the complaint form: notice, form card, linked-context hint and submit button.
@Composable
private fun BoxScope.ComplaintFormContent(
    appState: AppState,
    editable: Boolean,
    detailState: MutableState<String>,
    titleState: MutableState<String>,
    contactState: MutableState<String>,
    evidenceState: MutableState<String>,
    typeState: MutableState<String>,
    user: User
) {
    // imePadding follows verticalScroll, so the keyboard inset extends the scrollable content and
    // the lower fields and submit button can be scrolled above the keyboard.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFFF0F2F4)) { ComplaintFormNotice() }
        Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = surfaceBase), border = BorderStroke(1.dp, Color(0xFFE1E1E1))) {
            // The Card's own scope is passed as the last argument so the form fields lay out
            // inside the card.
            complaintFormCardContent(editable, contactState, typeState, titleState, detailState, user, evidenceState, this)
        }
        // The link hint appears when either id is set. If both are set, the transaction wording
        // wins, because it is tested first in the text below.
        if (appState.complaintTransactionId != null || appState.complaintConversationId != null) {
            Surface(shape = RoundedCornerShape(14.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE1E1E1))) {
                Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Link, null, Modifier.size(19.dp), tint = muted)
                    Text(
                        if (appState.complaintTransactionId != null) "已关联当前事务" else "已关联当前对话",
                        Modifier.padding(start = 9.dp),
                        color = ink,
                        fontSize = 13.sp
                    )
                }
            }
        }
        // Disabled while appState.busy so a second tap cannot start another submission before the
        // current one finishes.
        Button(
            onClick = { onComplaintSubmitClick(editable, appState, detailState, titleState, contactState, evidenceState) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = !appState.busy,
            shape = RoundedCornerShape(13.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ink)
        ) {
            // While busy, a spinner replaces the label. The fixed 20.dp size keeps the button
            // height from jumping.
            if (appState.busy) {
                CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text("提交", fontWeight = FontWeight.Bold)
            }
        }
        Text("提交后可在“我的投诉与举报”查看处理进度。", Modifier.align(Alignment.CenterHorizontally), color = muted, fontSize = 12.sp)
        // Trailing space keeps the footer note off the bottom edge once scrolled to the end.
        Spacer(Modifier.height(16.dp))
    }
}
