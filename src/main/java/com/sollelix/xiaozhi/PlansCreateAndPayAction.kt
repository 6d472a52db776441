/*
 * Bundles the coroutine scope, AppState, activity and the payment, referral and product
 * MutableState holders into a no-argument callback that forwards them to plansScreenCreateAndPay.
 * The holders themselves are passed, not their values, so the call reads and writes the screen's
 * live state.
 */
package com.sollelix.xiaozhi

import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class PlansCreateAndPayAction(
    private val scope: CoroutineScope,
    private val state: AppState,
    private val pollingJob: MutableState<Job?>,
    private val phase: MutableState<PaymentUiPhase>,
    private val currentOrder: MutableState<PaymentOrder?>,
    private val statusMessage: MutableState<String>,
    private val paymentAttemptKey: MutableState<String?>,
    private val referralCode: MutableState<String>,
    private val referralStatus: MutableState<String>,
    private val payment: MutableState<String?>,
    private val activity: Activity?,
    private val productsLoaded: MutableState<Boolean>,
    private val productsError: MutableState<String>,
    private val product: MutableState<ServiceProduct?>,
    private val entitlements: MutableState<List<UserServiceEntitlement>>
) : Function0<Unit> {
    override fun invoke() {
        // Arguments must follow plansScreenCreateAndPay's positional order; several share the
        // MutableState<String> type, so a swap would still compile.
        plansScreenCreateAndPay(scope, state, pollingJob, phase, currentOrder, statusMessage, paymentAttemptKey, referralCode, referralStatus, payment, activity, productsLoaded, productsError, product, entitlements)
    }
}
