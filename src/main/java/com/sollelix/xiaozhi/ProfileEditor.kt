package com.sollelix.xiaozhi

/**
 * Private top-level enum, so it is visible only within this file.
 */
private enum class ProfileEditor {
    NAME,
    EMAIL,
    PASSWORD,
    PHONE
}
