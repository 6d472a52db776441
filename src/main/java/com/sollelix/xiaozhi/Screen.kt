/*
 * Enumerates the app's screens; ordinals follow declaration order, so reordering constants changes
 * them.
 */
package com.sollelix.xiaozhi

enum class Screen {
    CHAT,
    SEARCH_CONVERSATIONS,
    SCENES,
    TRANSACTIONS,
    TRANSACTION,
    NOTIFICATIONS,
    PROFILE,
    SETTINGS,
    COMPLAINTS,
    COMPLAINT_FORM,
    COMPLAINT_DETAIL,
    AGREEMENT,
    PRIVACY,
    PLANS,
    DEBUG_TOOLS,
    DEVICE
}
