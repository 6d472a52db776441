/*
 * A referral code, each side's benefit days, and successful invite count.
 */
package com.sollelix.xiaozhi

data class ReferralInfo(
    val code: String,
    val inviteeBenefitDays: Int,
    val referrerBenefitDays: Int,
    val successfulInvites: Int
)
