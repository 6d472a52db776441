/*
 * Shows the scenes a user can start, lists the user's transactions, and walks one transaction
 * through its stages. ScenesScreen loads scenes once and starts one through state.startScene,
 * whose callback may return a SceneStart that opens a dialog about a missing plan or an existing
 * draft. TransactionScreen needs both state.selectedTransaction and state.selectedScene, and picks
 * a step composable from transaction.stage: form, tax login, SMS code, declare, or
 * review/submitted. Each step sends its API call through state.transactionStep inside
 * state.launchAction, and disables its buttons while state.busy is set. AppState is the state
 * these screens share; dialog flags and typed text stay in local remember state.
 */
package com.sollelix.xiaozhi

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Maps server status codes to labels; both screens fall back to the raw code when a status is
 * missing, so an unknown status such as "paused" still shows as "paused".
 */
private val statusLabels = mapOf("draft" to "草稿", "in_progress" to "办理中", "awaiting_confirmation" to "待确认", "submitted" to "已提交", "cancelled" to "已取消")
/**
 * Stage codes to labels, used only in TransactionScreen's header; "cancelled" has a label here but
 * no step branch there, so a cancelled transaction shows only its header panel.
 */
private val stageLabels = mapOf(
    "form" to "填写资料", "tax_login" to "登录电子税务局", "tax_sms" to "短信验证", "tax_declare" to "填写申报表",
    "review" to "核对提交", "submitted" to "已提交", "cancelled" to "已取消",
)
/**
 * Pairs of (value sent to the server, chip label); the first pair is CredentialsStep's default
 * identity, so their order matters.
 */
private val identities = listOf("legal_person" to "法定代表人", "finance_officer" to "财务负责人", "tax_agent" to "办税员")

/**
 * Any icon name that matches no branch, an empty one included, gets the tax drawable, so every
 * scene has an image.
 */
private fun sceneIcon(icon: String) = when (icon) {
    "invoice" -> R.drawable.ic_scene_invoice
    "building" -> R.drawable.ic_scene_building
    "shield" -> R.drawable.ic_scene_shield
    else -> R.drawable.ic_scene_tax
}

/**
 * Card shell shared by the step composables; children are stacked in a ColumnScope with 10 dp
 * between them.
 */
@Composable
private fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(16.dp), color = surfaceBase, border = BorderStroke(1.dp, border)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

