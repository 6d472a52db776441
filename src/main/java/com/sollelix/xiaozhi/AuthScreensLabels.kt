package com.sollelix.xiaozhi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared button labels of the login screens. The name differs from ComposableSingletons$AuthScreensKt,
// which the Compose compiler generates for AuthScreens.kt itself.
object AuthScreensLabels {
    /**
     * The colour comes from muted instead of the surrounding content colour, so changing muted
     * restyles this label.
     */
    internal val otherLoginMethodsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "返回其他登录方式", color = muted)
    }

    /**
     * Only this label sets a weight; the other keeps the default.
     */
    internal val wechatLoginLabel: @Composable RowScope.() -> Unit = {
        Text(text = "微信登录", fontWeight = FontWeight.SemiBold)
    }
}
