package com.sollelix.xiaozhi

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer has finished closing, or throws if cancelled.
 */
internal suspend fun chatScreenCloseDrawer(drawerState: DrawerState) {
    drawerState.close()
}
