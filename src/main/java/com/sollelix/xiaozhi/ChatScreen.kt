/*
 * Builds the home chat screen and the conversation search screen on top of the shared AppState.
 * ChatScreen loads conversations, paints the system bars, and ties the chat stream to the
 * lifecycle's ON_START and ON_STOP. It hosts a modal drawer whose entries run their action and
 * then close the drawer. ChatMessages shows the selected conversation, plus an optional thinking
 * row and a streaming bubble, and jumps to the bottom while followStreamingOutput is true.
 * ChatComposer keeps the draft and the image picker and swaps send for stop while a reply is being
 * generated. ConversationSearchScreen filters state.conversations in memory by title and message
 * text.
 */
package com.sollelix.xiaozhi

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.StopCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** The home: the open conversation with its composer, and the drawer of conversations. */
@Composable
internal fun ChatScreen(state: AppState) {
    // The drawer starts closed. Opening and closing it suspend, so they run in the coroutine scope
    // below, which is tied to this composition.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The Unit key runs this once each time ChatScreen enters composition, not on recomposition.
    // Returning to this screen reloads the list.
    LaunchedEffect(Unit) { state.loadConversations() }
    // Keyed on the view, so both bars are repainted if the view changes. If the view's context is
    // not an Activity, nothing is painted. The returned StatusBarColorDisposable is what runs when
    // the effect leaves.
    DisposableEffect(view) {
        (view.context as? Activity)?.window?.let { window ->
            window.statusBarColor = surfaceBase.toArgb()
            window.navigationBarColor = surfaceBase.toArgb()
        }
        StatusBarColorDisposable(view)
    }
    // The socket lives while the screen is shown and the app is in front.
    DisposableEffect(lifecycleOwner) {
        // Only ON_START and ON_STOP are acted on. A new observer is replayed the events up to the
        // owner's current state, so on an already-started screen resumeChatStream runs at once.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) state.resumeChatStream()
            if (event == Lifecycle.Event.ON_STOP) state.deactivateChatStream()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Keyed on lifecycleOwner, so a new owner gets a fresh observer. Disposal is handed to
        // RemoveObserverDisposable along with the owner, the observer and the state.
        RemoveObserverDisposable(lifecycleOwner, observer, state)
    }
    ModalNavigationDrawer(drawerState = drawerState, drawerContent = {
        ChatDrawer(state, close = { scope.launch { chatScreenCloseDrawer(drawerState) } }) { action ->
            action()
            // closeThen runs the action first and only then launches the close, so navigation or
            // state changes start while the drawer is still open.
            scope.launch { chatScreenCloseDrawerNested(drawerState) }
        }
    }) {
        Scaffold(
            topBar = {
                Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { scope.launch { openDrawer(drawerState) } }) {
                        Icon(painterResource(R.drawable.ic_xz_menu), "打开菜单", Modifier.size(22.dp), tint = ink)
                    }
                    // With no selected conversation, the title falls back to "小智"; long titles are
                    // cut to one line with an ellipsis.
                    Text(
                        state.selectedConversation?.title ?: "小智",
                        Modifier.weight(1f),
                        color = ink,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    NotificationBell(state)
                    // remember(state) builds the click handler once per AppState, so the
                    // IconButton gets the same lambda instance on every recomposition.
                    IconButton(onClick = remember(state) { newConversationAction(state) }) {
                        Icon(painterResource(R.drawable.ic_xz_new_conversation), "新对话", Modifier.size(22.dp), tint = ink)
                    }
                }
            },
            bottomBar = { ChatComposer(state) },
            containerColor = surfaceBase,
        ) { padding ->
            AdaptiveContentFrame(Modifier.padding(padding)) { ChatMessages(state) }
        }
    }
}

