package com.sollelix.xiaozhi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight

// Shared button labels of the login screens. The name differs from ComposableSingletons$AuthScreensKt,
// which the Compose compiler generates for AuthScreens.kt itself.
@Suppress("UNCHECKED_CAST")
object AuthScreensLabels {
    /**
     * The colour comes from muted instead of the surrounding content colour, so changing muted
     * restyles this label.
     */
    internal val `lambda$_489238137` = composableLambdaInstance(key = -489238137, tracked = false) @Composable { _: RowScope ->
        Text(text = "返回其他登录方式", color = muted)
    } as (RowScope, Composer, Int) -> Unit

    /**
     * Only this label sets a weight; the other keeps the default.
     */
    internal val `lambda$739675610` = composableLambdaInstance(key = 739675610, tracked = false) @Composable { _: RowScope ->
        Text(text = "微信登录", fontWeight = FontWeight.SemiBold)
    } as (RowScope, Composer, Int) -> Unit
}
