package com.sollelix.xiaozhi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The opt-in is needed because PullToRefreshBox is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ComplaintsScreen(state: AppState) {
    // Keying on Unit loads once when the screen enters composition, not on every recomposition.
    // Later reloads come only from pulling to refresh.
    LaunchedEffect(Unit) { state.loadComplaints() }
    // rememberSaveable keeps the menu's open state across configuration changes such as rotation.
    val menuOpen = rememberSaveable { mutableStateOf(false) }

    Scaffold(
        topBar = {
            NativeTopBar(
                title = "投诉与举报",
                onBack = { state.navigate(Screen.PROFILE) },
                actions = {
                    IconButton(onClick = { menuOpen.value = true }) {
                        MaterialIcon(LucideIcons.MoreHorizontal, "更多", size = 18.dp)
                    }
                    PullDownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = { menuOpen.value = false },
                        items = listOf(MenuItemSpec("start_report", "发起举报", leadingIcon = LucideIcons.Plus) { closeMenuSoon(menuOpen) { state.navigate(Screen.COMPLAINT_START) } }),
                    )
                },
            )
        },
        containerColor = porcelain,
    ) { padding ->
        AdaptiveContentFrame(modifier = Modifier.padding(padding), maxWidth = 620.dp) {
            // The refresh indicator follows the same loading flag that the initial load sets.
            PullToRefreshBox(
                isRefreshing = state.loadingComplaints,
                onRefresh = { state.loadComplaints() },
                modifier = Modifier.fillMaxSize(),
            ) {
                when {
                    // The centred spinner appears only when nothing is cached yet. When earlier
                    // complaints exist, a reload keeps the list visible and only the pull
                    // indicator shows.
                    state.loadingComplaints && state.complaints.isEmpty() -> {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = ink, strokeWidth = 2.dp)
                        }
                    }
                    // The empty case still uses a scrollable LazyColumn, so the pull-to-refresh
                    // gesture keeps working and the start card stays reachable.
                    state.complaints.isEmpty() -> {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            item(key = "start-report") {
                                ComplaintStartCard { state.navigate(Screen.COMPLAINT_START) }
                            }
                            item(key = "empty-state") {
                                // The empty state fills 72% of the visible list height, for
                                // example about 576dp of an 800dp viewport.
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
                                ComplaintStartCard { state.navigate(Screen.COMPLAINT_START) }
                            }
                            // Keys are prefixed with "complaint-" so they can never clash with the
                            // "start-report" key. Two complaints with the same id would still give
                            // duplicate keys, which LazyColumn rejects at runtime.
                            itemsIndexed(
                                items = state.complaints,
                                key = { _, complaint -> "complaint-" + complaint.id },
                            ) { index, complaint ->
                                ComplaintListItem(complaint, showDivider = index != state.complaints.lastIndex) {
                                    state.openComplaintDetail(complaint)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Shows the selected complaint, or a spinner while none is selected.
@Composable
internal fun ComplaintDetailScreen(state: AppState) {
    val complaint = state.selectedComplaint
    Scaffold(
        topBar = { NativeTopBar(title = "投诉与举报详情", onBack = { state.navigate(Screen.COMPLAINTS) }) },
        containerColor = Color(0xFFF7F7F7),
    ) { padding ->
        AdaptiveContentFrame(modifier = Modifier.padding(padding), maxWidth = 720.dp) {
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
                                Text(complaintTypeLabel(complaint.reportType), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.weight(1f))
                                ComplaintStatusChip(complaint.status)
                            }
                            HorizontalDivider(color = Color(0xFFEEEEEE))
                            ComplaintDetailLine("提交时间", formatComplaintTime(complaint.createdAt))
                            ComplaintDetailLine("联系方式", contactLabel(complaint.contactPreference))
                            // The id is cut to its first 8 characters with an ellipsis always
                            // added, even when the id is shorter. If both ids are present, two
                            // lines with the same label appear.
                            complaint.transactionId?.let { ComplaintDetailLine("关联内容", "事务 " + it.take(8) + "…") }
                            complaint.conversationId?.let { ComplaintDetailLine("关联内容", "对话 " + it.take(8) + "…") }
                        }
                    }
                    ComplaintTextCard("问题描述", complaint.content)
                    // Without a handling note the placeholder text is shown, and emphasized is
                    // true only in that case.
                    ComplaintTextCard("处理回复", complaint.handlingNote ?: "暂未回复", emphasized = complaint.handlingNote == null)
                }
            }
        }
    }
}
