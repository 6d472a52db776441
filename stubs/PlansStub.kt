// A stand-in for the Xiaozhi backend's plans, referrals and payment orders, held in memory. No payment
// provider reaches it and nothing here pays one, so an order stays "pending" (then "closed" once it expires)
// unless test code marks it paid (PaidOrders.kt, among the tests); the Alipay order string and the WeChat pay
// parameters are computed and signed with a stub key.
package com.sollelix.xiaozhi.stubs

import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class PlansStub(private val server: StubServer) {
    internal class Order(val json: JSONObject, val userId: String, val referralCode: String?)

    internal val orders = ConcurrentHashMap<String, Order>()
    private val byKey = ConcurrentHashMap<String, Order>()

    /** User id -> that user's entitlements as answered, oldest first. */
    val entitlements = ConcurrentHashMap<String, MutableList<JSONObject>>()

    init {
        server.route("GET", "/service-products") { call ->
            jsonResponse(JSONArray().put(JSONObject().put("code", PRODUCT).put("name", PRODUCT_NAME)
                .put("price_cents", PRICE_CENTS).put("payment_available", true)
                .put("entitlement", summary(call.user().id) ?: JSONObject.NULL)))
        }
        server.route("GET", "/users/me/service-entitlements") { call -> jsonResponse(JSONArray(list(call.user().id).map(::refreshed))) }
        server.route("GET", "/users/me/referral") { call ->
            val code = codeOf(call.user().id)
            jsonResponse(JSONObject().put("code", code).put("invitee_benefit_days", INVITEE_DAYS)
                .put("referrer_benefit_days", REFERRER_DAYS)
                .put("successful_invites", orders.values.count { it.referralCode == code && it.json.optString("status") == "paid" }))
        }
        server.route("POST", "/referrals/validate") { call ->
            val error = referralError(call.user().id, call.required("code"))
            jsonResponse(JSONObject().put("valid", error == null)
                .put("benefit_text", error ?: "邀请码有效，支付成功后额外获得 $INVITEE_DAYS 天服务期"))
        }
        server.route("POST", "/payment-orders") { call -> jsonResponse(create(call), 201) }
        server.route("GET", "/payment-orders/*") { call ->
            val order = orders[call.params[0]]?.takeIf { it.userId == call.user().id }
                ?: throw StubError(404, "payment_order_not_found", "订单不存在")
            jsonResponse(expireIfDue(order).json)
        }
    }

    fun hasActivePlan(userId: String): Boolean = list(userId).any { refreshed(it).optString("status") == "active" }

    /** The user's referral code, derived from the id: one code per user. */
    fun codeOf(userId: String): String =
        "XZ" + MessageDigest.getInstance("SHA-256").digest(userId.toByteArray()).take(4).joinToString("") { "%02X".format(it) }

    private fun referralError(userId: String, code: String): String? {
        val owner = server.accounts.users.keys.firstOrNull { codeOf(it).equals(code.trim(), ignoreCase = true) }
        return when (owner) {
            null -> "邀请码无效"
            userId -> "不能使用自己的邀请码"
            else -> null
        }
    }

    private fun create(call: StubCall): JSONObject {
        val user = call.user()
        if (call.required("product_code") != PRODUCT) throw StubError(422, "product_not_found", "套餐不存在")
        val channel = call.required("channel")
        if (channel !in setOf("alipay", "wechat")) throw StubError(422, "validation_error", "支付方式不正确")
        val key = "${user.id}|${call.required("idempotency_key")}"
        byKey[key]?.let { return expireIfDue(it).json }
        val referral = call.body.optString("referral_code").trim().takeIf { it.isNotEmpty() }?.uppercase()
        referral?.let { code -> referralError(user.id, code)?.let { throw StubError(422, "referral_invalid", it) } }
        val now = Instant.now()
        val json = JSONObject().put("id", "po-${UUID.randomUUID()}").put("product_code", PRODUCT).put("channel", channel)
            .put("payment_scene", call.body.optString("payment_scene", "mobile"))
            .put("amount_cents", PRICE_CENTS).put("status", "pending").put("created_at", now.toString())
            .put("expires_at", now.plus(ORDER_LIFETIME).toString()).put("referral_code", referral ?: JSONObject.NULL)
        if (channel == "alipay") json.put("app_order_string", alipayOrderString(json, now)) else json.put("wechat_app_pay_params", wechatParams(json, now))
        return Order(json, user.id, referral).also { orders[json.getString("id")] = it; byKey[key] = it }.json
    }

    /** The order string of an Alipay app payment: sorted, URL-encoded parameters with an RSA2-style signature last. */
    private fun alipayOrderString(order: JSONObject, now: Instant): String {
        val content = JSONObject().put("out_trade_no", order.getString("id")).put("total_amount", "%.2f".format(PRICE_CENTS / 100.0))
            .put("subject", PRODUCT_NAME).put("product_code", "QUICK_MSECURITY_PAY").put("timeout_express", "30m")
        // Alipay expects the timestamp as yyyy-MM-dd HH:mm:ss, but this stub sends an ISO-8601
        // instant.
        val params = sortedMapOf("app_id" to ALIPAY_APP_ID, "biz_content" to content.toString(), "charset" to "utf-8",
            "method" to "alipay.trade.app.pay", "notify_url" to "${server.url}/payments/alipay/notify", "sign_type" to "RSA2",
            "timestamp" to now.toString(), "version" to "1.0")
        val unsigned = params.entries.joinToString("&") { "${it.key}=${it.value}" }
        val encoded = params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        // Alipay defines sign_type RSA2 as a SHA256withRSA signature made with the app's private
        // key. Here the sign is HMAC-SHA256 under SIGNING_KEY over the sorted, unencoded pairs
        // instead, so Alipay's own verification would not accept this string.
        return "$encoded&sign=${URLEncoder.encode(Base64.getEncoder().encodeToString(hmac(unsigned)), "UTF-8")}"
    }

    /** WeChat's APP pay parameters for the order; sign covers the other fields, sorted by their WeChat names. */
    private fun wechatParams(order: JSONObject, now: Instant): JSONObject {
        val id = order.getString("id")
        // In WeChat, prepay_id is issued by WeChat's order call and the app picks a random nonce.
        // Here both come from HMACs of the order id, and prepayid also includes the current
        // second.
        val params = sortedMapOf("appid" to WECHAT_APP_ID, "noncestr" to hex(hmac("nonce|$id")).take(32),
            "package" to "Sign=WXPay", "partnerid" to WECHAT_PARTNER_ID,
            "prepayid" to "wx${now.epochSecond}${hex(hmac("prepay|$id")).take(18)}", "timestamp" to now.epochSecond.toString())
        val sign = hex(hmac(params.entries.joinToString("&") { "${it.key}=${it.value}" })).uppercase()
        return JSONObject().put("app_id", params["appid"]).put("partner_id", params["partnerid"]).put("prepay_id", params["prepayid"])
            .put("package", params["package"]).put("nonce_str", params["noncestr"]).put("timestamp", params["timestamp"]).put("sign", sign)
    }

    private fun expireIfDue(order: Order): Order = order.also {
        synchronized(it) {
            if (it.json.optString("status") == "pending" && Instant.parse(it.json.getString("expires_at")) < Instant.now()) {
                it.json.put("status", "closed")
            }
        }
    }

    /** An entitlement past its end answers "expired". */
    private fun refreshed(entitlement: JSONObject): JSONObject = entitlement.also {
        if (it.optString("status") == "active" && Instant.parse(it.getString("expires_at")) < Instant.now()) it.put("status", "expired")
    }

    /** The product's entitlement summary for the user: the latest one's dates and the counts, or null without any. */
    private fun summary(userId: String): JSONObject? {
        val all = list(userId).map(::refreshed)
        val active = all.filter { it.optString("status") == "active" }
        val latest = active.maxByOrNull { it.getString("expires_at") } ?: all.lastOrNull() ?: return null
        return JSONObject().put("status", latest.getString("status")).put("starts_at", latest.getString("starts_at"))
            .put("expires_at", latest.getString("expires_at")).put("active_count", active.size)
            .put("unbound_count", active.count { it.optString("binding_status") == "unbound" })
    }

    internal fun list(userId: String) = entitlements.getOrPut(userId) { java.util.Collections.synchronizedList(mutableListOf()) }

    private fun hmac(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(SIGNING_KEY, "HmacSHA256")) }.doFinal(text.toByteArray())

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    companion object {
        const val PRODUCT = "enterprise_annual"
        const val PRODUCT_NAME = "企业年度服务"
        const val PRICE_CENTS = 99_900
        const val INVITEE_DAYS = 30
        const val REFERRER_DAYS = 30
        const val ALIPAY_APP_ID = "2021000000000000"
        const val WECHAT_APP_ID = "wx0000000000000000"
        const val WECHAT_PARTNER_ID = "1900000000"
        val ORDER_LIFETIME: Duration = Duration.ofMinutes(30)
        private val SIGNING_KEY = "xiaozhi-stub-signing-key".toByteArray()
    }
}
