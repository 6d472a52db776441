/*
 * Shows the complaint and report flow in Compose: a list screen, a submission form and a detail
 * screen, all reading from and calling into one shared AppState. The list screen loads complaints
 * on entry and on pull-to-refresh. It then shows a spinner, a start card with an empty state, or
 * the start card, an option summary and one row per complaint. The form keeps its inputs in
 * saveable state in ComplaintFormScreen and passes the same MutableState holders down, so the card
 * content, the counter and the submit action all read and write the same values. The
 * complaintTypes and contactOptions lists back both the pickers and the label lookups, and unknown
 * stored values fall back to fixed labels.
 */
package com.sollelix.xiaozhi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * List order is both the dropdown order and the order of the joined summary text. The value
 * strings are what the form's complaintType state holds, so the conversation default "content" and
 * the "service" default must stay in this list.
 */
private val complaintTypes = listOf(
    ComplaintOption("service", "服务问题"),
    ComplaintOption("payment", "支付问题"),
    ComplaintOption("content", "内容举报"),
    ComplaintOption("privacy", "隐私问题"),
    ComplaintOption("security", "安全问题"),
    ComplaintOption("other", "其他")
)

/**
 * Rows render in this order. "in_app" is the form's default channel and the only option that is
 * enabled whatever the user has bound. contactLabel falls back to this entry's label for unknown
 * values.
 */
private val contactOptions = listOf(
    ComplaintOption("in_app", "应用内通知"),
    ComplaintOption("phone", "绑定手机号"),
    ComplaintOption("email", "绑定邮箱")
)

// A stored value and the label shown for it.
private class ComplaintOption(val value: String, val label: String)

