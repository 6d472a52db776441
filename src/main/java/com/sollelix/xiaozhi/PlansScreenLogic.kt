package com.sollelix.xiaozhi

import android.app.Activity
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val POLL_INTERVAL_MS = 3_000L

/** Loads the annual plan (the product the payment orders buy) and the user's entitlements. Failures propagate. */
internal suspend fun plansScreenLoadProducts(
    state: AppState,
    productsLoaded: MutableState<Boolean>,
    productsError: MutableState<String>,
    product: MutableState<ServiceProduct?>,
    entitlements: MutableState<List<UserServiceEntitlement>>
) {
    val products = state.api.serviceProducts()
    entitlements.value = state.api.serviceEntitlements()
    product.value = products.firstOrNull { it.code == "enterprise_annual" }
    productsError.value = if (product.value == null) "暂无可购买的套餐。" else ""
    productsLoaded.value = true
}

/**
 * referralStatus: "idle" (no code), "checking", "valid" or "invalid"; only "valid" sends the code with the order.
 * A result that arrives after the code was edited is dropped.
 */
internal fun plansScreenValidateReferralCode(
    scope: CoroutineScope,
    referralCode: MutableState<String>,
    referralStatus: MutableState<String>,
    referralFeedback: MutableState<String>,
    state: AppState
) {
    val code = referralCode.value.trim()
    referralFeedback.value = ""
    if (code.isEmpty()) {
        referralStatus.value = "idle"
        return
    }
    referralStatus.value = "checking"
    scope.launch {
        val (status, feedback) = try {
            val result = state.api.validateReferral(code)
            val status = if (result.valid) "valid" else "invalid"
            status to result.benefitText.ifBlank { if (result.valid) "邀请码有效" else "邀请码无效" }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "invalid" to e.failureText("邀请码校验失败，请稍后重试。")
        }
        if (referralCode.value.trim() != code) return@launch
        referralStatus.value = status
        referralFeedback.value = feedback
    }
}

/**
 * Creates the order for the chosen channel ("alipay" or "wechat"), launches the payment and polls the order.
 * The idempotency key lives as long as the attempt: a retry after an error sends it again (the server answers
 * with the same order); a final phase or another channel starts a new attempt. Only the server's order status
 * can mark the plan paid.
 */
