package com.sollelix.xiaozhi

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** The word the deactivation sheet asks for, sent as the request's confirmation. */
internal const val DEACTIVATION_WORD = "DELETE"

/** Appearance modes stored under appearance_mode in prefs "xiaozhi_ui"; a missing or unknown value reads as "system", as in XiaozhiTheme. */
internal fun appearanceModeOf(stored: String?): String = stored?.takeIf { it == "light" || it == "dark" } ?: "system"

/** Deactivation needs the password (or SMS code) and the word typed exactly. */
internal fun deactivationReady(secret: String, confirmation: String): Boolean =
    secret.isNotBlank() && confirmation == DEACTIVATION_WORD

/** Only the given fields are changed; the answer becomes the signed-in user and onDone closes the editor. */
internal fun AppState.saveProfile(
    displayName: String? = null,
    email: String? = null,
    password: String? = null,
    passwordConfirmation: String? = null,
    onDone: () -> Unit,
) = launchAction {
    user = api.updateProfile(displayName, email, password, passwordConfirmation)
    notice = "已保存"
    onDone()
}

internal fun AppState.bindPhone(phone: String, code: String, onDone: () -> Unit) = launchAction {
    user = api.bindPhone(phone, code)
    notice = "手机号已绑定"
    onDone()
}

/** The referral card shows a retry instead of an error when the code can't be loaded (null). */
internal fun AppState.loadReferral(onResult: (ReferralInfo?) -> Unit) = viewModelScope.launch {
    onResult(runCatching { api.referral() }.getOrNull())
}

/** The server removes the account; the session then ends here as on expiry, with the reason shown on the login screen. */
internal fun AppState.deactivateAccount(password: String?, smsCode: String?) = launchAction {
    api.deactivate(password, smsCode)
    expireAuthentication("账号已注销")
}
