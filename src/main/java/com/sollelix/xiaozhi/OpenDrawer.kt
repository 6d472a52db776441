/*
 * Suspends while the drawer animates open; call from a coroutine.
 */
package com.sollelix.xiaozhi

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
