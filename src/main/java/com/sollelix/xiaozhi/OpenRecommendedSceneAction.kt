/*
 * Returns a callback forwarding each scene id to openRecommendedScene on state.
 */
package com.sollelix.xiaozhi

internal fun openRecommendedSceneAction(state: AppState): (String) -> Unit = { sceneId ->
    state.openRecommendedScene(sceneId)
}
