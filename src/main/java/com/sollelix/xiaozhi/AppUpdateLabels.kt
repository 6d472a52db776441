package com.sollelix.xiaozhi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button labels of the app update UI. The name differs from ComposableSingletons$AppUpdateKt,
// which the Compose compiler generates for AppUpdate.kt itself.
object AppUpdateLabels {
    /**
     * Each label captures nothing, so the one shared instance held here is reused everywhere. Each
     * entry is its own lambda and keeps its own value.
     */
    internal val remindLaterLabel: @Composable RowScope.() -> Unit = {
        Text("稍后提醒")
    }

    internal val gotItLabel: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    /**
     * The RowScope receiver fits a RowScope content slot, such as a button body; the Compose
     * compiler adds the composer and change-flag parameters.
     */
    internal val checkAgainLabel: @Composable RowScope.() -> Unit = {
        Text("重新检查")
    }
}

/** Dismiss-for-now on an UPDATE prompt. */
@Composable
internal fun RowScope.AppUpdateSecondaryLabel() = AppUpdateLabels.remindLaterLabel(this)

/** Dismiss on a FAILURE prompt. */
@Composable
internal fun RowScope.AppUpdateFailureLabel() = AppUpdateLabels.closeLabel(this)

@Composable
internal fun RowScope.AppUpdateRetryLabel() = AppUpdateLabels.checkAgainLabel(this)

/** Acknowledges a CURRENT prompt. */
@Composable
internal fun RowScope.AppUpdateCurrentLabel() = AppUpdateLabels.gotItLabel(this)