@Composable
internal fun ScenesScreen(state: AppState) {
    // null means not loaded yet; scenes.orEmpty() below renders an empty list until the load
    // assigns a value, and keeps doing so if the call never returns.
    var scenes by remember { mutableStateOf<List<Scene>?>(null) }
    // The disabled scene last tapped; when it is non-null the not-open dialog is shown. Only the
    // flag is used, and no field of the scene is shown.
    var closedScene by remember { mutableStateOf<Scene?>(null) }
    // Set by startScene's callback, and it chooses the dialog at the end of this function; every
    // button and dismiss sets it back to null.
    var ask by remember { mutableStateOf<SceneStart?>(null) }
    // LaunchedEffect(Unit) runs each time this screen enters composition, so leaving and coming
    // back reloads the list.
    LaunchedEffect(Unit) { state.launchAction { scenes = state.api.scenes() } }
    // The back arrow always goes to CHAT.
    Scaffold(topBar = { NativeTopBar("办理事项", { state.navigate(Screen.CHAT) }, BusinessScreensSlots.noActions) }, containerColor = porcelain) { padding ->
        AdaptiveContentFrame(modifier = Modifier.padding(padding), maxContentWidth = 720.dp) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item { Surface(shape = RoundedCornerShape(50), color = surfaceSoft, content = BusinessScreensSlots.sceneStatusSummary) }
                // Rows are keyed by scene id so they keep their identity across a reload;
                // LazyColumn throws on duplicate keys, so ids must be unique.
                items(scenes.orEmpty(), key = { it.id }) { scene ->
                    Surface(
                        Modifier.fillMaxWidth().clickable { if (scene.enabled) state.launchAction { state.startScene(scene) { ask = it } } else closedScene = scene },
                        shape = RoundedCornerShape(16.dp), color = surfaceBase, border = BorderStroke(1.dp, border),
                    ) {
                        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Image(painterResource(sceneIcon(scene.icon)), null, Modifier.size(40.dp))
                            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                                Text(scene.name, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                Text("${scene.category} · ${scene.description}", color = muted, fontSize = 12.sp)
                            }
                            if (scene.enabled) {
                                Button(onClick = { state.launchAction { state.startScene(scene) { ask = it } } }, enabled = !state.busy, content = BusinessScreensSlots.startSceneLabel)
                            } else {
                                Text("即将开放", color = muted, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
    if (closedScene != null) {
        AlertDialog(
            onDismissRequest = { closedScene = null },
            confirmButton = { TextButton(onClick = { closedScene = null }, content = BusinessScreensSlots.gotItLabel) },
            title = BusinessScreensSlots.annualReportTitle,
            text = BusinessScreensSlots.notOpenYetText,
        )
    }
    // Copying ask into current lets the Draft branch smart-cast and read draft and scene. Both
    // confirm buttons clear ask before navigating or opening the draft, so the dialog is gone by
    // the next frame.
    when (val current = ask) {
        SceneStart.NoPlan -> AlertDialog(
            onDismissRequest = { ask = null },
            confirmButton = { TextButton(onClick = { ask = null; state.navigate(Screen.PLANS) }, content = BusinessScreensSlots.buyPlanLabel) },
            dismissButton = { TextButton(onClick = { ask = null }, content = BusinessScreensSlots.cancelLabel) },
            title = BusinessScreensSlots.noPlanTitle,
        )
        is SceneStart.Draft -> AlertDialog(
            onDismissRequest = { ask = null },
            confirmButton = { TextButton(onClick = { ask = null; state.openFromHere(current.draft, current.scene) }, content = BusinessScreensSlots.continueDraftLabel) },
            dismissButton = { TextButton(onClick = { ask = null }, content = BusinessScreensSlots.notNowLabel) },
            title = BusinessScreensSlots.resumeDraftTitle,
            text = BusinessScreensSlots.resumeDraftText,
        )
        // No pending start result, so no dialog.
        null -> Unit
    }
}

/**
 * close() runs before the delete is launched, so the dialog disappears at once. fromDetail is
 * passed through to deleteTransaction: true from TransactionScreen, false from the list.
 */
@Composable
private fun DeleteTransactionDialog(transaction: Transaction, state: AppState, fromDetail: Boolean, close: () -> Unit) {
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = { close(); state.launchAction { state.deleteTransaction(transaction, fromDetail) } }, content = BusinessScreensSlots.deleteLabel) },
        dismissButton = { TextButton(onClick = close, content = BusinessScreensSlots.keepTransactionLabel) },
        title = BusinessScreensSlots.deleteTransactionTitle,
        text = BusinessScreensSlots.deleteTransactionText,
    )
}

@Composable
internal fun TransactionsScreen(state: AppState) {
    var deleting by remember { mutableStateOf<Transaction?>(null) }
    // Built once for each AppState instance and shared by every row's click.
    val open = remember(state) { openTransactionAction(state) }
    // Unlike ScenesScreen, this calls loadTransactions directly instead of wrapping it in
    // launchAction.
    LaunchedEffect(Unit) { state.loadTransactions() }
    Scaffold(topBar = { NativeTopBar("我的事务", { state.navigate(Screen.PROFILE) }) }, containerColor = porcelain) { padding ->
        AdaptiveContentFrame(modifier = Modifier.padding(padding), maxContentWidth = 720.dp) {
            // The empty state appears only when the list is empty and nothing is busy, so it does
            // not flash while the first load is in flight.
            if (state.transactions.isEmpty() && !state.busy) {
                NativeEmptyState("暂无事务", "从办理事项开始的事务会在这里跟进。", Icons.Outlined.Inbox, Modifier.fillMaxSize())
            }
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(state.transactions, key = { it.id }) { transaction ->
                    Surface(
                        Modifier.fillMaxWidth().clickable { open(transaction) },
                        shape = RoundedCornerShape(16.dp), color = surfaceBase, border = BorderStroke(1.dp, border),
                    ) {
                        Row(Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(transaction.title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                // For example, status "submitted" shows its label followed by " ·
                                // " and the formatted updatedAt; an unmapped status shows its raw
                                // code.
                                Text(
                                    "${statusLabels[transaction.status] ?: transaction.status} · ${state.formatDate(transaction.updatedAt)}",
                                    color = muted, fontSize = 12.sp,
                                )
                            }
                            // Only marks the row for deletion; the confirmation dialog below does
                            // the delete.
                            IconButton(onClick = { deleting = transaction }, content = BusinessScreensSlots.deleteTransactionIcon)
                        }
                    }
                }
            }
        }
    }
    // Closing the dialog clears deleting whether the user deleted or kept the transaction.
    deleting?.let { DeleteTransactionDialog(it, state, false) { deleting = null } }
}

@Composable
internal fun TransactionScreen(state: AppState) {
    // If either selection is missing, the screen renders nothing. The scene is required because it
    // supplies the title and the form fields.
    val transaction = state.selectedTransaction ?: return
    val scene = state.selectedScene ?: return
    var deleting by remember { mutableStateOf(false) }
    // Keyed on transaction.id: it refreshes on entry and when another transaction is selected, but
    // not when only the version changes. silent = true is passed only to this automatic refresh.
    LaunchedEffect(transaction.id) { state.launchAction(silent = true) { state.refreshTransaction() } }
    Scaffold(
        topBar = {
            NativeTopBar(scene.name, { state.navigate(state.transactionBackScreen) }) {
                TextButton(onClick = { state.launchAction { state.refreshTransaction() } }, content = BusinessScreensSlots.refreshLabel)
                TextButton(onClick = { state.openComplaintForm(transactionId = transaction.id) }) { Text("投诉") }
                IconButton(onClick = { deleting = true }, content = BusinessScreensSlots.deleteTransactionIcon)
            }
        },
        containerColor = porcelain,
    ) { padding ->
        AdaptiveContentFrame(modifier = Modifier.padding(padding), maxContentWidth = 720.dp) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Panel {
                    Text(transaction.title, color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // Joins status, stage and actor labels; for example "in_progress", "tax_sms",
                    // "user" give three labels joined by " · ". Any actor other than exactly
                    // "user" reads as being processed by the system.
                    Text(
                        listOf(statusLabels[transaction.status] ?: transaction.status, stageLabels[transaction.stage] ?: transaction.stage,
                            if (transaction.actor == "user") "待您处理" else "系统处理中").joinToString(" · "),
                        color = muted, fontSize = 13.sp,
                    )
                    // optString returns "" for a missing key, so a result without a message shows
                    // no line.
                    transaction.result.optString("message").takeIf { it.isNotBlank() }?.let { Text(it, color = ink, fontSize = 13.sp) }
                }
                // The step is chosen from the stage. "cancelled" and any unknown stage have no
                // branch, and "tax_declare" gets only a submit button.
                when (transaction.stage) {
                    "form" -> FormStep(state, transaction, scene)
                    "tax_login" -> CredentialsStep(state)
                    "tax_sms" -> SmsStep(state, transaction)
                    "tax_declare" -> Button(onClick = { state.launchAction { state.transactionStep { state.api.action(it, "submit") } } }, Modifier.fillMaxWidth(), enabled = !state.busy, content = BusinessScreensSlots.continueLabel)
                    "review", "submitted" -> FilingStep(state, transaction)
                }
                // Cancel is offered only for these two statuses; the form step also has its own
                // cancel button.
                if (transaction.status in setOf("in_progress", "awaiting_confirmation")) {
                    OutlinedButton(onClick = { state.launchAction { state.transactionStep { state.api.action(it, "cancel") } } }, Modifier.fillMaxWidth(), enabled = !state.busy, content = BusinessScreensSlots.cancelTransactionLabel)
                }
            }
        }
    }
    // Passes fromDetail = true, unlike the list screen.
    if (deleting) DeleteTransactionDialog(transaction, state, true) { deleting = false }
}