internal fun plansScreenCreateAndPay(
    scope: CoroutineScope,
    state: AppState,
    pollingJob: MutableState<Job?>,
    phase: MutableState<PaymentUiPhase>,
    currentOrder: MutableState<PaymentOrder?>,
    statusMessage: MutableState<String>,
    paymentAttemptKey: MutableState<String?>,
    referralCode: MutableState<String>,
    referralStatus: MutableState<String>,
    payment: MutableState<String?>,
    activity: Activity?,
    productsLoaded: MutableState<Boolean>,
    productsError: MutableState<String>,
    product: MutableState<ServiceProduct?>,
    entitlements: MutableState<List<UserServiceEntitlement>>
) {
    val channel = payment.value
    if (channel == null || activity == null) {
        statusMessage.value = if (channel == null) "请选择支付方式。" else "无法打开支付，请重试。"
        return
    }
    if (phase.value == PaymentUiPhase.CREATING) return
    if (phase.value in setOf(PaymentUiPhase.PAID, PaymentUiPhase.CLOSED, PaymentUiPhase.CANCELLED)) {
        paymentAttemptKey.value = null
    }
    val key = paymentAttemptKey.value?.takeIf { it.startsWith("$channel-") }
        ?: "$channel-${UUID.randomUUID()}".also { paymentAttemptKey.value = it }
    val code = referralCode.value.trim().takeIf { referralStatus.value == "valid" }
    val show: suspend (PaymentOrder) -> Boolean = {
        applyPaymentOrder(it, currentOrder, state, statusMessage, phase, productsLoaded, productsError, product, entitlements)
    }
    pollingJob.value?.cancel()
    phase.value = PaymentUiPhase.CREATING
    statusMessage.value = "正在创建订单…"
    pollingJob.value = scope.launch {
        try {
            val order = if (channel == "wechat") {
                state.api.createWechatPaymentOrder(key, code)
            } else {
                state.api.createAlipayPaymentOrder(key, code)
            }
            if (show(order)) return@launch
            if (channel == "wechat") {
                val result = order.wechatAppPayParams?.let { WechatPayBridge.start(activity, it) }
                    ?: WechatPayLaunchResult.INVALID_PARAMS
                statusMessage.value = when (result) {
                    WechatPayLaunchResult.STARTED -> "请在微信中完成支付。"
                    WechatPayLaunchResult.NOT_INSTALLED -> "请先安装或升级微信后再支付。"
                    WechatPayLaunchResult.INVALID_PARAMS -> "微信支付参数不完整，请稍后重试。"
                    WechatPayLaunchResult.SEND_FAILED -> "无法打开微信支付，请稍后重试。"
                }
                if (result != WechatPayLaunchResult.STARTED) {
                    phase.value = PaymentUiPhase.ERROR
                    return@launch
                }
            } else {
                val outcome = order.appOrderString?.takeIf { it.isNotBlank() }?.let { AlipayBridge.pay(activity, it) }
                    ?: AlipaySdkOutcome.FAILED
                // The SDK's answer is only a hint; the order status below decides.
                statusMessage.value = when (outcome) {
                    AlipaySdkOutcome.COMPLETED, AlipaySdkOutcome.PROCESSING -> "正在确认支付结果…"
                    AlipaySdkOutcome.CANCELLED -> "已取消支付宝支付，可重新发起。"
                    AlipaySdkOutcome.FAILED -> "支付宝支付未完成，请重试。"
                }
            }
            // A failed query is retried at the next tick; polling ends on a final status.
            while (true) {
                val latest = runCatching { state.api.paymentOrder(order.id) }.getOrNull()
                if (latest != null && show(latest)) break
                delay(POLL_INTERVAL_MS)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            phase.value = PaymentUiPhase.ERROR
            statusMessage.value = e.failureText("创建订单失败，请稍后重试。")
        }
    }
}

/** Queries the current order once (after the SDK's answer or a resume); a final status stops the polling. */
internal fun plansScreenQueryNow(
    scope: CoroutineScope,
    currentOrder: MutableState<PaymentOrder?>,
    state: AppState,
    statusMessage: MutableState<String>,
    phase: MutableState<PaymentUiPhase>,
    pollingJob: MutableState<Job?>,
    productsLoaded: MutableState<Boolean>,
    productsError: MutableState<String>,
    product: MutableState<ServiceProduct?>,
    entitlements: MutableState<List<UserServiceEntitlement>>
) {
    val order = currentOrder.value ?: return
    scope.launch {
        try {
            val latest = state.api.paymentOrder(order.id)
            if (applyPaymentOrder(latest, currentOrder, state, statusMessage, phase, productsLoaded, productsError, product, entitlements)) {
                pollingJob.value?.cancel()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            statusMessage.value = e.failureText("查询订单状态失败，请稍后重试。")
        }
    }
}

/** Shows the server's order status; "paid" reloads the plan so the entitlement shows. True on a final status. */
private suspend fun applyPaymentOrder(
    order: PaymentOrder,
    currentOrder: MutableState<PaymentOrder?>,
    state: AppState,
    statusMessage: MutableState<String>,
    phase: MutableState<PaymentUiPhase>,
    productsLoaded: MutableState<Boolean>,
    productsError: MutableState<String>,
    product: MutableState<ServiceProduct?>,
    entitlements: MutableState<List<UserServiceEntitlement>>
): Boolean {
    currentOrder.value = order
    val previous = phase.value
    phase.value = when (order.status) {
        "paid" -> PaymentUiPhase.PAID
        "closed" -> PaymentUiPhase.CLOSED
        "cancelled" -> PaymentUiPhase.CANCELLED
        else -> PaymentUiPhase.PENDING
    }
    when (phase.value) {
        PaymentUiPhase.PAID -> {
            statusMessage.value = "支付成功，套餐已生效。"
            plansLoadProductsOrReport(state, productsLoaded, productsError, product, entitlements)
        }
        PaymentUiPhase.CLOSED -> statusMessage.value = "订单已关闭，请重新下单。"
        PaymentUiPhase.CANCELLED -> statusMessage.value = "订单已取消。"
        // A pending order keeps the message of the launch step.
        else -> if (previous != PaymentUiPhase.PENDING) statusMessage.value = "等待支付结果…"
    }
    return phase.value != PaymentUiPhase.PENDING
}

private fun Exception.failureText(fallback: String): String = if (this is ApiException) message else fallback
