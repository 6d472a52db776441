/*
 * Outcomes WechatPayBridge.start can return: either the request was sent, or the name of the check
 * that stopped it.
 */
package com.sollelix.xiaozhi

enum class WechatPayLaunchResult {
    STARTED,
    NOT_INSTALLED,
    INVALID_PARAMS,
    SEND_FAILED,
}
