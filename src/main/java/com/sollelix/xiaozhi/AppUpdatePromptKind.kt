/*
 * Three prompt outcomes: an update, already current, or a failure.
 */
package com.sollelix.xiaozhi

internal enum class AppUpdatePromptKind {
    UPDATE,
    CURRENT,
    FAILURE
}