@Composable
private fun ChatDrawer(state: AppState, close: () -> Unit, closeThen: (() -> Unit) -> Unit) {
    val haptic = LocalHapticFeedback.current
    // These holders drive the two dialogs at the end: a non-null renameTarget or deleteTarget
    // shows its dialog, and setting it back to null hides it. They are shared with ChatDrawerItem.
    val actionTarget = remember { mutableStateOf<Conversation?>(null) }
    val renameTarget = remember { mutableStateOf<Conversation?>(null) }
    val deleteTarget = remember { mutableStateOf<Conversation?>(null) }
    val renameTitle = remember { mutableStateOf("") }
    // The list is copied once per composition, so the count, the key lookup, the content-type
    // lookup and the row content all index the same snapshot.
    val items = state.conversations.toList()
    val drawerItem = ChatDrawerItem(items, state, actionTarget, renameTarget, deleteTarget, haptic, close, renameTitle)
    ModalDrawerSheet(Modifier.width(304.dp), drawerContainerColor = surfaceBase) {
        Column(Modifier.fillMaxHeight().padding(horizontal = 12.dp)) {
            // clip comes before background and clickable, so the fill and the ripple stay inside
            // the 12dp corners. The last padding lies inside the tappable area.
            Row(
                Modifier.fillMaxWidth().padding(vertical = 12.dp).clip(RoundedCornerShape(12.dp)).background(surfaceSoft)
                    .clickable { closeThen { state.navigate(Screen.SEARCH_CONVERSATIONS) } }.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Search, null, Modifier.size(18.dp), tint = muted)
                Text("搜索对话", Modifier.padding(start = 8.dp), color = muted, fontSize = 14.sp)
            }
            // newConversationAction(state) returns the action itself, which closeThen runs before
            // closing the drawer.
            DrawerEntry(painterResource(R.drawable.ic_xz_new_conversation), "新对话") { closeThen(newConversationAction(state)) }
            DrawerEntry(rememberVectorPainter(Icons.Outlined.GridView), "办事场景") { closeThen(openScenesAction(state)) }
            Text("最近对话", Modifier.padding(start = 8.dp, top = 12.dp, bottom = 4.dp), color = muted, fontSize = 12.sp)
            // weight(1f) gives the list all the height left over, which keeps the profile row
            // pinned at the bottom of the sheet.
            LazyColumn(Modifier.weight(1f)) {
                // Keys come from conversation ids, so rows keep their identity when the list
                // reorders. The null content type puts every row in one reuse pool.
                items(
                    count = items.size,
                    key = ChatDrawerItemsKeyAt({ (it as Conversation).id }, items),
                    contentType = ChatDrawerItemsContentTypeAt(ChatDrawerItemsNullContentType, items),
                ) { index -> drawerItem(this, index) }
            }
            HorizontalDivider(color = border)
            Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The label falls back to "我的" when there is no user or the display name is blank.
                // Passing weight replaces DrawerEntry's default fillMaxWidth.
                DrawerEntry(painterResource(R.drawable.ic_xz_person), state.user?.displayName.orEmpty().ifBlank { "我的" }, Modifier.weight(1f)) {
                    closeThen { state.navigate(Screen.PROFILE) }
                }
                IconButton(onClick = { closeThen { state.navigate(Screen.PLANS) } }) {
                    Icon(painterResource(R.drawable.ic_xz_crown), "套餐", Modifier.size(20.dp), tint = ink)
                }
            }
        }
    }
    // The field shows whatever renameTitle already holds. Input is cut to 50 characters, so
    // pasting 60 keeps the first 50. Save stays disabled for blank text, and the title is sent
    // untrimmed.
    renameTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { renameTarget.value = null },
            title = { Text("重命名对话") },
            text = { OutlinedTextField(renameTitle.value, { renameTitle.value = it.take(50) }, singleLine = true, label = { Text("对话标题") }) },
            confirmButton = {
                TextButton(onClick = { state.renameConversation(target, renameTitle.value); renameTarget.value = null }, enabled = renameTitle.value.isNotBlank()) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { renameTarget.value = null }) { Text("取消") } },
        )
    }
    // Confirming calls deleteConversation and then clears the target, which closes the dialog;
    // dismissing only clears it.
    deleteTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("删除对话") },
            text = { Text("删除「${target.title}」后，其中的消息将无法恢复。") },
            confirmButton = {
                TextButton(onClick = { state.deleteConversation(target); deleteTarget.value = null }) { Text("删除", color = danger) }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("取消") } },
        )
    }
}

