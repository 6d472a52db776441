/*
 * Sealed, so a when over it can be exhaustive; only Ready carries data, a Bitmap.
 */
package com.sollelix.xiaozhi

import android.graphics.Bitmap

internal sealed interface PortalEvidenceState {
    data object None : PortalEvidenceState
    data object Loading : PortalEvidenceState
    data class Ready(val bitmap: Bitmap) : PortalEvidenceState
    data object Failed : PortalEvidenceState
}
