/*
 * Reads the selected URI's bytes and closes the stream; a null stream throws file_read_failed
 * instead.
 */
package com.sollelix.xiaozhi

import android.content.ContentResolver
import android.net.Uri
import java.io.InputStream

internal fun readTaxMaterialBytes(resolver: ContentResolver, uri: Uri): ByteArray {
    return resolver.openInputStream(uri)?.use(InputStream::readBytes)
        ?: throw ApiException("file_read_failed", "无法读取所选文件")
}
