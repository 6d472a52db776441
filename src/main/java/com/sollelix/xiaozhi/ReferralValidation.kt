/*
 * Validation outcome: whether it is valid, plus the benefit text.
 */
package com.sollelix.xiaozhi

data class ReferralValidation(
    val valid: Boolean,
    val benefitText: String
)