@Composable
private fun FormStep(state: AppState, transaction: Transaction, scene: Scene) {
    // Rebuilt when the id or version changes, so a save that returns a new version drops local
    // edits and reseeds every scene field through fieldText with the matching transaction field,
    // or null when none matches.
    val texts = remember(transaction.id, transaction.version) {
        mutableStateMapOf<String, String>().apply { scene.fields.forEach { field -> put(field.id, fieldText(field, transaction.fields.firstOrNull { it.id == field.id })) } }
    }
    // Keyed on id only: errors stay hidden until the first start attempt, and stay visible across
    // version changes of the same transaction.
    var showErrors by remember(transaction.id) { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    // True when the transaction holds a maskedValue for this field id. It goes into fieldError and
    // also picks the masked hint and placeholder.
    fun masked(field: FormField) = transaction.fields.any { it.id == field.id && it.maskedValue != null }
    // Recomputed on every recomposition from the current texts, so errors follow typing; a null
    // entry means the field passed fieldError.
    val errors = scene.fields.associate { it.id to fieldError(it, texts[it.id].orEmpty(), masked(it)) }
    // Saves the form values built by formValues, then passes the saved result to then. The default
    // returns it unchanged, so a plain save only saves, while confirm passes a start call that
    // runs on the saved result.
    fun save(then: suspend (Transaction) -> Transaction = { it }) = state.launchAction {
        state.transactionStep { then(state.api.saveForm(it, formValues(scene.fields, texts, it.fields))) }
    }
    Panel {
        scene.fields.forEach { field ->
            val error = errors[field.id].takeIf { showErrors }
            // Select fields render one chip per option and store option.value; tapping the
            // selected chip again leaves it selected.
            if (field.type == "select") {
                Text(field.label + if (field.required) " *" else "", color = ink, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    field.options.forEach { option ->
                        FilterChip(selected = texts[field.id] == option.value, onClick = { texts[field.id] = option.value }, label = { Text(option.label) })
                    }
                }
                error?.let { Text(it, color = danger, fontSize = 12.sp) }
            } else {
                OutlinedTextField(
                    texts[field.id].orEmpty(), { texts[field.id] = it }, Modifier.fillMaxWidth(),
                    label = { Text(field.label + if (field.required) " *" else "") },
                    placeholder = transaction.fields.firstOrNull { it.id == field.id }?.maskedValue?.let { { Text(it) } },
                    supportingText = when {
                        error != null -> { { Text(error, color = danger) } }
                        masked(field) -> BusinessScreensSlots.maskedValueHint
                        field.description.isNotBlank() -> { { Text(field.description) } }
                        else -> null
                    },
                    isError = error != null,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = if (field.type == "number") KeyboardType.Decimal else KeyboardType.Text),
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Saving skips validation, so an incomplete draft can be stored.
            OutlinedButton(onClick = { save() }, enabled = !state.busy, content = BusinessScreensSlots.saveFormLabel)
            // Turns error display on, then opens the confirm dialog only if every field's error is
            // null; otherwise the errors show and nothing is sent.
            Button(onClick = { showErrors = true; if (errors.values.all { it == null }) confirming = true }, enabled = !state.busy, content = BusinessScreensSlots.startTransactionLabel)
        }
        TextButton(onClick = { state.launchAction { state.transactionStep { state.api.action(it, "cancel") } } }, enabled = !state.busy, content = BusinessScreensSlots.cancelTransactionFormLabel)
    }
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = { TextButton(onClick = { confirming = false; save { state.api.action(it, "start") } }, content = BusinessScreensSlots.confirmAndStartLabel) },
            dismissButton = { TextButton(onClick = { confirming = false }, content = BusinessScreensSlots.backToEditLabel) },
            text = { Text("启动后将按所填资料办理，办理中不能再修改资料。") },
        )
    }
}

