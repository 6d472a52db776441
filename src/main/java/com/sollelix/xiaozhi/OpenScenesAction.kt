/*
 * Returns a callback that calls openScenes on the given state.
 */
package com.sollelix.xiaozhi

internal fun openScenesAction(state: AppState): () -> Unit = { state.openScenes() }
