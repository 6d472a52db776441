package com.sollelix.xiaozhi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared button labels of the app update UI.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$AppUpdateKt` {
    /**
     * tracked = false works because the lambda captures nothing, so one shared instance is reused
     * everywhere. The key identifies this lambda's group to the composer, so each entry keeps its
     * own value.
     */
    internal val `lambda$_501926109` = composableLambdaInstance(
        key = -501926109,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("稍后提醒")
    } as (RowScope, Composer, Int) -> Unit

    internal val `lambda$_495065553` = composableLambdaInstance(
        key = -495065553,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("知道了")
    } as (RowScope, Composer, Int) -> Unit

    internal val `lambda$_2135717196` = composableLambdaInstance(
        key = -2135717196,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("关闭")
    } as (RowScope, Composer, Int) -> Unit

    /**
     * The cast exposes the composer and change-flag parameters that a RowScope content slot, such
     * as a button body, expects.
     */
    internal val `lambda$1411984050` = composableLambdaInstance(
        key = 1411984050,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("重新检查")
    } as (RowScope, Composer, Int) -> Unit
}
