/*
 * Graphics-layer block that removes any drawn shadow by setting elevation to zero and both ambient
 * and spot shadow colours to transparent.
 */
package com.sollelix.xiaozhi

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope

internal object ChatDrawerItemShadowLayer : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.shadowElevation = 0f
        graphicsLayer.ambientShadowColor = Color.Transparent
        graphicsLayer.spotShadowColor = Color.Transparent
    }
}
