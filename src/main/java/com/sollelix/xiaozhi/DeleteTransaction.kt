/*
 * Deletes a transaction on the server, cancelling a draft first. It then updates the local list
 * and leaves the detail view if it showed that item.
 */
package com.sollelix.xiaozhi

internal suspend fun AppState.deleteTransaction(transaction: Transaction, fromDetail: Boolean) {
    if (transaction.status == "draft") {
        api.action(transaction, "cancel")
    }
    api.deleteTransaction(transaction.id)
    transactions.removeAll { it.id == transaction.id }
    // A failed refresh is ignored, and the local removal above still stands.
    runCatching { api.transactions() }.onSuccess { replaceWith(transactions, it) }
    if (fromDetail && selectedTransaction?.id == transaction.id) {
        selectedTransaction = null
        selectedScene = null
        taxDetail = null
        screen = transactionBackScreen
    }
    notice = "事务已删除"
}
