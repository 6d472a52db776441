package com.sollelix.xiaozhi

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The annual plan: the user's entitlements, an invite code, the payment channel and the order's progress. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PlansScreen(state: AppState) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val productsLoaded = remember { mutableStateOf(false) }
    val productsError = remember { mutableStateOf("") }
    val product = remember { mutableStateOf<ServiceProduct?>(null) }
    val entitlements = remember { mutableStateOf(emptyList<UserServiceEntitlement>()) }
    val referralCode = remember { mutableStateOf("") }
    val referralStatus = remember { mutableStateOf("idle") }
    val referralFeedback = remember { mutableStateOf("") }
    val payment = remember { mutableStateOf<String?>(null) }
    val phase = remember { mutableStateOf(PaymentUiPhase.IDLE) }
    val currentOrder = remember { mutableStateOf<PaymentOrder?>(null) }
    val statusMessage = remember { mutableStateOf("") }
    val paymentAttemptKey = remember { mutableStateOf<String?>(null) }
    val pollingJob = remember { mutableStateOf<Job?>(null) }
    // true: the agreement to accept before paying; false: the agreement opened for reading.
    val agreementSheet = remember { mutableStateOf<Boolean?>(null) }
    val createAndPay = PlansCreateAndPayAction(
        scope, state, pollingJob, phase, currentOrder, statusMessage, paymentAttemptKey, referralCode, referralStatus,
        payment, context as? Activity, productsLoaded, productsError, product, entitlements,
    )
    val queryNow = PlansQueryNowAction(scope, currentOrder, state, statusMessage, phase, pollingJob, productsLoaded, productsError, product, entitlements)
    val validateReferral = PlansValidateReferralAction(scope, referralCode, referralStatus, referralFeedback, state)
    val reload = {
        productsLoaded.value = false
        scope.launch { plansLoadProductsOrReport(state, productsLoaded, productsError, product, entitlements) }
    }

    LaunchedEffect(Unit) { plansLoadProductsOrReport(state, productsLoaded, productsError, product, entitlements) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) queryNow() }
        lifecycleOwner.lifecycle.addObserver(observer)
        PlansScreenLifecycleDisposable(lifecycleOwner, observer)
    }
    DisposableEffect(Unit) { PlansScreenPollingJobDisposable(pollingJob) }
    // WXPayEntryActivity's result reaches this listener when MainActivity resumes; the order status decides.
    DisposableEffect(Unit) {
        val callback: (Any?) -> Unit = { result ->
            if (currentOrder.value != null) {
                statusMessage.value = when ((result as? JSONObject)?.optString("status")) {
                    "success" -> "正在确认支付结果…"
                    "cancelled" -> "已取消微信支付，可重新发起。"
                    else -> (result as? JSONObject)?.optString("message").orEmpty().ifBlank { "微信支付未完成，请重试。" }
                }
                queryNow()
            }
        }
        WechatPayBridge.listener = callback
        WechatListenerDisposable(callback)
    }

    Scaffold(
        topBar = { NativeTopBar(title = "套餐与支付", onBack = { state.navigate(Screen.CHAT) }) },
        containerColor = porcelain,
    ) { padding ->
        AdaptiveContentFrame(modifier = Modifier.padding(padding), maxContentWidth = 720.dp) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                PlansCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(painterResource(R.drawable.ic_xz_crown), null, Modifier.size(28.dp))
                        Column(Modifier.padding(start = 12.dp)) {
                            Text("小智AI财税事务辅助服务", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text("企业年度套餐", color = muted, fontSize = 13.sp)
                        }
                    }
                    val active = entitlements.value.filter { it.status == "active" }
                    when {
                        !productsLoaded.value -> CircularProgressIndicator(Modifier.size(20.dp), color = ink, strokeWidth = 2.dp)
                        productsError.value.isNotEmpty() -> Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(productsError.value, Modifier.weight(1f), color = danger, fontSize = 13.sp)
                            TextButton(onClick = { reload() }, content = UtilityScreensSlots.retryLabel)
                        }
                        active.isEmpty() -> Text("尚未开通套餐", color = muted, fontSize = 14.sp)
                        else -> active.forEach {
                            Text("已开通 · 有效期至 ${it.expiresAt?.let(state::formatDate) ?: "长期"}", color = success, fontSize = 14.sp)
                        }
                    }
                }
                if (statusMessage.value.isNotEmpty()) {
                    PlansCard {
                        Text(statusMessage.value, color = if (phase.value == PaymentUiPhase.ERROR) danger else ink, fontSize = 14.sp)
                        currentOrder.value?.let { Text("订单号：${it.id}", color = muted, fontSize = 12.sp) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (phase.value == PaymentUiPhase.PENDING) {
                                TextButton(onClick = queryNow, content = UtilityScreensSlots.refreshOrderStatusLabel)
                                TextButton(onClick = {
                                    pollingJob.value?.cancel()
                                    phase.value = PaymentUiPhase.CANCELLED
                                    currentOrder.value = null
                                    statusMessage.value = "已取消支付，可重新发起。"
                                }, content = UtilityScreensSlots.cancelPaymentLabel)
                            }
                            if (phase.value == PaymentUiPhase.PAID) TextButton(onClick = { state.navigate(Screen.CHAT) }, content = UtilityScreensSlots.backToChatLabel)
                        }
                    }
                }
                if (product.value?.paymentAvailable == true) {
                    PlansCard {
                        Text("邀请码（选填）", color = muted, fontSize = 13.sp)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                value = referralCode.value,
                                onValueChange = {
                                    referralCode.value = it
                                    referralStatus.value = "idle"
                                    referralFeedback.value = ""
                                },
                                modifier = Modifier.weight(1f),
                                placeholder = UtilityScreensSlots.referralCodePlaceholder,
                                singleLine = true,
                            )
                            TextButton(onClick = validateReferral, enabled = referralStatus.value != "checking") { Text("校验") }
                        }
                        if (referralFeedback.value.isNotEmpty()) {
                            Text(referralFeedback.value, color = if (referralStatus.value == "valid") success else danger, fontSize = 13.sp)
                        }
                        Text("支付方式", color = muted, fontSize = 13.sp)
                        listOf("alipay" to "支付宝", "wechat" to "微信支付").forEach { (channel, label) ->
                            Row(
                                Modifier.fillMaxWidth().clickable { payment.value = channel },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(selected = payment.value == channel, onClick = { payment.value = channel })
                                Text(label, color = ink, fontSize = 15.sp)
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("支付前请阅读", color = muted, fontSize = 12.sp)
                            TextButton(onClick = { agreementSheet.value = false }, content = UtilityScreensSlots.agreementLinkLabel)
                        }
                        Button(
                            onClick = { agreementSheet.value = true },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = phase.value != PaymentUiPhase.CREATING,
                        ) { BusyLabel(phase.value == PaymentUiPhase.CREATING, "立即支付") }
                    }
                } else if (productsLoaded.value && productsError.value.isEmpty()) {
                    Text("当前暂不支持在线购买。", color = muted, fontSize = 13.sp)
                }
            }
        }
    }

    agreementSheet.value?.let { beforePaying ->
        ModalBottomSheet(
            onDismissRequest = { agreementSheet.value = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = surfaceBase,
            dragHandle = if (beforePaying) UtilityScreensSlots.smallDragHandle else UtilityScreensSlots.defaultDragHandle,
        ) {
            Column(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                UtilityScreensSlots.agreementTitle()
                Card(
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = surfaceSoft),
                    content = UtilityScreensSlots.agreementServiceCardContent,
                )
                if (beforePaying) {
                    Button(onClick = {
                        agreementSheet.value = null
                        createAndPay()
                    }, modifier = Modifier.fillMaxWidth(), content = UtilityScreensSlots.agreeAndPayLabel)
                } else {
                    OutlinedButton(onClick = { agreementSheet.value = null }, modifier = Modifier.fillMaxWidth(), content = UtilityScreensSlots.closeLabel)
                }
            }
        }
    }
}

@Composable
private fun PlansCard(content: @Composable () -> Unit) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceBase),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, border),
    ) {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}