@Composable
private fun CredentialsStep(state: AppState) {
    // Credentials live only in unkeyed local state and are reset whenever this step leaves
    // composition.
    var operator by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var identity by remember { mutableStateOf(identities[0].first) }
    Panel {
        Text("登录电子税务局", color = ink, fontWeight = FontWeight.Bold)
        OutlinedTextField(operator, { operator = it }, Modifier.fillMaxWidth(), label = { Text("税局账号（手机号或身份证号）") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("税局登录密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            identities.forEach { (value, label) -> FilterChip(selected = identity == value, onClick = { identity = value }, label = { Text(label) }) }
        }
        Button(
            onClick = { state.launchAction { state.transactionStep { parseTransaction(state.api.submitTaxCredentials(it, operator.trim(), password, identity).getJSONObject("transaction")) } } },
            Modifier.fillMaxWidth(), enabled = !state.busy && operator.isNotBlank() && password.isNotEmpty(),
        ) { BusyLabel(state.busy, "登录税局") }
    }
}

@Composable
private fun SmsStep(state: AppState, transaction: Transaction) {
    var code by remember { mutableStateOf("") }
    Panel {
        // An edit is rejected as a whole if it adds a non-digit or goes past six characters, so
        // pasting "12 34" changes nothing.
        OutlinedTextField(code, { if (it.length <= 6 && it.all(Char::isDigit)) code = it }, Modifier.fillMaxWidth(), label = BusinessScreensSlots.smsCodeLabel,
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
        Button(
            onClick = { state.launchAction { state.transactionStep { parseTransaction(state.api.submitTaxSms(it, code, transaction.result.optString("request_batch")).getJSONObject("transaction")) } } },
            Modifier.fillMaxWidth(), enabled = !state.busy && code.length == 6, content = BusinessScreensSlots.submitCodeLabel,
        )
    }
}

@Composable
private fun FilingStep(state: AppState, transaction: Transaction) {
    val context = LocalContext.current
    // When taxDetail is null, the declaration panel is skipped and only the materials panel and
    // confirm button remain.
    val detail = state.taxDetail
    // Empty when detail is null or has no screenshot id; the effect below then loads nothing.
    val fileId = detail?.optString("screenshot_file_id").orEmpty()
    // Both evidence and bytes are keyed on fileId, so a new screenshot id resets them before it
    // loads.
    var evidence by remember(fileId) { mutableStateOf<PortalEvidenceState>(PortalEvidenceState.None) }
    var bytes by remember(fileId) { mutableStateOf<ByteArray?>(null) }
    var preview by remember { mutableStateOf(false) }
    // A null uri, as on cancel, uploads nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { state.launchAction { state.uploadTaxMaterial(context.contentResolver, it) } }
    }
    // Sets Loading, downloads the file and decodes it off the main thread. The !! turns a failed
    // decode into an exception that runCatching turns into Failed. bytes is set only after a
    // successful decode, so save and share only get data that decoded.
    LaunchedEffect(fileId) {
        if (fileId.isEmpty()) return@LaunchedEffect
        evidence = PortalEvidenceState.Loading
        evidence = runCatching {
            val data = state.api.downloadFile(fileId)
            val bitmap = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(data, 0, data.size) }!!
            bytes = data
            PortalEvidenceState.Ready(bitmap)
        }.getOrDefault(PortalEvidenceState.Failed)
    }
    if (detail != null) Panel {
        Text("申报表 ${detail.optString("period")}", color = ink, fontWeight = FontWeight.Bold)
        // objects() is called only when "items" is an array; otherwise no rows are drawn.
        detail.optJSONArray("items")?.objects()?.forEach { item ->
            Text("${item.optString("name")}：计税依据 ${item.optString("base")} 元，应纳税额 ${item.optString("amount")} 元", color = ink, fontSize = 13.sp)
        }
        Text("合计应缴 ${detail.optString("total")} 元", color = ink, fontWeight = FontWeight.SemiBold)
        // The receipt line shows only once the detail has a non-blank receipt_no.
        detail.optString("receipt_no").takeIf { it.isNotBlank() }?.let { Text("申报回执 $it", color = success, fontSize = 13.sp) }
        when (val shown = evidence) {
            PortalEvidenceState.None -> Unit
            PortalEvidenceState.Loading -> CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp, color = ink)
            PortalEvidenceState.Failed -> Text("税局核验截图暂时无法加载。", color = danger, fontSize = 13.sp)
            is PortalEvidenceState.Ready -> {
                Image(shown.bitmap.asImageBitmap(), "税局核验截图", Modifier.fillMaxWidth().clickable { preview = true })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // takeLast(8) uses the whole id when it is shorter than eight characters.
                    val name = "税局截图-${transaction.id.takeLast(8)}"
                    // Saving runs inside launchAction, and the notice is set after the save call
                    // returns.
                    OutlinedButton(onClick = { state.launchAction { bytes?.let { saveEvidence(context, it, name) }; state.notice = "截图已保存到相册" } }, content = BusinessScreensSlots.saveLabel)
                    OutlinedButton(onClick = { state.launchAction { bytes?.let { shareEvidence(context, it, name) } } }, content = BusinessScreensSlots.shareLabel)
                }
                // Tapping the image opens it full width in a dialog; the close icon and dismiss
                // both clear preview.
                if (preview) Dialog(onDismissRequest = { preview = false }) {
                    Box {
                        Image(shown.bitmap.asImageBitmap(), "税局核验截图", Modifier.fillMaxWidth())
                        IconButton(onClick = { preview = false }, Modifier.align(Alignment.TopEnd), content = BusinessScreensSlots.closeIcon)
                    }
                }
            }
        }
    }
    Panel {
        Text("申报材料", color = ink, fontWeight = FontWeight.Bold)
        transaction.result.optJSONArray("materials")?.objects()?.forEach { Text(it.optString("file_name"), color = muted, fontSize = 13.sp) }
        OutlinedButton(onClick = { picker.launch("*/*") }, enabled = !state.busy, content = BusinessScreensSlots.browseLabel)
    }
    // Confirm is offered only in review; "submitted" shows the same panels without it.
    if (transaction.stage == "review") {
        Button(onClick = { state.launchAction { state.transactionStep { state.api.action(it, "confirm") } } }, Modifier.fillMaxWidth(), enabled = !state.busy, content = BusinessScreensSlots.confirmSubmitLabel)
    }
}
