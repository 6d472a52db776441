/*
 * Holds an API error code and message, and classifies whether the error means the login session is
 * gone and which logout message to show.
 */
package com.sollelix.xiaozhi

import org.json.JSONObject

class ApiException(val code: String, override val message: String, val responseBody: String? = null, val statusCode: Int? = null) : Exception(message) {
  val requiresAuthentication: Boolean
    get() {
      val codes = setOf(
        "invalid_token",
        "not_authenticated",
        "authentication_required",
        "reauthentication_required",
        "auth_required",
        "unauthorized",
        "session_expired",
        "session_invalid",
        "token_expired",
        "login_required",
        "http_401",
        "http_419",
        "http_440"
      );
      // Only the code is lowercased, so HTTP_401 matches. The message markers are matched
      // case-sensitively as substrings.
      if (codes.contains(code.lowercase())) return true;
      val markers = listOf("请重新登录", "请重新登陆", "请先登录", "请先登陆", "登录状态无效", "登录状态已失效", "登录状态已过期", "登录已过期", "会话已过期", "身份验证已过期", "认证已过期");
      return markers.any { message.contains(it) };
    }

  /**
   * The first matching branch wins. A message containing both 停用 and 过期 gets the disabled-account
   * text.
   */
  fun authenticationExitReason(): String = when {
    message.contains("停用") -> "当前账号已停用，已退出登录。";
    message.contains("不存在") -> "当前账号不存在，已退出登录。";
    listOf("过期", "无效", "令牌").any { message.contains(it) } -> "登录已过期，请重新登录。";
    // Only an exact match hits this branch. A longer message such as 请先登录后再试 falls through to the
    // next one.
    message == "请先登录" || message == "请先登陆" -> "登录状态已失效，请重新登录。";
    // Trailing 。！! are trimmed so the appended clause does not double the punctuation.
    listOf("登录", "登陆", "认证", "身份验证").any { message.contains(it) } -> "${message.trimEnd('。', '！', '!')}，请重新登录。";
    else -> "登录状态已失效，请重新登录。"
  };
}
