package com.sollelix.xiaozhi

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * The text around the first match, looked for in the messages and then the title (the row already shows the
 * title); the summary when nothing matches.
 */
internal fun searchSnippet(conversation: Conversation, normalizedQuery: String): String {
    if (normalizedQuery.isNotEmpty()) {
        for (text in conversation.messages.map { it.content } + conversation.title) {
            val index = text.indexOf(normalizedQuery, ignoreCase = true)
            if (index < 0) continue
            // A few characters of context before the match; the row ellipsizes the end.
            val start = (index - 12).coerceAtLeast(0)
            return (if (start > 0) "…" else "") + text.substring(start).replace(Regex("\\s+"), " ").trim()
        }
    }
    return conversation.summary
}

/** Every case-insensitive match in bold ink. */
internal fun highlightedSearchText(text: String, normalizedQuery: String): AnnotatedString = buildAnnotatedString {
    append(text)
    if (normalizedQuery.isEmpty()) return@buildAnnotatedString
    var index = text.indexOf(normalizedQuery, ignoreCase = true)
    while (index >= 0) {
        addStyle(SpanStyle(color = ink, fontWeight = FontWeight.Bold), index, index + normalizedQuery.length)
        index = text.indexOf(normalizedQuery, index + normalizedQuery.length, ignoreCase = true)
    }
}

/** An ISO-8601 instant as 刚刚 / N分钟前 / N小时前 / 昨天 / N天前 / M月d日 / yyyy年M月d日; unparsable text as given. */
internal fun conversationSearchRelativeTime(value: String): String {
    val instant = runCatching { OffsetDateTime.parse(value).toInstant() }.getOrElse { return value }
    val now = Instant.now()
    val zone = ZoneId.systemDefault()
    val minutes = ChronoUnit.MINUTES.between(instant, now)
    val date = instant.atZone(zone).toLocalDate()
    val today = now.atZone(zone).toLocalDate()
    val days = ChronoUnit.DAYS.between(date, today)
    return when {
        minutes < 1 -> "刚刚"
        minutes < 60 -> "${minutes}分钟前"
        minutes < 24 * 60 -> "${minutes / 60}小时前"
        days <= 1 -> "昨天"
        days < 7 -> "${days}天前"
        date.year == today.year -> DateTimeFormatter.ofPattern("M月d日").format(date)
        else -> DateTimeFormatter.ofPattern("yyyy年M月d日").format(date)
    }
}

@JvmName("conversationSearchRelativeTimeOf")
internal fun String.conversationSearchRelativeTime(): String = conversationSearchRelativeTime(this)
