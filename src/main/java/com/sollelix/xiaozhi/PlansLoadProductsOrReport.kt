/*
 * Loads plan products through plansScreenLoadProducts and turns any failure other than
 * cancellation into productsLoaded set to true plus a productsError message.
 */
package com.sollelix.xiaozhi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun plansLoadProductsOrReport(
    state: AppState,
    productsLoaded: MutableState<Boolean>,
    productsError: MutableState<String>,
    product: MutableState<ServiceProduct?>,
    entitlements: MutableState<List<UserServiceEntitlement>>
) {
    try {
        plansScreenLoadProducts(state, productsLoaded, productsError, product, entitlements)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Throwable) {
        // Any other Throwable ends loading with a fixed retry message instead of propagating.
        productsLoaded.value = true
        productsError.value = "暂时无法获取套餐信息，请检查网络后重试。"
    }
}
