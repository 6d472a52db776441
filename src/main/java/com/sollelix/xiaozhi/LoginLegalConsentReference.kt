package com.sollelix.xiaozhi

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to AppState.updateLegalConsent on the given receiver.
private class LoginLegalConsentReference(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    AppState::class.java,
    "updateLegalConsent",
    "updateLegalConsent(Z)V",
    0
), Function1<Boolean, Any?> {
    /**
     * Casts the bound receiver to AppState; any other receiver type throws ClassCastException.
     */
    override fun invoke(accepted: Boolean) {
        (receiver as AppState).updateLegalConsent(accepted)
    }
}
