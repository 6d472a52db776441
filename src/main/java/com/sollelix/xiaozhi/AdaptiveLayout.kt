/*
 * Chooses a width bucket from a dp window width and uses it to cap how wide composable content
 * grows. Each frame reads its max width via BoxWithConstraints, maps it to a bucket, derives a
 * cap, and places content in an inner Box limited to that cap.
 */
package com.sollelix.xiaozhi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.comparisons.minOf

/**
 * Upper bounds are exclusive: 599 gives COMPACT, 600 to 839 give MEDIUM, and 840 and above give
 * EXPANDED.
 */
fun appWindowWidthClass(widthDp: Int): AppWindowWidthClass {
    return when {
        widthDp < 600 -> AppWindowWidthClass.COMPACT
        widthDp < 840 -> AppWindowWidthClass.MEDIUM
        else -> AppWindowWidthClass.EXPANDED
    }
}

@Composable
fun AdaptiveContentFrame(
    modifier: Modifier = Modifier,
    maxContentWidth: Dp = 840.dp,
    contentAlignment: Alignment = Alignment.TopCenter,
    content: @Composable BoxScope.() -> Unit
) {
    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        contentAlignment = contentAlignment
    ) {
        // Fractional dp is truncated, so 599.9dp still counts as COMPACT.
        val widthClass = appWindowWidthClass(maxWidth.value.toInt())
        val contentWidth = when (widthClass) {
            AppWindowWidthClass.COMPACT -> maxWidth
            // Medium widths are capped at 720dp even when maxContentWidth is larger; an 800dp
            // window with the default cap gets 720dp.
            AppWindowWidthClass.MEDIUM -> minOf(maxWidth, 720.dp, maxContentWidth)
            AppWindowWidthClass.EXPANDED -> minOf(maxWidth, maxContentWidth)
        }
        // Placing widthIn before fillMaxWidth lets the box fill the width only up to the cap,
        // leaving any remainder for contentAlignment to place.
        Box(
            modifier = Modifier
                .widthIn(max = contentWidth)
                .fillMaxWidth()
                .fillMaxHeight(),
            contentAlignment = contentAlignment
        ) {
            content()
        }
    }
}

@Composable
fun AdaptiveWidthFrame(
    modifier: Modifier = Modifier,
    maxContentWidth: Dp = 840.dp,
    content: @Composable BoxScope.() -> Unit
) {
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        val widthClass = appWindowWidthClass(maxWidth.value.toInt())
        // The cap rule is the same as above, but this frame fills only the width and always
        // centres.
        val contentWidth = when (widthClass) {
            AppWindowWidthClass.COMPACT -> maxWidth
            AppWindowWidthClass.MEDIUM -> minOf(maxWidth, 720.dp, maxContentWidth)
            AppWindowWidthClass.EXPANDED -> minOf(maxWidth, maxContentWidth)
        }
        Box(
            modifier = Modifier
                .widthIn(max = contentWidth)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            content()
        }
    }
}
