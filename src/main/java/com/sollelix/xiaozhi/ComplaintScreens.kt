package com.sollelix.xiaozhi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val complaintTypes = listOf(
  ComplaintOption("service", "服务问题"),
  ComplaintOption("payment", "支付问题"),
  ComplaintOption("content", "内容举报"),
  ComplaintOption("privacy", "隐私问题"),
  ComplaintOption("security", "安全问题"),
  ComplaintOption("other", "其他")
)

private val contactOptions = listOf(
  ComplaintOption("in_app", "应用内通知"),
  ComplaintOption("phone", "绑定手机号"),
  ComplaintOption("email", "绑定邮箱")
)

@Composable
fun ComplaintsScreen(state: AppState) {
  // The top-bar "投诉" action stays in all three states, so a complaint can always be started from
  // here.
  Scaffold(
    containerColor = Color(0xFFF7F7F7),
    topBar = {
      NativeTopBar(
        title = "投诉与举报",
        onBack = { state.navigate(Screen.SETTINGS) },
        actions = {
          TextButton(onClick = { state.openComplaintForm() }, modifier = Modifier.padding(end = 6.dp).heightIn(min = 48.dp)) { Text("投诉") }
        }
      )
    }
  ) { padding ->
    AdaptiveContentFrame(modifier = Modifier.padding(padding), maxWidth = 720.dp) {
      // The spinner replaces the screen only while busy with nothing loaded yet. A refresh over
      // existing complaints keeps the list visible, and an idle empty result falls through to the
      // empty state.
      if (state.busy && state.complaints.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
          CircularProgressIndicator(color = ink)
        }
      } else if (state.complaints.isEmpty()) {
        Column(
          Modifier.fillMaxSize().padding(32.dp),
          verticalArrangement = Arrangement.Center,
          horizontalAlignment = Alignment.CenterHorizontally
        ) {
          Box(
            modifier = Modifier.size(56.dp).background(surfaceBase, CircleShape),
            contentAlignment = Alignment.Center
          ) {
            Icon(Icons.Outlined.Feedback, null, Modifier.size(25.dp), tint = muted)
          }
          Spacer(Modifier.height(14.dp))
          Text("暂无投诉与举报", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
          Text("提交后可在这里查看处理进度", modifier = Modifier.padding(top = 6.dp), color = muted, fontSize = 13.sp)
          Button(
            onClick = { state.openComplaintForm() },
            modifier = Modifier.padding(top = 20.dp).heightIn(min = 48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ink)
          ) {
            Text("提交投诉")
          }
        }
      } else {
        LazyColumn(
          Modifier.fillMaxSize(),
          contentPadding = PaddingValues(14.dp),
          verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
          // The type and contact section appears only above a non-empty list. The empty state
          // shows just the submit button.
          item {
            ComplaintTypeSection(complaintTypes = complaintTypes, contacts = contactOptions)
          }
          // Keying by id keeps each row's state tied to its complaint when the list changes. Two
          // complaints with the same id would make LazyColumn throw.
          items(state.complaints, key = { it.id }) { complaint ->
            ComplaintItem(complaint, state)
          }
        }
      }
    }
  }
}

@Composable
private fun ComplaintItem(complaint: Complaint, state: AppState) {
  val status = complaint.status
  // Only these four status strings get their own colour. Any other value, including an empty one,
  // falls back to muted while still going through complaintStatusLabel.
  val tone = when (status) {
    "pending" -> Amber
    "processing" -> ink
    "resolved" -> Green
    "closed" -> faint
    else -> muted
  }
  Surface(shape = RoundedCornerShape(14.dp), color = surface, modifier = Modifier.fillMaxWidth()) {
    Column(Modifier.padding(14.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title whatever width the status chip leaves and ellipsizes it
        // there, so a long title never pushes the chip off the row.
        Text(complaint.title, modifier = Modifier.weight(1f), color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.width(8.dp))
        Surface(shape = CircleShape, color = divider, border = BorderStroke(1.dp, line)) {
          Text(complaintStatusLabel(status), color = tone, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp))
        }
      }
      Spacer(Modifier.height(6.dp))
      // The stored type string is shown as-is, not looked up in complaintTypes.
      Text(complaint.type, color = muted, fontSize = 11.sp)
      Spacer(Modifier.height(2.dp))
      Text(complaint.content, color = muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
      // A reply made only of whitespace is treated as no reply and hides the row.
      if (complaint.replyContent.isNotBlank()) {
        Row(
          Modifier
            .padding(top = 6.dp)
            .fillMaxWidth()
            .background(ink.copy(alpha = .048f), RoundedCornerShape(10.dp))
            .padding(8.dp),
          verticalAlignment = Alignment.Top
        ) {
          Text("回复：", color = ink, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
          Text(complaint.replyContent, color = muted, fontSize = 11.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
      }
      Text(state.formatDate(complaint.createdAt), modifier = Modifier.padding(top = 6.dp), color = faint, fontSize = 11.sp)
    }
  }
}
