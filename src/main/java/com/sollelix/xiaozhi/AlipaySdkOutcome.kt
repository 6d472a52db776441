package com.sollelix.xiaozhi

/**
 * PROCESSING covers both 8000 and 6004, so the payment outcome is still unknown.
 */
enum class AlipaySdkOutcome {
    /** 支付宝返回已完成 */
    COMPLETED,
    /** 确认中、结果未知 */
    PROCESSING,
    /** 用户取消 */
    CANCELLED,
    /** 唤起失败或其它错误 */
    FAILED
}
