package com.sollelix.xiaozhi

/**
 * Constant order fixes ordinals; reordering changes any ordinal-based comparison or storage.
 */
private enum class PaymentUiPhase {
    IDLE,
    CREATING,
    PENDING,
    PAID,
    CLOSED,
    ERROR,
    CANCELLED
}
