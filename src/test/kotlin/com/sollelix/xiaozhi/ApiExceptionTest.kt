/*
 * Builds ApiException values by hand and checks two derived results: whether a failure calls for a
 * new login, and which fixed exit message the login screen gets for it.
 */
package com.sollelix.xiaozhi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that decide when a failed call ends the session, and what the login screen then says. */
class ApiExceptionTest {
    private fun failure(code: String, message: String) = ApiException(code, message)

    @Test fun requiresAuthenticationByCodeOrMessage() {
        // The code matches whatever its case, http_419 counts too, and a generic code still
        // qualifies when the message speaks of an expired session.
        assertTrue(failure("Session_Expired", "x").requiresAuthentication)
        assertTrue(failure("http_419", "x").requiresAuthentication)
        assertTrue(failure("request_failed", "会话已过期，请稍后").requiresAuthentication)
        assertFalse(failure("request_failed", "请求失败。").requiresAuthentication)
        assertFalse(failure("forbidden", "无权访问").requiresAuthentication)
    }

    @Test fun exitReasonFollowsTheBranchOrder() {
        // This message holds both the disabled wording and the expired wording; the disabled
        // reason wins, so that check has to stay ahead of the expiry one.
        assertEquals("当前账号已停用，已退出登录。", failure("x", "账号已停用，登录已过期").authenticationExitReason())
        assertEquals("当前账号不存在，已退出登录。", failure("x", "当前账号不存在").authenticationExitReason())
        assertEquals("登录已过期，请重新登录。", failure("x", "令牌无效").authenticationExitReason())
        assertEquals("登录状态已失效，请重新登录。", failure("x", "请先登录").authenticationExitReason())
        assertEquals("需要重新认证，请重新登录。", failure("x", "需要重新认证！").authenticationExitReason())
        assertEquals("登录状态已失效，请重新登录。", failure("x", "unauthorized").authenticationExitReason())
    }
}
