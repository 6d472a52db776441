/*
 * Runs a suspending action and maps failures to user-facing error text; non-silent runs also
 * manage the busy flag and clear the old error and notice.
 */
package com.sollelix.xiaozhi

internal suspend fun AppState.launchWork(
    silent: Boolean,
    work: suspend () -> Unit
) {
    if (!silent) {
        busy = true
        error = null
        notice = null
    }
    try {
        work()
    } catch (exception: Exception) {
        // Authentication failures end the session instead of showing an error.
        if (exception is ApiException && exception.requiresAuthentication) {
            expireAuthentication(exception.authenticationExitReason())
        } else {
            // Known API codes get fixed messages; otherwise the exception message is used, then a
            // generic fallback.
            error = when ((exception as? ApiException)?.code) {
                "http_422" -> "请检查类型及内容长度。"
                "complaint_content_invalid" -> "请至少填写 5 个有效字符。"
                "complaint_reference_invalid" -> "关联内容不存在或不属于当前账号。"
                else -> (exception as? ApiException)?.message
                    ?: exception.message
                    ?: "请求失败，请稍后重试"
            }
        }
    } finally {
        if (!silent) {
            busy = false
        }
    }
}