/**
 * The opt-in covers the experimental Material 3 pull-to-refresh box used below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ComplaintsScreen(state: AppState) {
    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { state.loadComplaints() }
    // rememberSaveable keeps the overflow menu open or closed across configuration changes.
    val menuOpen = rememberSaveable { mutableStateOf(false) }

    Scaffold(
        topBar = {
            NativeTopBar(
                title = "投诉与举报",
                onBack = { state.navigate(Screen.PROFILE) },
                actions = {
                    TextButton(onClick = { state.openComplaintForm() }, modifier = Modifier.padding(end = 6.dp).heightIn(min = 48.dp)) { Text("投诉") }
                    IconButton(onClick = { menuOpen.value = true }) {
                        MaterialIcon(LucideIcons.MoreHorizontal, "更多", size = 18.dp)
                    }
                    PullDownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = { menuOpen.value = false },
                        items = listOf(MenuItemSpec("start_report", "发起举报", leadingIcon = LucideIcons.Plus) { closeMenuSoon(menuOpen) { state.openComplaintForm() } }),
                    )
                },
            )
        },
        containerColor = porcelain,
    ) { padding ->
        AdaptiveContentFrame(modifier = Modifier.padding(padding), maxContentWidth = 720.dp) {
            // isRefreshing is bound to the same loading flag as the branches below, so the pull
            // indicator and the centred spinner are driven by one value.
            PullToRefreshBox(
                isRefreshing = state.loadingComplaints,
                onRefresh = { state.loadComplaints() },
                modifier = Modifier.fillMaxSize(),
            ) {
                // Branch order matters: the full-screen spinner replaces content only while
                // nothing is loaded yet. A refresh over an existing list keeps the list visible
                // under the pull indicator.
                when {
                    state.loadingComplaints && state.complaints.isEmpty() -> {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = ink, strokeWidth = 2.dp)
                        }
                    }
                    // Still a LazyColumn rather than a plain Box, so the empty screen has
                    // scrollable content for the pull gesture to act on.
                    state.complaints.isEmpty() -> {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Uses the same key as the start row in the non-empty branch.
                            item(key = "start-report") {
                                ComplaintStartCard { state.openComplaintForm() }
                            }
                            item(key = "empty-state") {
                                // The empty state takes 72% of the list's height, so it sits below
                                // the start card and leaves room for it.
                                NativeEmptyState(
                                    title = "暂无投诉与举报",
                                    description = "发起投诉或举报后，处理状态和客服回复会在这里跟进。",
                                    icon = LucideIcons.Flag,
                                    modifier = Modifier
                                        .fillParentMaxHeight(0.72f)
                                        .fillMaxWidth(),
                                )
                            }
                        }
                    }
                    else -> {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            item(key = "start-report") {
                                ComplaintStartCard { state.openComplaintForm() }
                            }
                            // The type and contact section appears only above a non-empty list.
                            item {
                                ComplaintTypeSection(complaintTypes = complaintTypes, contacts = contactOptions)
                            }
                            // Built once per composition from the current list and state, then
                            // called for each row with the lazy item scope and the row index. The
                            // row lambda ignores the item itself, so itemContent has to resolve
                            // each row from the same list it was built with.
                            val itemContent = ComplaintItemContent(state.complaints, state)
                            // Lazy keys must be unique within a LazyColumn, so two complaints
                            // sharing an id would fail at runtime. Stable keys let rows keep their
                            // state when the list reorders.
                            itemsIndexed(
                                items = state.complaints,
                                key = { _, complaint -> "complaint-" + complaint.id },
                            ) { index, _ ->
                                itemContent(this, index)
                            }
                        }
                    }
                }
            }
        }
    }
}

// The list's first row: starts a new complaint.
@Composable
private fun ComplaintStartCard(onClick: () -> Unit) {
    // Card's own onClick makes the whole card the tap target.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceBase),
        border = BorderStroke(1.dp, border),
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            MaterialIcon(LucideIcons.Flag, null, size = 20.dp)
            // weight(1f) gives the two text lines all the width left over, which keeps the chevron
            // pinned to the right edge.
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text("发起投诉或举报", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("服务、支付、内容、隐私或安全问题都可以在这里反馈", color = muted, fontSize = 12.sp)
            }
            Icon(Icons.Outlined.ChevronRight, null, Modifier.size(18.dp), tint = muted)
        }
    }
}

// Names the complaint types and the contact channels a complaint can ask for.
@Composable
private fun ComplaintTypeSection(complaintTypes: List<ComplaintOption>, contacts: List<ComplaintOption>) {
    // Read-only summary; nothing here is clickable or changes state.
    Surface(shape = RoundedCornerShape(14.dp), color = surfaceBase, border = BorderStroke(1.dp, border)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("投诉类型", color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Labels are joined with a middle dot, so the six types render as one wrapped line of
            // text.
            Text(complaintTypes.joinToString(" · ") { it.label }, color = muted, fontSize = 12.sp)
            Text("联系方式", color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(contacts.joinToString(" · ") { it.label }, color = muted, fontSize = 12.sp)
        }
    }
}

// Draws one clickable card with the complaint type, status, content, reply and time.
@Composable
internal fun ComplaintListCard(item: Complaint, open: () -> Unit) {
    // The tap is handled by a clickable modifier on the card, unlike the start card, which uses
    // Card's onClick.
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
                // An unrecognised reportType falls back to the "other" label through
                // complaintTypeLabel.
                Text(
                    complaintTypeLabel(item.reportType),
                    color = ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The weighted spacer pushes the status chip and chevron to the right edge.
                Spacer(Modifier.weight(1f))
                ComplaintStatusChip(item.status)
                Icon(
                    imageVector = Icons.Outlined.ChevronRight,
                    contentDescription = null,
                    tint = muted,
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .size(18.dp),
                )
            }
            // The body is limited to two lines, so long complaints are only previewed here. The
            // detail screen shows the full text.
            Text(
                item.content,
                color = Color(0xFF333333),
                fontSize = 14.sp,
                lineHeight = 20.sp,
                maxLines = 2,
            )
            // Null, empty and whitespace-only notes all hide the reply row. Inside the block the
            // note is used as non-null.
            if (!item.handlingNote.isNullOrBlank()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(ink.copy(alpha = .048f), RoundedCornerShape(10.dp))
                        .padding(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text("回复：", color = ink, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                    Text(item.handlingNote, color = muted, fontSize = 11.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(formatComplaintTime(item.createdAt), color = muted, fontSize = 12.sp)
                // When both ids are set, the transaction wins and only one link label is shown.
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

// The complaint form screen: its remembered form state, the top bar
// and the scaffold that lays out the form content.
@Composable
fun ComplaintFormScreen(state: AppState) {
    // Complaints opened from a conversation default to a content report.
    val complaintType = rememberSaveable {
        // The initializer runs only when the state is first created or restored. A later change to
        // complaintConversationId does not reset a type the user has already chosen.
        mutableStateOf(if (state.complaintConversationId != null) "content" else "service")
    }
    // Starts empty, so canSubmit is false until at least five non-space-bounded characters are
    // typed.
    val content = rememberSaveable { mutableStateOf("") }
    // Defaults to in-app, which is always enabled, so the initial choice is always selectable.
    val channel = rememberSaveable { mutableStateOf("in_app") }
    // Plain remember, not saveable: the type dropdown comes back closed after a configuration
    // change.
    val showPicker = remember { mutableStateOf(false) }
    // Set by the first submit attempt; from then on invalid input is flagged.
    val submitted = rememberSaveable { mutableStateOf(false) }
    // Length is checked after trimming. For example, "  abcd " trims to four characters and fails,
    // while "abcde" passes. The text field already caps raw length at 2000, so only the lower
    // bound is normally hit.
    val canSubmit = content.value.trim().length in 5..2000
    // Read once per composition and passed down to decide which contact channels are enabled.
    val user = state.user
    // Back goes to state.complaintBackScreen rather than a fixed screen.
    Scaffold(
        topBar = {
            NativeTopBar("提交投诉 / 举报", onBack = { state.navigate(state.complaintBackScreen) })
        },
        containerColor = Color(0xFFF7F7F7),
    ) { padding ->
        AdaptiveContentFrame(Modifier.padding(padding), maxContentWidth = 720.dp) {
            // Arguments are positional and change name on the way in: canSubmit becomes isValid,
            // showPicker becomes expanded, content becomes description, and channel becomes
            // contactChoice.
            ComplaintFormContent(state, canSubmit, submitted, showPicker, content, channel, complaintType, user)
        }
    }
}

// Scrolling body of the complaint form: notice, form card, linked-context hint and submit button.
@Composable
private fun BoxScope.ComplaintFormContent(
    appState: AppState,
    isValid: Boolean,
    submitted: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    description: MutableState<String>,
    contactChoice: MutableState<String>,
    complaintType: MutableState<String>,
    user: User?
) {
    // imePadding keeps the end of the scrollable form above the on-screen keyboard while typing.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFFF0F2F4)) { ComplaintFormNotice() }
        Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = surfaceBase), border = BorderStroke(1.dp, Color(0xFFE1E1E1))) {
            // The Card's ColumnScope is forwarded as cardScope.
            complaintFormCardContent(isValid, description, complaintType, expanded, submitted, user, contactChoice, this)
        }
        // The hint shows when either linked id is set. As in the list card, a transaction link
        // takes precedence over a conversation link in the label.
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
        // The enabled flag follows only busy. Validity is not used to disable the button; isValid
        // and the submitted flag are handed to the submit action instead.
        Button(
            onClick = { ComplaintFormParts.submitComplaintAction(isValid, appState, submitted, complaintType, description, contactChoice) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = !appState.busy,
            shape = RoundedCornerShape(13.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ink)
        ) {
            // While busy, a spinner replaces the label and the button is disabled, which blocks
            // repeat submits from this button.
            if (appState.busy) {
                CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text("提交", fontWeight = FontWeight.Bold)
            }
        }
        // align comes from the enclosing Column's scope and centres this single line.
        Text("提交后可在“我的投诉与举报”查看处理进度。", Modifier.align(Alignment.CenterHorizontally), color = muted, fontSize = 12.sp)
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Static notice text with an info icon, shown inside the tinted surface at the top of the form.
 */
