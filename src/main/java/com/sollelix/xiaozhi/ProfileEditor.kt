package com.sollelix.xiaozhi

/**
 * The profile field a sheet edits: NAME and EMAIL change the profile, PASSWORD sets a new one, PHONE binds a number.
 */
internal enum class ProfileEditor {
    NAME,
    EMAIL,
    PASSWORD,
    PHONE
}
