package com.sollelix.xiaozhi

import androidx.compose.ui.graphics.Color

/**
 * Maps UI roles to colors so that screens pick by meaning rather than hue.
 */
internal data class XiaozhiSemanticPalette(
    // Text roles.
    val ink: Color,
    val onInk: Color,
    val muted: Color,

    // Background roles.
    val canvas: Color,
    val surfaceBase: Color,
    val surfaceSoft: Color,

    // Boundary and status roles.
    val border: Color,
    val success: Color,
    val danger: Color,
)