@Composable
private fun DrawerEntry(icon: Painter, label: String, modifier: Modifier = Modifier.fillMaxWidth(), onClick: () -> Unit) {
    // clip is placed before clickable so the press ripple follows the 9dp rounded corners.
    Row(
        modifier.clip(RoundedCornerShape(9.dp)).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = ink)
        Text(label, Modifier.padding(start = 12.dp), color = ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun ChatMessages(state: AppState) {
    val conversation = state.selectedConversation
    val messages = conversation?.messages.orEmpty()
    val streaming = state.chatStreamingText
    val thinking = state.chatAssistantThinking
    val listState = rememberLazyListState()
    // Following starts on. The collector sees scroll-in-progress, first index and offset as one
    // Triple per change, plus two integer holders that persist across emissions. It also receives
    // this flag, which the scroll effect below reads.
    val followStreamingOutput = remember { mutableStateOf(true) }
    LaunchedEffect(listState) {
        snapshotFlow { Triple(listState.isScrollInProgress, listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset) }
            .collect(FollowStreamingCollector(state, Ref.IntRef(), Ref.IntRef(), listState, followStreamingOutput))
    }
    // This must match the LazyColumn below: messages, then a thinking row, then a streaming
    // bubble. For example, 3 messages, thinking on and streaming "你好" give 5, so the effect
    // scrolls to index 4.
    val itemCount = messages.size + (if (thinking) 1 else 0) + (if (streaming.isEmpty()) 0 else 1)
    // Each new streaming chunk changes the key and restarts this, so the list jumps, without
    // animation, to the last item while following is on.
    LaunchedEffect(conversation?.id, itemCount, streaming) {
        if (itemCount > 0 && followStreamingOutput.value) listState.scrollToItem(itemCount - 1)
    }
    // When the last message is the user's, following is turned back on even if the user had
    // scrolled away.
    LaunchedEffect(messages.lastOrNull()?.role) {
        // A message of the user's own brings the list back to following the reply.
        if (messages.lastOrNull()?.role == "user") followStreamingOutput.value = true
    }
    // The effects above are already registered before this early return, so the list state and the
    // following flag survive while the screen is empty.
    if (itemCount == 0) {
        NativeEmptyState("你好，我是小智", "说说你想办理的事，我来推荐合适的办事场景", Icons.Outlined.ChatBubbleOutline, Modifier.fillMaxSize())
        return
    }
    // Only the newest assistant message gets the complaint link; the streaming bubble is passed
    // false.
    val lastAssistantMessageId = messages.lastOrNull { it.role == "assistant" }?.id
    val messageItem = MessageItemContent(messages, lastAssistantMessageId, state, conversation)
    LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(vertical = 8.dp)) {
        items(
            count = messages.size,
            key = ChatItemKeyLookup({ (it as Message).id }, messages),
            contentType = ChatItemContentTypeLookup(ChatItemNullContentType, messages),
        ) { index -> messageItem(this, index) }
        // The fixed keys "thinking" and "streaming" share one key space with message ids, and
        // LazyColumn needs every key to be unique.
        if (thinking) item(key = "thinking") {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(14.dp), color = muted, strokeWidth = 2.dp)
                Text("小智正在思考…", Modifier.padding(start = 8.dp), color = muted, fontSize = 13.sp)
            }
        }
        if (streaming.isNotEmpty()) item(key = "streaming") {
            // The partial reply is wrapped in a throwaway assistant Message with the id
            // "streaming". Its callbacks do nothing, so no scene button or complaint acts on it.
            MessageBubble(Message("streaming", "assistant", streaming, ""), false, {}, {})
        }
    }
}

