/*
 * Records an entitlement to a product code with string timestamps, binding details and an in-use
 * flag.
 */
package com.sollelix.xiaozhi

data class UserServiceEntitlement(
    val id: String,
    val productCode: String,
    val productName: String?,
    val status: String,
    val startsAt: String?,
    val expiresAt: String?,
    val bindingStatus: String,
    val boundEnterpriseName: String?,
    val maskedTaxpayerId: String?,
    val boundAt: String?,
    val inUse: Boolean
)