@Composable
private fun ComplaintFormNotice() {
    Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.Top) {
        Icon(Icons.Outlined.Info, null, Modifier.size(18.dp), tint = muted)
        Text(
            "请如实描述遇到的问题，核实后我们会按你选择的联系方式回复。请勿填写密码、验证码等敏感信息。",
            Modifier.padding(start = 9.dp),
            color = ink,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )
    }
}

/**
 * The opt-in is needed because ExposedDropdownMenuBox is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun complaintFormCardContent(
    isValid: Boolean,
    description: MutableState<String>,
    complaintType: MutableState<String>,
    expanded: MutableState<Boolean>,
    submitted: MutableState<Boolean>,
    user: User?,
    contactChoice: MutableState<String>,
    cardScope: ColumnScope,
) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
            // Tapping the anchor flips the shared expanded state. Because that state is not
            // saveable, the menu closes after a configuration change.
            ExposedDropdownMenuBox(
                expanded = expanded.value,
                onExpandedChange = { expanded.value = !expanded.value },
            ) {
                // Read-only field that only displays the label of the current type. onValueChange
                // is a no-op, and menuAnchor is what positions the menu under this field.
                OutlinedTextField(
                    value = complaintTypeLabel(complaintType.value),
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("投诉原因 *") },
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .menuAnchor(),
                    shape = RoundedCornerShape(12.dp),
                )
                // Dismissal by tapping outside closes the menu without changing the selected type.
                ExposedDropdownMenu(
                    expanded = expanded.value,
                    onDismissRequest = { expanded.value = false },
                ) {
                    // Selecting an option stores its value string, not its label, and closes the
                    // menu in the same click.
                    complaintTypes.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option.label) },
                            onClick = {
                                complaintType.value = option.value
                                expanded.value = false
                            },
                            trailingIcon = {
                                if (option.value == complaintType.value) {
                                    // The check mark marks whichever option matches the stored
                                    // value.
                                    Icon(Icons.Outlined.Check, contentDescription = null)
                                }
                            },
                        )
                    }
                }
            }

            // The error outline shows only after a submit attempt with invalid input.
            OutlinedTextField(
                value = description.value,
                onValueChange = { value ->
                    // Description is capped at 2000 characters
                    if (value.length <= 2000) {
                        // Edits longer than 2000 characters are dropped whole, not truncated. For
                        // example, pasting 20 characters into 1990 leaves the text at 1990.
                        description.value = value
                    }
                },
                label = { Text("补充描述 *") },
                placeholder = { Text("推荐填写，越详细模型越容易提取案件事实") },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 170.dp),
                shape = RoundedCornerShape(12.dp),
                isError = submitted.value && !isValid,
                supportingText = {
                    ComplaintFormParts.complaintCountRow(isValid, submitted, description)
                },
            )

            // Header for the radio group of contact channels below.
            Text("联系方式", color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            contactOptions.forEach { option ->
                // Phone and email contact need a bound phone number or email on the account
                val optionEnabled =
                    option.value == "in_app" ||
                        (option.value == "phone" && user?.phoneMasked != null) ||
                        (option.value == "email" && user?.email != null)
                // The whole row is the tap target, and it is gated by the same enabled flag as the
                // radio button.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clickable(enabled = optionEnabled) {
                            contactChoice.value = option.value
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The radio shows selection from the shared contactChoice, so row taps and
                    // radio taps stay in sync.
                    RadioButton(
                        selected = contactChoice.value == option.value,
                        onClick = { contactChoice.value = option.value },
                        enabled = optionEnabled,
                    )
                    // Enabled options use the ink colour and disabled ones the muted colour,
                    // matching the radio's enabled state.
                    Column(Modifier.padding(start = 6.dp), verticalArrangement = Arrangement.Top) {
                        Text(option.label, color = if (optionEnabled) ink else muted, fontSize = 14.sp)
                        // Only phone and email get a second line, showing either the bound value
                        // or a not-bound notice.
                        if (option.value != "in_app") {
                            Text(
                                when {
                                    // The else branch covers email, the only other non-in-app
                                    // value, and shows the email or a fallback when the user or
                                    // email is null.
                                    option.value == "phone" -> user?.phoneMasked ?: "当前账号未绑定手机号"
                                    else -> user?.email ?: "当前账号未绑定邮箱"
                                },
                                color = muted,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
    }
}

// Shows the selected complaint, or a spinner while none is selected.
@Composable
internal fun ComplaintDetailScreen(state: AppState) {
    // Read once per composition; the screen swaps from the spinner to the details once this
    // becomes non-null.
    val complaint = state.selectedComplaint
    Scaffold(
        topBar = { NativeTopBar(title = "投诉与举报详情", onBack = { state.navigate(Screen.COMPLAINTS) }) },
        containerColor = Color(0xFFF7F7F7),
    ) { padding ->
        AdaptiveContentFrame(modifier = Modifier.padding(padding), maxContentWidth = 720.dp) {
            // A null selection shows an indefinite spinner.
            if (complaint == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = ink)
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Card(
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = surfaceBase),
                        border = BorderStroke(1.dp, Color(0xFFE1E1E1)),
                    ) {
                        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Unknown report types render as the "other" label, as in the list
                                // card.
                                Text(complaintTypeLabel(complaint.reportType), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.weight(1f))
                                ComplaintStatusChip(complaint.status)
                            }
                            HorizontalDivider(color = Color(0xFFEEEEEE))
                            ComplaintDetailLine("提交时间", formatComplaintTime(complaint.createdAt))
                            ComplaintDetailLine("联系方式", contactLabel(complaint.contactPreference))
                            // Only the first eight characters of the id are shown, always followed
                            // by an ellipsis, even when the id is shorter. When both ids are set,
                            // both lines appear.
                            complaint.transactionId?.let { ComplaintDetailLine("关联内容", "事务 " + it.take(8) + "…") }
                            complaint.conversationId?.let { ComplaintDetailLine("关联内容", "对话 " + it.take(8) + "…") }
                        }
                    }
                    ComplaintTextCard("问题描述", complaint.content)
                    // A null note shows placeholder text in the muted colour. A blank but non-null
                    // note is shown as is, unlike the list card, which hides blank notes.
                    ComplaintTextCard("处理回复", complaint.handlingNote ?: "暂未回复", emphasized = complaint.handlingNote == null)
                }
            }
        }
    }
}

@Composable
private fun ComplaintStatusChip(status: String) {
    // Each status maps to a label plus a background and text colour pair. Any value not listed,
    // including unknown ones, falls to the last style.
    val (label, colors) = when (status) {
        "processing" -> "处理中" to (Color(0xFFFFF4D9) to Color(0xFF8A5A00))
        "resolved" -> "已处理" to (Color(0xFFE8F5ED) to Color(0xFF26704A))
        "rejected" -> "已关闭" to (Color(0xFFEEEEEE) to Color(0xFF666666))
        else -> "已收到" to (Color(0xFFEAF1F7) to Color(0xFF315D7D))
    }
    // Background is applied before padding, so the pill shape covers the padded area around the
    // text.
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
        // The fixed 76dp label column lines up every value at the same horizontal start.
        Text(label, modifier = Modifier.width(76.dp), color = muted, fontSize = 13.sp)
        Text(value, modifier = Modifier.weight(1f), color = ink, fontSize = 13.sp)
    }
}

/**
 * Titled text card; emphasized switches the body to the muted colour for placeholder text.
 */