@Composable
private fun ChatComposer(state: AppState) {
    val context = LocalContext.current
    // rememberSaveable keeps the draft across configuration changes such as rotation.
    var draft by rememberSaveable { mutableStateOf("") }
    // A null uri means the picker was cancelled and nothing is uploaded.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { state.uploadChatAttachment(context.contentResolver, it) }
    }
    // A reply counts as being generated while the thinking row shows or streamed text exists; this
    // decides between the stop and send buttons.
    val generating = state.chatAssistantThinking || state.chatStreamingText.isNotEmpty()
    Row(
        Modifier.fillMaxWidth().background(surfaceBase).navigationBarsPadding().imePadding().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        IconButton(onClick = { picker.launch("image/*") }, enabled = !state.busy) {
            Icon(Icons.Rounded.AttachFile, "添加图片", tint = muted)
        }
        OutlinedTextField(
            draft,
            { draft = it },
            Modifier.weight(1f),
            placeholder = { Text("有什么可以帮你？") },
            maxLines = 5,
            shape = RoundedCornerShape(20.dp),
        )
        if (generating) {
            IconButton(onClick = remember(state) { stopGeneratingAction(state) }) {
                Icon(Icons.Rounded.StopCircle, "停止生成", Modifier.size(26.dp), tint = ink)
            }
        } else {
            // The draft is sent untrimmed and is cleared only when sendChatMessage calls back.
            // Until then the text stays in the field.
            IconButton(onClick = { state.sendChatMessage(draft) { draft = "" } }, enabled = draft.isNotBlank() && !state.busy) {
                Icon(painterResource(R.drawable.ic_xz_send), "发送", Modifier.size(22.dp), tint = if (draft.isBlank()) muted else ink)
            }
        }
    }
}

/** Finds conversations by title and message text; a tap opens the chat. */
@Composable
internal fun ConversationSearchScreen(state: AppState) {
    var query by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(Unit) { state.loadConversations() }
    // Matching ignores case and surrounding spaces. An empty or blank query makes contains("")
    // true, so every conversation is listed.
    val normalizedQuery = query.trim()
    // There is no remember, so this filter runs over every message of every conversation on each
    // recomposition, including each keystroke.
    val results = state.conversations.filter { conversation ->
        conversation.title.contains(normalizedQuery, ignoreCase = true) ||
            conversation.messages.any { it.content.contains(normalizedQuery, ignoreCase = true) }
    }
    Scaffold(topBar = { NativeTopBar("搜索对话", onBack = { state.navigate(Screen.CHAT) }) }, containerColor = porcelain) { padding ->
        AdaptiveContentFrame(Modifier.padding(padding), maxContentWidth = 720.dp) {
            Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                OutlinedTextField(
                    query,
                    { query = it },
                    Modifier.fillMaxWidth(),
                    placeholder = { Text("搜索标题或消息内容") },
                    leadingIcon = { Icon(Icons.Rounded.Search, null, tint = muted) },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                )
                Spacer(Modifier.size(12.dp))
                // With an empty query, no results means there are no conversations at all, so a
                // different message is shown.
                if (results.isEmpty()) {
                    NativeEmptyState(
                        if (normalizedQuery.isEmpty()) "还没有对话" else "没有找到相关对话",
                        if (normalizedQuery.isEmpty()) "和小智聊过的内容会出现在这里" else "换个关键词试试",
                        Icons.Rounded.Search,
                        Modifier.fillMaxWidth(),
                    )
                } else {
                    // The trimmed query is passed along so each row works from the same text the
                    // filter used.
                    val itemContent = ConversationSearchItemContent(results, normalizedQuery, state)
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(bottom = 16.dp)) {
                        items(
                            count = results.size,
                            key = SearchItemKeyLookup({ (it as Conversation).id }, results),
                            contentType = SearchItemContentTypeLookup(SearchItemNullContentType, results),
                        ) { index -> itemContent(this, index) }
                    }
                }
            }
        }
    }
}
