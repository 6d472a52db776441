/*
 * Enumerates the stages a payment flow's user interface can show.
 */
package com.sollelix.xiaozhi

internal enum class PaymentUiPhase {
    IDLE,
    CREATING,
    PENDING,
    PAID,
    CLOSED,
    ERROR,
    CANCELLED
}
