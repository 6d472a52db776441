/*
 * Holds prebuilt composable lambdas that utility screens pass into slot parameters: button labels,
 * text-field placeholders, bottom-sheet drag handles, close icons, card contents and the whole
 * About screen body. Each is a val, so one lambda instance is created with the object and reused,
 * and callers pass a reference instead of writing inline content. The receiver type of each val
 * picks the slots it fits: RowScope for row-based content such as Material 3 button content,
 * ColumnScope for Card content, and plain () -> Unit for placeholder, label, icon and drag-handle
 * slots. aboutScreenBody places aboutIntroCardContent and aboutOperatorCardContent inside its
 * cards. The lambdas keep no state and need no call order beyond normal composition, and their
 * colors come from the shared ink, muted, surfaceBase and border values.
 */
package com.sollelix.xiaozhi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used as slot content by the utility screens.
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("ktlint:standard:function-naming")
object UtilityScreensSlots {
    /**
     * No color is given, so the text takes the content color from the enclosing slot. The slot
     * therefore decides whether "log out" looks neutral or warning-styled.
     */
    internal val logoutLabel: @Composable RowScope.() -> Unit = {
        Text(
            "退出登录",
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Uses the default weight, unlike logoutLabel's SemiBold. A row showing both labels will give
     * them different emphasis.
     */
    internal val deactivateAccountLabel: @Composable RowScope.() -> Unit = {
        Text(
            "注销账号",
            fontSize = 16.sp,
        )
    }

    /**
     * The 20 dp padding sits on the Text itself, so it is the only inset inside the card. The 23
     * sp line height on a 15 sp font adds 8 sp of leading per wrapped line.
     */
    internal val aboutIntroCardContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "小智致力于为用户提供清晰、可靠的智能事务协助服务，帮助你更高效地整理资料、跟进办理进度。",
            modifier = Modifier.padding(20.dp),
            fontSize = 15.sp,
            lineHeight = 23.sp,
        )
    }

