/*
 * Supplies the app's Material 3 theme and a set of semantic colors that follow a stored light,
 * dark or system appearance choice. XiaozhiTheme reads the choice from shared preferences and
 * keeps it current through a change listener. It then picks a color scheme and writes the matching
 * palette into a snapshot state, which the public color getters read, so composables using those
 * getters recompose when the theme flips. The typography moves every Material text style onto the
 * sans-serif family. Separate helpers use the window width in dp and the font scale to decide
 * whether text should take a smaller compact size.
 */
package com.sollelix.xiaozhi

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

private val LightSemanticPalette = XiaozhiSemanticPalette(
    ink = Color(0xFF101010),
    onInk = Color.White,
    muted = Color(0xFF6B6B6B),
    canvas = Color(0xFFF7F7F5),
    surfaceBase = Color.White,
    surfaceSoft = Color(0xFFF0F0ED),
    border = Color(0xFFE2E2DE),
    success = Color(0xFF1E7A46),
    danger = Color(0xFFC33A3A),
)

private val DarkSemanticPalette = XiaozhiSemanticPalette(
    ink = Color(0xFFF2F2F2),
    onInk = Color(0xFF101010),
    muted = Color(0xFFAAAEB3),
    canvas = Color(0xFF0C0D0E),
    surfaceBase = Color(0xFF151719),
    surfaceSoft = Color(0xFF202326),
    border = Color(0xFF3B3F43),
    success = Color(0xFF68C88A),
    danger = Color(0xFFFF7474),
)

/**
 * Snapshot state, so any composable that reads one of the getters below recomposes when
 * XiaozhiTheme swaps the palette; it holds the light palette until a theme composes.
 */
private var semanticPalette by mutableStateOf(LightSemanticPalette)

val ink: Color get() = semanticPalette.ink
val onInk: Color get() = semanticPalette.onInk
val muted: Color get() = semanticPalette.muted
val canvas: Color get() = semanticPalette.canvas
val surfaceBase: Color get() = semanticPalette.surfaceBase
val surfaceSoft: Color get() = semanticPalette.surfaceSoft
val border: Color get() = semanticPalette.border
val success: Color get() = semanticPalette.success
val danger: Color get() = semanticPalette.danger

/**
 * The getters are read once here, while semanticPalette still holds the light palette, so this
 * scheme keeps the light values and does not follow later palette changes.
 */
private val LightColors = lightColorScheme(
    primary = ink, onPrimary = Color.White,
    background = canvas, onBackground = ink, surface = Color.White, onSurface = ink,
    surfaceVariant = surfaceSoft, error = danger, outline = border,
)

/**
 * Built from literal colors rather than the getters.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFF2F2F2),
    onPrimary = Color(0xFF101010),
    background = Color(0xFF0C0D0E),
    onBackground = Color(0xFFF2F2F2),
    surface = Color(0xFF151719),
    onSurface = Color(0xFFF2F2F2),
    surfaceVariant = Color(0xFF202326),
    error = Color(0xFFFF6B6B),
    outline = Color(0xFF3B3F43),
)

private val DefaultTypography = Typography()

/**
 * Compact when the window is narrower than the threshold or the font scale is at least 1.18: width
 * 360 at scale 1.0 is compact, width 400 at scale 1.2 is compact, and width 400 at scale 1.0 is
 * not.
 */
fun shouldUseCompactTextLayout(
    widthDp: Int,
    fontScale: Float,
    widthThresholdDp: Int = 380,
): Boolean = widthDp < widthThresholdDp || fontScale >= 1.18f

@Composable
fun isCompactTextLayout(widthThresholdDp: Int = 380): Boolean {
    val density = LocalDensity.current
    val windowInfo = LocalWindowInfo.current
    // containerSize is in pixels; converting through density gives dp, and toInt truncates, e.g.
    // 1080 px at density 3 gives 360 dp.
    val widthDp = with(density) { windowInfo.containerSize.width.toDp().value.toInt() }
    return shouldUseCompactTextLayout(widthDp, density.fontScale, widthThresholdDp)
}

@Composable
fun responsiveTextSize(regularSp: Float, compactSp: Float = (regularSp - 1f).coerceAtLeast(10f)): TextUnit {
    // Compact size never drops below the regular size capped at 12sp.
    val safeCompactSp = compactSp.coerceAtLeast(regularSp.coerceAtMost(12f))
    // Example: regular 16 gives a default compact of 15, which stays 15; regular 11 gives a
    // compact of 10, which is lifted back to 11, so small sizes do not shrink at all.
    return (if (isCompactTextLayout()) safeCompactSp else regularSp).sp
}

// Uses the sans-serif family with weight synthesis enabled.
private fun TextStyle.withStableAndroidWeight(): TextStyle = copy(
    fontFamily = FontFamily.SansSerif,
    fontSynthesis = FontSynthesis.Weight,
)

/**
 * Every Material 3 style keeps its default size and spacing and changes only its family and
 * synthesis.
 */
private val XiaozhiTypography = Typography(
    displayLarge = DefaultTypography.displayLarge.withStableAndroidWeight(),
    displayMedium = DefaultTypography.displayMedium.withStableAndroidWeight(),
    displaySmall = DefaultTypography.displaySmall.withStableAndroidWeight(),
    headlineLarge = DefaultTypography.headlineLarge.withStableAndroidWeight(),
    headlineMedium = DefaultTypography.headlineMedium.withStableAndroidWeight(),
    headlineSmall = DefaultTypography.headlineSmall.withStableAndroidWeight(),
    titleLarge = DefaultTypography.titleLarge.withStableAndroidWeight(),
    titleMedium = DefaultTypography.titleMedium.withStableAndroidWeight(),
    titleSmall = DefaultTypography.titleSmall.withStableAndroidWeight(),
    bodyLarge = DefaultTypography.bodyLarge.withStableAndroidWeight(),
    bodyMedium = DefaultTypography.bodyMedium.withStableAndroidWeight(),
    bodySmall = DefaultTypography.bodySmall.withStableAndroidWeight(),
    labelLarge = DefaultTypography.labelLarge.withStableAndroidWeight(),
    labelMedium = DefaultTypography.labelMedium.withStableAndroidWeight(),
    labelSmall = DefaultTypography.labelSmall.withStableAndroidWeight(),
)

@Composable
fun XiaozhiTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Remembered so the same preferences object stays the DisposableEffect key across
    // recompositions.
    val preferences = remember { context.getSharedPreferences("xiaozhi_ui", Context.MODE_PRIVATE) }
    // Read synchronously so the first frame already uses the stored mode; a null result falls back
    // to system.
    var appearanceMode by remember { mutableStateOf(preferences.getString("appearance_mode", "system") ?: "system") }
    DisposableEffect(preferences) {
        // The listener writes the state on change so the theme recomposes without restarting, and
        // it is unregistered on dispose so it does not outlive the composition.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "appearance_mode") appearanceMode = preferences.getString(key, "system") ?: "system"
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Any value other than light or dark, including an unknown one, follows the system setting.
    val darkTheme = when (appearanceMode) {
        "light" -> false; "dark" -> true; else -> isSystemInDarkTheme()
    }
    val colorScheme = if (darkTheme) DarkColors else LightColors
    // Written during composition before MaterialTheme runs its content, so color getters read
    // inside the content already see the matching palette.
    semanticPalette = if (darkTheme) DarkSemanticPalette else LightSemanticPalette
    MaterialTheme(colorScheme = colorScheme, typography = XiaozhiTypography, content = content)
}
