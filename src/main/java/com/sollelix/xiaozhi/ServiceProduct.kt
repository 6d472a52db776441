/*
 * Pairs a product code with payment availability and a nullable entitlement.
 */
package com.sollelix.xiaozhi

data class ServiceProduct(
    val code: String,
    val paymentAvailable: Boolean,
    val entitlement: ServiceEntitlement?
)
