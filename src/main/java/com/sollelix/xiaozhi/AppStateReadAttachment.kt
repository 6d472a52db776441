/*
 * Loads the whole URI into memory, closing the stream; a null stream raises file_read_failed.
 */
package com.sollelix.xiaozhi

import android.content.ContentResolver
import android.net.Uri

internal fun readAttachmentBytes(resolver: ContentResolver, uri: Uri): ByteArray {
    return resolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw ApiException("file_read_failed", "无法读取所选文件")
}
