/*
 * Lists the stages an app update download can be in.
 */
package com.sollelix.xiaozhi

enum class AppUpdateDownloadState {
    IDLE,
    DOWNLOADING,
    VERIFYING,
    READY,
    FAILED
}
