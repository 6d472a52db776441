package com.sollelix.xiaozhi

import com.sollelix.xiaozhi.stubs.PlansStub
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/**
 * Test code's stand-in for the payment provider's paid notice, the only way an order gets paid: the order becomes
 * "paid" and the user gets a year's entitlement, plus the invitee's days when a referral code came with the order.
 */
fun PlansStub.markPaid(orderId: String) {
    val order = orders[orderId] ?: error("no order $orderId")
    synchronized(order) {
        if (order.json.optString("status") == "paid") return
        val now = Instant.now()
        val days = if (order.referralCode != null) PlansStub.INVITEE_DAYS.toLong() else 0L
        val expires = now.plus(Duration.ofDays(365 + days))
        list(order.userId) += JSONObject().put("id", "se-${UUID.randomUUID()}").put("product_code", PlansStub.PRODUCT)
            .put("product_name", PlansStub.PRODUCT_NAME).put("status", "active").put("starts_at", now.toString())
            .put("expires_at", expires.toString()).put("binding_status", "unbound")
            .put("bound_enterprise_name", JSONObject.NULL).put("masked_taxpayer_id", JSONObject.NULL)
            .put("bound_at", JSONObject.NULL).put("in_use", false)
        order.json.put("status", "paid").put("paid_at", now.toString()).put("entitlement_expires_at", expires.toString())
    }
}
