/*
 * Lists four settings detail sections, visible only within this module.
 */
package com.sollelix.xiaozhi

internal enum class SettingsDetail {
    APPEARANCE,
    NOTIFICATIONS,
    SECURITY,
    ABOUT
}
