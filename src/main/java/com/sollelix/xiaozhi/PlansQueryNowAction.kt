/*
 * Packs the scope, current order, AppState, status, phase, polling job and product holders into a
 * no-argument callback for plansScreenQueryNow. Because the holders are passed, not their values,
 * the call sees and changes the screen's live order, phase and polling job.
 */
package com.sollelix.xiaozhi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class PlansQueryNowAction(
    private val scope: CoroutineScope,
    private val currentOrder: MutableState<PaymentOrder?>,
    private val state: AppState,
    private val statusMessage: MutableState<String>,
    private val phase: MutableState<PaymentUiPhase>,
    private val pollingJob: MutableState<Job?>,
    private val productsLoaded: MutableState<Boolean>,
    private val productsError: MutableState<String>,
    private val product: MutableState<ServiceProduct?>,
    private val entitlements: MutableState<List<UserServiceEntitlement>>
) : Function0<Unit> {
    override fun invoke() {
        // Positional order must match plansScreenQueryNow's parameters, since many share a
        // MutableState type.
        plansScreenQueryNow(scope, currentOrder, state, statusMessage, phase, pollingJob, productsLoaded, productsError, product, entitlements)
    }
}
