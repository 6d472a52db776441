/*
 * Returns a callback that calls stopGenerating on the given state.
 */
package com.sollelix.xiaozhi

internal fun stopGeneratingAction(state: AppState): () -> Unit = { state.stopGenerating() }