    /**
     * Only horizontal padding is applied, so any vertical spacing between entries has to come from
     * AboutRow. The dividers span the padded width, so they stop 18 dp short of each card edge.
     */
    internal val aboutOperatorCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            Modifier.padding(horizontal = 18.dp),
        ) {
            // Three AboutRow calls are separated by two dividers, which leaves no line above the
            // first entry or below the last.
            AboutRow("运营主体", "示例运营方")
            HorizontalDivider()
            AboutRow("联系电话", "13800000000")
            HorizontalDivider()
            AboutRow("ICP备案号", "粤ICP备2026092386号")
        }
    }

    // About screen body, placed inside the scaffold padding.
    internal val aboutScreenBody: @Composable (PaddingValues) -> Unit = { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // A 108 dp circle holds a centred 48 dp icon, leaving (108 - 48) / 2 = 30 dp of
            // background on each side.
            Box(
                Modifier
                    .size(108.dp)
                    .background(
                        color = Color(0xFFEBEFE1),
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The null description marks the logo as decorative. The title text below carries
                // the meaning.
                Icon(
                    imageVector = Icons.Outlined.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = ink,
                )
            }
            Text(
                "小智",
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "智能事务协助服务",
                color = muted,
                fontSize = 15.sp,
            )
            // The version is a literal string, so it changes only when this text is edited.
            Text(
                "版本 1.0 (1)",
                color = muted,
                fontSize = 14.sp,
            )
            // Zero elevation plus a 1 dp border gives a flat outlined card. The operator card
            // below repeats the same shape, colors and border so both cards match.
            Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = surfaceBase,
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                border = BorderStroke(1.dp, border),
                content = aboutIntroCardContent,
            )
            // The outer Column centres its children, so fillMaxWidth is what stretches this
            // section and its card to full width. The heading then starts at the left edge, inset
            // 4 dp.
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = "运营信息",
                    modifier = Modifier.padding(start = 4.dp),
                    color = muted,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
                // Uses the same card settings as the intro card. A change to one usually needs the
                // same change here.
                Card(
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = surfaceBase,
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                    border = BorderStroke(1.dp, border),
                    content = aboutOperatorCardContent,
                )
            }
            Text(
                text = "© 2026 小智",
                modifier = Modifier.padding(
                    top = 8.dp,
                    bottom = 16.dp,
                ),
                color = muted,
                fontSize = 14.sp,
            )
        }
    }

    /**
     * This icon has a description because it may stand alone as the only cue to enter a row.
     */
    internal val enterChevronIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = "进入",
            modifier = Modifier.size(18.dp),
            tint = muted,
        )
    }

    /**
     * The explicit color overrides whatever content color the enclosing slot supplies, so "mark
     * read" keeps its own color in any button.
     */
    internal val markReadLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "标记已读",
            color = Color(0xFF237C42),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    /**
     * The 17 dp icon, 6 dp spacer and text sit side by side in the RowScope. The icon has no
     * description, so screen readers announce only "copy".
     */
    internal val copyLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "复制",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Same size and weight as copyLabel but with no icon.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(
            "重试",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Overrides the default handle size to 40 by 4 dp and adds 8 dp above it. defaultDragHandle
     * keeps the library defaults and changes only the color.
     */
    internal val smallDragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle(
            Modifier.padding(top = 8.dp),
            width = 40.dp,
            height = 4.dp,
            color = Color(0xFFD1D1D1),
        )
    }

    /**
     * The largest of the three close icons, at 26 dp. smallCloseIcon is 19 dp and closeIcon keeps
     * the default Icon size.
     */
    internal val largeCloseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "关闭",
            modifier = Modifier.size(26.dp),
            tint = Color(0xFF666666),
        )
    }

    /**
     * The placeholder is grey from muted, so it reads as a hint and not as entered text.
     */
    internal val passwordPlaceholder: @Composable () -> Unit = {
        Text("请输入登录密码", color = muted)
    }

    internal val repeatPasswordPlaceholder: @Composable () -> Unit = {
        Text("请再次输入登录密码", color = muted)
    }

    /**
     * Shows the same text as deactivateCodePlaceholder but in muted instead of a fixed grey. Pick
     * the one that matches the surrounding field.
     */
    internal val codePlaceholder: @Composable () -> Unit = {
        Text("6位验证码", color = muted)
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * The "close" description stays on every close icon because the icon is the button's only
     * visible content.
     */
    internal val smallCloseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "关闭",
            modifier = Modifier.size(19.dp),
            tint = muted,
        )
    }

    /**
     * The explicit ink color and SemiBold weight override the slot's content color. closeLabel
     * leaves both to the slot.
     */
    internal val boldCloseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "关闭",
            color = ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * The previous and next step labels carry no styling, so the enclosing buttons decide how they
     * look.
     */
    internal val previousStepLabel: @Composable RowScope.() -> Unit = {
        Text("上一步")
    }

    internal val nextStepLabel: @Composable RowScope.() -> Unit = {
        Text("下一步")
    }

    /**
     * These two are plain () -> Unit and fit text-field label slots, not button content.
     */
    internal val notificationTitleLabel: @Composable () -> Unit = {
        Text("通知标题")
    }

    internal val notificationBodyLabel: @Composable () -> Unit = {
        Text("通知内容")
    }

    /**
     * The two send labels differ only in text, so the buttons look alike apart from their wording.
     */
    internal val sendInAppNoticeLabel: @Composable RowScope.() -> Unit = {
        Text("发送 App 内提示")
    }

    internal val sendSystemTestNotificationLabel: @Composable RowScope.() -> Unit = {
        Text("发送系统测试通知")
    }

    /**
     * Only the color is changed. Width, height and padding come from BottomSheetDefaults.
     */
    internal val defaultDragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle(
            color = Color(0xFFD0D0D0),
        )
    }

    /**
     * No size or tint is given, so the Icon uses the default 24 dp size and the content color.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "关闭",
        )
    }

    /**
     * Shows the literal word DELETE as hint text in a fixed grey that ignores the theme's muted
     * color, as do the other three deactivate placeholders.
     */
    internal val deactivateConfirmationPlaceholder: @Composable () -> Unit = {
        Text(
            text = "DELETE",
            color = Color(0xFFAAAAAA),
        )
    }

    internal val deactivatePasswordPlaceholder: @Composable () -> Unit = {
        Text(
            "当前密码",
            color = Color(0xFFAAAAAA),
        )
    }

    internal val deactivatePhonePlaceholder: @Composable () -> Unit = {
        Text(
            "11位绑定手机号",
            color = Color(0xFFAAAAAA),
        )
    }

    internal val deactivateCodePlaceholder: @Composable () -> Unit = {
        Text(
            text = "6位验证码",
            color = Color(0xFFAAAAAA),
        )
    }

    /**
     * keepAccountLabel and confirmDeactivateLabel share one size and have no color, so the two
     * choices look alike unless their buttons style them.
     */
    internal val keepAccountLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "暂不注销",
            fontSize = 16.sp,
        )
    }

    internal val confirmDeactivateLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "确认注销",
            fontSize = 16.sp,
        )
    }

    /**
     * The 18 dp icon and 7 dp spacer differ slightly from copyLabel's 17 dp and 6 dp, so the two
     * buttons do not line up exactly.
     */
    internal val reloadLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(7.dp))
        Text(
            "重新加载",
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * agreeAndPayLabel and closeLabel leave every style to their slot.
     */
    internal val agreeAndPayLabel: @Composable RowScope.() -> Unit = {
        Text("同意并继续支付")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    /**
     * Only the weight is set, so size and color come from the slot that hosts the title.
     */
    internal val agreementTitle: @Composable () -> Unit = {
        Text(
            text = "小智AI财税事务辅助服务协议",
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Inside the 8 dp spacing, the divider's 3 dp vertical padding puts 8 + 3 = 11 dp between each
     * text and the line.
     */
    internal val agreementServiceCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "服务名称",
                color = muted,
                fontSize = 12.sp,
            )
            Text(
                text = "小智AI财税事务辅助服务",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            HorizontalDivider(Modifier.padding(vertical = 3.dp))
            Text(
                text = "服务说明",
                color = muted,
                fontSize = 12.sp,
            )
            // The 20 sp line height on 13 sp text keeps the wrapped description readable. The
            // muted color ranks it below the bold service name.
            Text(
                text = "小智通过AI及自动化技术，根据您提供并确认的企业信息，协助完成财税信息整理、申报信息生成、申报流程操作及结果反馈。涉及正式申报的关键环节，将由您确认并授权后执行。",
                color = muted,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
        }
    }

    /**
     * Only a size is set, so the color comes from the field's placeholder defaults.
     */
    internal val referralCodePlaceholder: @Composable () -> Unit = {
        Text(
            text = "请输入邀请人的邀请码",
            fontSize = 13.sp,
        )
    }

    /**
     * The ink color and SemiBold weight mark the agreement title as a link inside surrounding 12
     * sp text.
     */
    internal val agreementLinkLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "《小智AI财税事务辅助服务协议》",
            color = ink,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * The muted color and 13 sp size make "cancel payment" secondary to refreshOrderStatusLabel's
     * ink, SemiBold 14 sp.
     */
    internal val cancelPaymentLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消支付",
            color = muted,
            fontSize = 13.sp,
        )
    }

    internal val refreshOrderStatusLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "刷新订单状态",
            color = ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    internal val backToChatLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "返回对话",
            color = muted,
            fontSize = 13.sp,
        )
    }

    /**
     * Each of the three device labels has a decorative icon at default size, an 8 dp spacer and
     * plain text. Screen readers hear only the text.
     */
    internal val connectDeviceLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Wifi, null)
        Spacer(Modifier.width(8.dp))
        Text("连接设备")
    }

    internal val refreshStatusLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Refresh, null)
        Spacer(Modifier.width(8.dp))
        Text("刷新状态")
    }

    internal val powerToggleLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.PowerSettingsNew, null)
        Spacer(Modifier.width(8.dp))
        Text("电源切换")
    }
}
