/*
 * Holds fixed composable lambdas for button contents, dialog titles and bodies, icons and field
 * labels used by the business screens. Each is built once as a property of the object, so every
 * caller gets the same lambda instance instead of a new one on each recomposition. Lambdas with a
 * RowScope receiver fit row-style content slots such as material3 button content, while plain ()
 * -> Unit ones fit title, text, icon or label slots.
 */
package com.sollelix.xiaozhi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, state-free composable lambdas used by the business screens.
internal object BusinessScreensSlots {
    /**
     * Draws nothing, for callers whose signature requires a row content slot but that have no
     * actions to show.
     */
    internal val noActions: @Composable RowScope.() -> Unit = {}

    internal val continueDraftLabel: @Composable RowScope.() -> Unit = {
        Text("继续草稿")
    }

    internal val notNowLabel: @Composable RowScope.() -> Unit = {
        Text("暂不处理")
    }

    internal val resumeDraftTitle: @Composable () -> Unit = {
        Text("继续未完成事务", fontWeight = FontWeight.Bold)
    }

    internal val resumeDraftText: @Composable () -> Unit = {
        Text("发现一个未完成的零申报草稿，是否继续办理？")
    }

    internal val gotItLabel: @Composable RowScope.() -> Unit = {
        Text("我知道了")
    }

    internal val annualReportTitle: @Composable () -> Unit = {
        Text("工商企业年报", fontWeight = FontWeight.Bold)
    }

    internal val notOpenYetText: @Composable () -> Unit = {
        Text("还未到办理时间，请留意后续通知。")
    }

    /**
     * The three counts are literal text, not computed from any scene list, so this string must be
     * edited by hand whenever a scene changes status.
     */
    internal val sceneStatusSummary: @Composable () -> Unit = {
        Text(
            "2 项已上线  ·  2 项内测中  ·  2 项即将开放",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            color = muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("删除")
    }

    internal val keepTransactionLabel: @Composable RowScope.() -> Unit = {
        Text("暂不删除")
    }

    internal val deleteTransactionTitle: @Composable () -> Unit = {
        Text("确认删除事务", fontWeight = FontWeight.Bold)
    }

    internal val deleteTransactionText: @Composable () -> Unit = {
        Text("删除后将不再显示该事务，确定删除吗？")
    }

    internal val buyPlanLabel: @Composable RowScope.() -> Unit = {
        Text("去购买套餐")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val noPlanTitle: @Composable () -> Unit = {
        Text("尚未购买套餐", fontWeight = FontWeight.Bold)
    }

    /**
     * Uses the shared danger tint and carries its own content description, since the icon appears
     * without a text label.
     */
    internal val deleteTransactionIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Delete, contentDescription = "删除事务", tint = danger)
    }

    /**
     * Hint for a field whose saved value is masked; the text tells the user that leaving it blank
     * keeps the stored value.
     */
    internal val maskedValueHint: @Composable () -> Unit = {
        Text("已保存脱敏资料，留空不会修改")
    }

    internal val confirmAndStartLabel: @Composable RowScope.() -> Unit = {
        Text("确认资料并启动")
    }

    /**
     * Colored with the shared ink color here, while cancelTransactionLabel below shows the same
     * text without an explicit color.
     */
    internal val cancelTransactionFormLabel: @Composable RowScope.() -> Unit = {
        Text("取消事务", color = ink)
    }

    internal val backToEditLabel: @Composable RowScope.() -> Unit = {
        Text("返回修改", color = ink, fontWeight = FontWeight.Bold)
    }

    internal val saveFormLabel: @Composable RowScope.() -> Unit = {
        Text("保存资料")
    }

    /**
     * Shows the same text as startTransactionLabel; they are kept as two properties so either use
     * can change alone.
     */
    internal val startSceneLabel: @Composable RowScope.() -> Unit = {
        Text("开始办理")
    }

    /**
     * Has no RowScope receiver, so it suits a text field's label slot rather than a button.
     */
    internal val smsCodeLabel: @Composable () -> Unit = {
        Text("6 位短信验证码")
    }

    internal val submitCodeLabel: @Composable RowScope.() -> Unit = {
        Text("提交验证码")
    }

    internal val confirmSubmitLabel: @Composable RowScope.() -> Unit = {
        Text("我已核对，确认提交")
    }

    /**
     * The icon's content description is null because the Text beside it in the same row already
     * names the action.
     */
    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Refresh, contentDescription = null)
        Text("刷新")
    }

    internal val cancelTransactionLabel: @Composable RowScope.() -> Unit = {
        Text("取消事务")
    }

    internal val continueLabel: @Composable RowScope.() -> Unit = {
        Text("继续办理")
    }

    /**
     * Unlike the icon in refreshLabel, this one stands without text, so it carries its own content
     * description.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = "关闭")
    }

    internal val browseLabel: @Composable RowScope.() -> Unit = {
        Text("浏览")
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text("保存")
    }

    internal val shareLabel: @Composable RowScope.() -> Unit = {
        Text("分享")
    }

    internal val startTransactionLabel: @Composable RowScope.() -> Unit = {
        Text("开始办理")
    }
}