@Composable
private fun ComplaintTextCard(title: String, content: String, emphasized: Boolean = false) {
    Card(
        colors = CardDefaults.cardColors(containerColor = surfaceBase),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, border),
    ) {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(content, color = if (emphasized) muted else Color(0xFF333333), fontSize = 14.sp, lineHeight = 21.sp)
        }
    }
}

/**
 * First match wins; any value not in complaintTypes maps to the "other" label.
 */
private fun complaintTypeLabel(value: String): String = complaintTypes.firstOrNull { it.value == value }?.label ?: "其他"

/**
 * Any value not in contactOptions maps to the in-app label.
 */
private fun contactLabel(value: String): String = contactOptions.firstOrNull { it.value == value }?.label ?: "应用内通知"

// Falls back to the raw ISO text, trimmed to minutes, when it cannot be parsed.
private fun formatComplaintTime(value: String): String {
    // Instant.parse accepts an ISO-8601 instant, which is converted to the device zone and printed
    // with unpadded month and day. If parsing fails, the fallback turns yyyy-MM-ddTHH:mm:ssZ into
    // yyyy-MM-dd HH:mm by replacing T, removing Z and keeping sixteen characters.
    return runCatching {
        DateTimeFormatter.ofPattern("yyyy/M/d HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(value))
    }.getOrElse { value.replace('T', ' ').replace("Z", "").take(16) }
}
