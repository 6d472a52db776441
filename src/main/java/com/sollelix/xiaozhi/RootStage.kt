package com.sollelix.xiaozhi

/**
 * Private to this file; reordering constants changes their ordinal values.
 */
private enum class RootStage {
    BOOTING,
    LOGIN,
    APP
}
