/*
 * When invoked, forwards the scope, the referral code, status and feedback holders, and AppState
 * to plansScreenValidateReferralCode, which works on the screen's live referral state.
 */
package com.sollelix.xiaozhi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PlansValidateReferralAction(
    private val scope: CoroutineScope,
    private val referralCode: MutableState<String>,
    private val referralStatus: MutableState<String>,
    private val referralFeedback: MutableState<String>,
    private val state: AppState
) : Function0<Unit> {
    override fun invoke() {
        plansScreenValidateReferralCode(scope, referralCode, referralStatus, referralFeedback, state)
    }
}
