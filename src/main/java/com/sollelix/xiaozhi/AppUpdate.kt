/*
 * Renders a modal update dialog driven entirely by an AppUpdateCoordinator: nothing is shown while
 * its prompt is null, and the prompt's kind picks the icon, title, body text and button set. The
 * coordinator's download state decides whether a progress bar and status line appear and whether
 * the dialog may be dismissed. Button clicks only forward to coordinator methods (startUpdate,
 * dismiss, retryManualCheck), so state changes happen in the coordinator rather than here.
 */
package com.sollelix.xiaozhi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun AppUpdateOverlay(coordinator: AppUpdateCoordinator) {
    // Returning early emits no composables, so clearing the coordinator's prompt is what removes
    // the dialog.
    val prompt = coordinator.prompt ?: return
    // Busy covers both downloading and verifying. While busy, back press and outside taps do not
    // dismiss, the primary update button is disabled and the secondary dismiss button is hidden.
    val isBusy = coordinator.downloadState in setOf(
        AppUpdateDownloadState.DOWNLOADING,
        AppUpdateDownloadState.VERIFYING
    )

    // The properties block back-press and outside-tap dismissal for a forced prompt or a busy
    // download. The failure and current-version buttons still call dismiss directly.
    Dialog(
        onDismissRequest = { coordinator.dismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !prompt.force && !isBusy,
            dismissOnClickOutside = !prompt.force && !isBusy
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(20.dp))
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This when is used as an expression with no else branch, so it must cover every
            // prompt kind. Adding a kind needs a branch here and in the title, body and button
            // blocks below.
            Icon(
                imageVector = when (prompt.kind) {
                    AppUpdatePromptKind.UPDATE -> Icons.Outlined.CloudDownload
                    AppUpdatePromptKind.FAILURE -> Icons.Outlined.ErrorOutline
                    AppUpdatePromptKind.CURRENT -> Icons.Outlined.CheckCircle
                },
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurface
            )

            Text(
                text = when (prompt.kind) {
                    // A forced update gets a different title from an optional one, while the body
                    // text below is the same for both.
                    AppUpdatePromptKind.UPDATE -> if (prompt.force) "需要更新后继续使用" else "发现新版本"
                    AppUpdatePromptKind.FAILURE -> "检查更新失败"
                    AppUpdatePromptKind.CURRENT -> "已是最新版本"
                },
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Text(
                text = when (prompt.kind) {
                    AppUpdatePromptKind.UPDATE ->
                        "小智XIAOZHI ${prompt.version}（${prompt.build}）已发布"
                    // A failure shows the prompt's own message when present, otherwise a generic
                    // retry hint.
                    AppUpdatePromptKind.FAILURE ->
                        prompt.message ?: "请稍后重试"
                    AppUpdatePromptKind.CURRENT ->
                        "当前版本 ${prompt.version}（${prompt.build}）无需更新"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )

            // Notes render as a bulleted list only when non-empty, whatever the prompt kind.
            if (prompt.notes.isNotEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    prompt.notes.forEach { item ->
                        Text(
                            text = "• $item",
                            fontSize = 14.sp
                        )
                    }
                }
            }

            if (isBusy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                // The percentage is appended only while downloading with progress above zero. For
                // example, a progress of 0.437 becomes 43.7, which toInt truncates to 43. While
                // verifying, or at zero progress, only the message or the default downloading text
                // appears.
                Text(
                    text = if (
                        coordinator.downloadState == AppUpdateDownloadState.DOWNLOADING &&
                        coordinator.downloadProgress > 0f
                    ) {
                        "${coordinator.downloadMessage ?: "正在下载…"} ${(coordinator.downloadProgress * 100).toInt()}%"
                    } else {
                        coordinator.downloadMessage ?: "正在下载…"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp
                )
            } else if (
                coordinator.downloadState == AppUpdateDownloadState.FAILED &&
                prompt.kind == AppUpdatePromptKind.UPDATE
            ) {
                // A failed download shows its message in the error colour, and only on update
                // prompts. A null message yields empty text.
                Text(
                    text = coordinator.downloadMessage.orEmpty(),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp
                )
            }

            when (prompt.kind) {
                AppUpdatePromptKind.UPDATE -> {
                    // While busy the button is disabled and shows a spinner instead of its label.
                    Button(
                        onClick = coordinator::startUpdate,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        shape = RoundedCornerShape(13.dp),
                        enabled = !isBusy
                    ) {
                        if (isBusy) {
                            CircularProgressIndicator(
                                modifier = Modifier.height(22.dp),
                                strokeWidth = 2.dp
                            )
                        } else {
                            // Only the "direct_apk" delivery mode gets the download-and-install
                            // label. Any other mode, or a null delivery, gets the app-store label.
                            // Whichever label is shown, the click always calls startUpdate.
                            Text(
                                text = if (prompt.delivery?.mode == "direct_apk") {
                                    "下载并安装"
                                } else {
                                    "前往应用商店"
                                }
                            )
                        }
                    }
                    // The dismiss button is offered only for optional updates and only when no
                    // download or verification is running.
                    if (!prompt.force && !isBusy) {
                        OutlinedButton(
                            onClick = coordinator::dismiss,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            AppUpdateSecondaryLabel()
                        }
                    }
                }
                // A failure offers dismiss and retry side by side, and their equal weights give
                // each half of the row.
                AppUpdatePromptKind.FAILURE -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        OutlinedButton(
                            onClick = coordinator::dismiss,
                            modifier = Modifier.weight(1f)
                        ) {
                            AppUpdateFailureLabel()
                        }
                        Button(
                            onClick = coordinator::retryManualCheck,
                            modifier = Modifier.weight(1f)
                        ) {
                            AppUpdateRetryLabel()
                        }
                    }
                }
                // A current-version prompt only needs an acknowledge button, which dismisses the
                // dialog.
                AppUpdatePromptKind.CURRENT -> {
                    Button(
                        onClick = coordinator::dismiss,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                    ) {
                        AppUpdateCurrentLabel()
                    }
                }
            }

            // The column's 14 dp spacing also applies before this spacer, so the gap below the
            // buttons is 16 dp in total.
            Spacer(modifier = Modifier.height(2.dp))
        }
    }
}
