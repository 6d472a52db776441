package com.sollelix.xiaozhi

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// The complaint form screen: its remembered form state, the top bar
// and the scaffold that lays out the form content.
@Composable
fun ComplaintFormScreen(state: AppState) {
    // Complaints opened from a conversation default to a content report.
    val sourceType = rememberSaveable {
        // Evaluated only on first composition; a restored saved value wins over this default.
        mutableStateOf(if (state.complaintConversationId != null) "content" else "service")
    }
    val content = rememberSaveable { mutableStateOf("") }
    val channel = rememberSaveable { mutableStateOf("in_app") }
    // Plain remember means the picker closes again after rotation or process recreation, while the
    // saveable form fields survive.
    val showPicker = remember { mutableStateOf(false) }
    val agreed = rememberSaveable { mutableStateOf(false) }
    // Trimmed length must be 5 to 2000 inclusive, so "  abcd  " trims to 4 characters and keeps
    // submit disabled.
    val canSubmit = content.value.trim().length in 5..2000
    val user = state.user
    Scaffold(
        topBar = {
            NativeTopBar("提交投诉 / 举报", onBack = { state.navigate(state.complaintBackScreen) })
        },
        containerColor = Color(0xFFF7F7F7),
    ) { padding ->
        AdaptiveContentFrame(Modifier.padding(padding), maxWidth = 720.dp) {
            complaintFormContent(state, agreed, canSubmit, sourceType, content, channel, showPicker, user, this)
        }
    }
}
