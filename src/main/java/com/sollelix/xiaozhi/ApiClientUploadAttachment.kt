/*
 * Uploads one attachment as a hand-built multipart/form-data POST: the file part goes first, then
 * optional conversation and transaction fields, then the purpose field, all sent with the stored
 * cookies and a CSRF header. A 401 leads to one session refresh and retry. Any other non-2xx
 * status becomes an ApiException, and a 2xx body is parsed as JSON.
 */
package com.sollelix.xiaozhi

import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

suspend fun ApiClient.uploadAttachmentRequest(
  bytes: ByteArray,
  hasRetriedAfterRefresh: Boolean,
  fileName: String,
  mimeType: String,
  conversationId: String?,
  transactionId: String?,
  purpose: String
): JSONObject {
  // The limit is 20 × 1024 × 1024 = 20,971,520 bytes. It is checked before any connection is
  // opened.
  val maxBytes = 20 * 1024 * 1024;
  if (bytes.size > maxBytes) throw ApiException("file_too_large", "文件超过允许大小");
  // The random UUID makes it unlikely that the boundary text also appears inside the file bytes.
  val boundary = "Xiaozhi-${UUID.randomUUID()}";
  val connection = (URL("https://v2.api-host.example/api/v1/files/upload")
    .openConnection() as HttpURLConnection).apply {
    requestMethod = "POST";
    connectTimeout = 30000;
    readTimeout = 45000;
    doOutput = true;
    // Chunked mode with 0 uses the default chunk size, so the body is not buffered in full to
    // compute a Content-Length.
    setChunkedStreamingMode(0);
    setRequestProperty("Accept", "application/json");
    setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary");
  };
  val cookies = cookieMap();
  if (cookies.isNotEmpty()) {
    // Each cookie is written as name=value, joined by "; ".
    connection.setRequestProperty("Cookie", cookies.entries.joinToString("; ") { "${it.key}=${it.value}" });
  }
  (cookies["csrf_token"])?.let { connection.setRequestProperty("X-CSRF-Token", it) };
  try {
    DataOutputStream(connection.outputStream).use { out ->
      fun writeLine(value: String) { out.write(value.toByteArray(Charsets.UTF_8)) };
      fun writeField(name: String, fieldValue: String) {
        writeLine("--$boundary\r\n");
        writeLine("Content-Disposition: form-data; name=\"$name\"\r\n\r\n");
        writeLine("$fieldValue\r\n");
      };
      writeLine("--$boundary\r\n");
      // Quotes, CR and LF are stripped so the filename cannot break out of the header, so a"b.png
      // becomes ab.png. A name left blank becomes "attachment".
      writeLine("Content-Disposition: form-data; name=\"upload\"; filename=\"${fileName.replace("\"", "").replace("\r", "").replace("\n", "").ifBlank { "attachment" }}\"\r\n");
      writeLine("Content-Type: $mimeType\r\n\r\n");
      out.write(bytes);
      // This CRLF ends the binary part before the next boundary line.
      writeLine("\r\n");
      conversationId?.let { writeField("conversation_id", it) };
      transactionId?.let { writeField("transaction_id", it) };
      writeField("purpose", purpose);
      // The trailing "--" on the boundary closes the multipart body.
      writeLine("--$boundary--\r\n");
    };
    val statusCode = connection.responseCode;
    // Cookies are saved before the body is read, so cookies set by the server are kept even on
    // error responses.
    saveCookies(connection);
    val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream;
    // errorStream can be null, and orEmpty turns that into an empty string.
    val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty();
    if (statusCode !in 200..299) {
      // Retry once after a successful session refresh.
      if (statusCode == 401 && !hasRetriedAfterRefresh && refreshSession()) {
        // It passes true as the last argument.
        return uploadAttachment(fileName, mimeType, bytes, conversationId, transactionId, purpose, true);
      };
      val error = runCatching { JSONObject(text).optJSONObject("error") }.getOrNull();
      // If a 500 response has an empty or non-JSON body, the code is "upload_failed" and the
      // message includes 500.
      throw ApiException(error?.optString("code")?.ifBlank { null } ?: "upload_failed", error?.optString("message")?.ifBlank { null } ?: "上传失败（$statusCode）");
    };
    // A blank 2xx body yields an empty JSONObject. A non-JSON body makes JSONObject throw.
    return if (text.isBlank()) JSONObject() else JSONObject(text);
  } finally {
    // This runs on every exit path: the retry return, thrown errors and success.
    connection.disconnect()
  }
}
