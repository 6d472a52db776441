/*
 * Returns a callback forwarding each Transaction to openTransaction on state.
 */
package com.sollelix.xiaozhi

internal fun openTransactionAction(state: AppState): (Transaction) -> Unit = { transaction ->
    state.openTransaction(transaction)
}
