package com.sollelix.xiaozhi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The notification center: unread count, "全部已读", and the list; back goes to the chat. */
@Composable
internal fun NotificationsScreen(state: AppState) {
    LaunchedEffect(Unit) { state.launchAction(silent = true) { state.refreshNotificationSnapshot() } }
    BackHandler { state.navigate(Screen.CHAT) }
    val markAllRead = remember(state) { MarkAllNotificationsReadAction(state) }
    Scaffold(
        topBar = {
            NativeTopBar("消息通知", onBack = { state.navigate(Screen.CHAT) }) {
                if (state.unreadCount > 0) TextButton(onClick = markAllRead, enabled = !state.busy) { Text("全部已读", color = ink) }
            }
        },
        containerColor = porcelain,
    ) { padding ->
        AdaptiveContentFrame(Modifier.padding(padding), maxContentWidth = 720.dp) {
            val items = state.notifications
            if (items.isEmpty()) {
                NativeEmptyState("暂无通知", "事务进度、投诉回复等消息会在这里提醒你。", Icons.Outlined.Notifications, Modifier.fillMaxSize())
            } else {
                val itemContent = NotificationItemContent(items, state)
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
                    item(key = "unread") {
                        Text(
                            if (state.unreadCount > 0) "${state.unreadCount} 条未读" else "暂无未读",
                            Modifier.padding(start = 4.dp, bottom = 12.dp),
                            color = muted,
                            fontSize = 13.sp,
                        )
                    }
                    items(
                        count = items.size,
                        key = NotificationsItemsKey({ (it as NotificationItem).id }, items),
                        contentType = NotificationsItemsContentType(NotificationsItemsDefaultContentType, items),
                    ) { index -> itemContent(this, index) }
                }
            }
        }
    }
}

/** The bell for other screens' top bars: the unread count as a badge; opens the notification center. */
@Composable
internal fun NotificationBell(state: AppState) {
    IconButton(onClick = { state.navigate(Screen.NOTIFICATIONS) }) {
        BadgedBox(badge = { if (state.unreadCount > 0) Badge { Text(if (state.unreadCount > 99) "99+" else "${state.unreadCount}") } }) {
            Icon(painterResource(R.drawable.ic_xz_bell), "通知", Modifier.size(22.dp), tint = ink)
        }
    }
}
