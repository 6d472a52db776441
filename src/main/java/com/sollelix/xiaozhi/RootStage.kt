package com.sollelix.xiaozhi

/**
 * Internal to the module (MainApp in MainActivity.kt reads it); reordering constants changes their ordinal values.
 */
internal enum class RootStage {
    BOOTING,
    LOGIN,
    APP
}
