/*
 * Wraps AppState.markAllNotificationsRead as a no-argument Function0 callback.
 */
package com.sollelix.xiaozhi

internal class MarkAllNotificationsReadAction(
    private val state: AppState
) : Function0<Unit> {
    override fun invoke() { state.markAllNotificationsRead() }
}
