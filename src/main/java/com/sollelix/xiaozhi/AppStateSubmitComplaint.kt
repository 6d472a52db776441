/*
 * Trims the text, creates the complaint with the pending transaction and conversation ids, and
 * only after that succeeds clears the ids and opens the complaints screen.
 */
package com.sollelix.xiaozhi

internal suspend fun AppState.submitComplaint(
    content: String,
    reportType: String,
    contactPreference: String,
    onSuccess: () -> Unit
) {
    val normalizedContent = content.trim()
    // A failed safety check does not block submission; only an explicit rejection does.
    val contentVerdict = runCatching {
        api.checkContentSafety(normalizedContent)
    }.getOrNull()
    if (contentVerdict == false) {
        throw ApiException("content_policy_violation", "输入内容包含不符合平台规范的词语，请修改后重试")
    }
    val created = api.createComplaint(
        reportType,
        normalizedContent,
        contactPreference,
        complaintTransactionId,
        complaintConversationId
    )
    // Dropping any entry with the same id first keeps one copy, placed at the front.
    complaints.removeAll { it.id == created.id }
    complaints.add(0, created)
    complaintTransactionId = null
    complaintConversationId = null
    notice = "已提交，我们会尽快处理。您可在“我的投诉与举报”查看进度。"
    screen = Screen.COMPLAINTS
    onSuccess()
}
