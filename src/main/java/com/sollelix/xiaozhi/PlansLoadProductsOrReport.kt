package com.sollelix.xiaozhi

import androidx.compose.runtime.MutableState

internal suspend fun plansLoadProductsOrReport(
    state: AppState,
    productsLoaded: MutableState<Boolean>,
    productsError: MutableState<String>,
    product: MutableState<ServiceProduct?>,
    entitlements: MutableState<List<UserServiceEntitlement>>
) {
    try {
        plansScreenLoadProducts(state, productsLoaded, productsError, product, entitlements)
    } catch (_: Throwable) {
        // Any Throwable, cancellation included, ends loading with a fixed retry message instead of
        // propagating.
        productsLoaded.value = true
        productsError.value = "暂时无法获取套餐信息，请检查网络后重试。"
    }
}
