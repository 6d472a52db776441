/*
 * Wraps the app's HTTP JSON backend and its two WebSocket streams, turning each endpoint into a
 * suspend function that returns parsed model objects or raw JSON. Session state is a cookie map
 * stored as one JSON string in shared preferences. Every request reads that map to build a Cookie
 * header, and every HTTP response merges its Set-Cookie headers back through saveCookies. request
 * runs each call on the IO dispatcher. On a 401 outside the auth paths it calls refreshSession
 * once and repeats itself, and if the status is still 401 it invokes authenticationFailureHandler
 * before throwing ApiException. The top-level parse functions map response JSON into models,
 * reading absent keys as defaults instead of failing.
 */
package com.sollelix.xiaozhi

import android.content.Context
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance owns the preference file and the OkHttp client for streams. Each HTTP call opens
 * its own HttpURLConnection, so nothing but the stored cookies carries over between calls.
 */
class ApiClient(context: Context) {
    /**
     * Invoked from inside request while it runs on Dispatchers.IO, so it runs on an IO thread. It
     * fires just before the exception is thrown, and the caller later catches that same
     * ApiException object.
     */
    var authenticationFailureHandler: ((ApiException) -> Unit)? = null
    /**
     * Cookies live under the key "cookies" as a JSON object of name to value. clearSession removes
     * that key, after which cookieMap returns an empty map.
     */
    private val preferences = context.getSharedPreferences("xiaozhi_native_session", Context.MODE_PRIVATE)
    /**
     * A 401 from any of these paths gets neither a refresh-and-retry nor the failure handler, and
     * is thrown to the caller unchanged. Membership is an exact string match on the path passed to
     * request, so a path that carries a query string is never a member.
     */
    private val refreshExcludedPaths = setOf("/auth/login", "/auth/sms/verify", "/auth/refresh", "/auth/logout")
    /**
     * Used only by the two stream openers. The 20-second ping keeps an idle socket alive, and a
     * missing reply lets OkHttp fail a dead one.
     */
    private val webSocketClient = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Builds a fresh mutable copy on every call, so callers can edit it without touching storage.
     * A missing or unparseable stored value gives an empty map instead of an exception.
     */
    internal fun cookieMap(): MutableMap<String, String> {
        val raw = preferences.getString("cookies", "{}") ?: "{}"
        val json = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
        return mutableMapOf<String, String>().apply {
            json.keys().forEach { key -> put(key, json.optString(key)) }
        }
    }

    /**
     * Merges every Set-Cookie header into the stored map. Only the name=value part before the
     * first ';' is kept, and attributes such as Path or Expires are dropped. Synchronized, so two
     * responses that finish together merge in turn instead of one writing back a stale copy.
     */
    @Synchronized
    internal fun saveCookies(connection: HttpURLConnection) {
        // Read-merge-write: it starts from the stored map, so cookies that this response does not
        // mention survive.
        val cookies = cookieMap()
        connection.headerFields.entries
            .filter { (key, _) -> key.equals("Set-Cookie", ignoreCase = true) }
            .flatMap { entry -> entry.value.orEmpty() }
            .forEach { header ->
                val pair = header.substringBefore(';')
                // For example, "a=b=c" splits at the first '=' into name a and value b=c. A pair
                // with no '=' (-1) or with '=' first (an empty name, 0) is skipped by the check
                // below.
                val separator = pair.indexOf('=')
                if (separator <= 0) return@forEach
                val name = pair.substring(0, separator).trim()
                val value = pair.substring(separator + 1).trim()
                // An empty value means the server cleared the cookie.
                if (value.isEmpty()) cookies.remove(name) else cookies[name] = value
            }
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the next cookieMap call already sees the merge.
        preferences.edit().putString("cookies", JSONObject(cookies).toString()).apply()
    }

    /**
     * Only the stored cookies are dropped; this does not contact the server.
     */
    fun clearSession() {
        preferences.edit().remove("cookies").apply()
    }

    /**
     * Sends one HTTP call and returns the raw body text for any 2xx status, which may be empty. A
     * non-2xx status throws ApiException, with code and message taken from an {"error":{...}} body
     * when there is one and generic fallbacks otherwise. hasRetriedAfterRefresh limits the refresh
     * retry to one per call. notifyAuthenticationFailure lets refreshSession keep its own 401 away
     * from the handler.
     */
    private suspend fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        hasRetriedAfterRefresh: Boolean = false,
        notifyAuthenticationFailure: Boolean = true,
    ): String = withContext(Dispatchers.IO) {
        val connection = (URL("$API_BASE$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 30_000
            readTimeout = 45_000
            doInput = true
            // Redirects are not followed, so a 3xx status falls into the error branch below like
            // any other non-2xx.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9")
            // The Cookie header is built from the stored map at send time. With no cookies stored,
            // the header is left out entirely.
            cookieMap().takeIf { it.isNotEmpty() }?.let { cookies ->
                setRequestProperty("Cookie", cookies.entries.joinToString("; ") { "${it.key}=${it.value}" })
            }
        }
        // Only calls with a body set doOutput, so GET and body-less DELETE go out without a
        // payload. Writing to outputStream opens the connection, which is why every header is set
        // before this point.
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.bufferedWriter().use { it.write(body.toString()) }
        }
        try {
            // responseCode blocks until the status line arrives and works for error statuses too.
            // inputStream, by contrast, throws for 4xx and 5xx, which is why the error branch
            // reads errorStream.
            val status = connection.responseCode
            // Cookies are saved before the status is checked, so a Set-Cookie on an error response
            // is still applied.
            saveCookies(connection)
            if (status in 200..299) {
                return@withContext InputStreamReader(connection.inputStream).use { it.readText() }
            }
            // errorStream can be null when the server sent no body. orEmpty turns that into an
            // empty string, which fails to parse below and selects the fallbacks.
            val errorText = connection.errorStream?.let { stream ->
                InputStreamReader(stream).use { it.readText() }
            }.orEmpty()
            // A parse failure or a missing "error" object leaves errorJson null, which selects
            // both fallback strings.
            val errorJson = runCatching { JSONObject(errorText).optJSONObject("error") }.getOrNull()
            // Try one session refresh before giving up on an expired session.
            if (status == 401 && !hasRetriedAfterRefresh && path !in refreshExcludedPaths && refreshSession()) {
                // The retry reuses the method and body and passes true, so a second 401 skips the
                // refresh branch. notifyAuthenticationFailure takes its default of true here, so a
                // second 401 reaches the handler.
                return@withContext request(path, method, body, true)
            }
            // Blank strings count as missing: {"error":{"code":""}} yields code request_failed.
            val exception = ApiException(
                code = errorJson?.optString("code")?.takeIf { it.isNotBlank() } ?: "request_failed",
                message = errorJson?.optString("message")?.takeIf { it.isNotBlank() } ?: "请求失败。",
                responseBody = errorText,
                statusCode = status,
            )
            // Only a final 401 on a non-auth path reaches the handler, and only when the caller
            // allows it. refreshSession passes false, so its own 401 never reaches it.
            if (status == 401 && path !in refreshExcludedPaths && notifyAuthenticationFailure) {
                authenticationFailureHandler?.invoke(exception)
            }
            throw exception
        } finally {
            // Runs on success, on throw, and on the early return after the nested retry. It
            // releases only this connection, because the retry opened and closed its own.
            connection.disconnect()
        }
    }

    /**
     * Any failure, whether network or HTTP status, gives false; only cancellation propagates. New cookies
     * from a successful refresh are stored through saveCookies.
     */
    suspend fun refreshSession(): Boolean {
        return try {
            // hasRetriedAfterRefresh=true, together with /auth/refresh being an excluded path,
            // keeps a 401 here from calling refreshSession again.
            request(
                path = "/auth/refresh",
                method = "POST",
                body = null,
                hasRetriedAfterRefresh = true,
                notifyAuthenticationFailure = false,
            )
            true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Throwable) {
            false
        }
    }

    private suspend fun objectRequest(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
    ): JSONObject {
        val response = request(path, method, body)
        // A blank 2xx body, as from 204 No Content, becomes an empty object. Non-blank text that
        // is not a JSON object throws JSONException to the caller.
        return if (response.isBlank()) JSONObject() else JSONObject(response)
    }

    private suspend fun arrayRequest(path: String): JSONArray {
        // There is no blank check here, unlike objectRequest, so an empty body throws
        // JSONException.
        return JSONArray(request(path))
    }

    suspend fun checkContentSafety(text: String): Boolean {
        val response = objectRequest(
            "/content-safety/check",
            "POST",
            JSONObject().put("text", text),
        )
        // A response without "allowed" counts as allowed; only an explicit false blocks. An HTTP
        // error still throws from request instead of returning a value.
        return response.optBoolean("allowed", true)
    }

    suspend fun me(): User = parseUser(objectRequest("/users/me"))

    suspend fun updateProfile(
        displayName: String? = null,
        email: String? = null,
        password: String? = null,
        passwordConfirmation: String? = null,
    ): User {
        // Only non-null arguments are put, so omitted fields are absent from the PATCH body, and
        // an all-null call sends {}.
        val body = JSONObject().apply {
            if (displayName != null) put("display_name", displayName)
            if (email != null) put("email", email)
            if (password != null) put("password", password)
            if (passwordConfirmation != null) put("password_confirmation", passwordConfirmation)
        }
        return parseUser(objectRequest("/users/me", "PATCH", body))
    }

    suspend fun bindPhone(phone: String, code: String): User {
        val body = JSONObject().put("phone", phone).put("code", code)
        return parseUser(objectRequest("/users/me/phone", "POST", body))
    }

    suspend fun login(email: String, password: String): User {
        val body = JSONObject().put("email", email).put("password", password)
        // /auth/login is excluded, so a rejected password surfaces as the server's ApiException
        // with no refresh attempt and no handler call.
        return parseUser(objectRequest("/auth/login", "POST", body))
    }

    suspend fun register(email: String, password: String, displayName: String): User {
        val body = JSONObject().put("email", email).put("password", password).put("display_name", displayName)
        return parseUser(objectRequest("/auth/register", "POST", body))
    }

    suspend fun sendSms(phone: String): Int {
        val response = objectRequest("/auth/sms/send", "POST", JSONObject().put("phone", phone))
        // Returns the server's retry_after value, or 60 when the response lacks it.
        return response.optInt("retry_after", 60)
    }

    suspend fun verifySms(phone: String, code: String): User {
        val body = JSONObject().put("phone", phone).put("code", code)
        return parseUser(objectRequest("/auth/sms/verify", "POST", body))
    }

    /**
     * Posts an empty object and returns the response unparsed. loginWechat below does the same, so
     * reading the fields is left to the caller.
     */
    suspend fun prepareWechat(): JSONObject = objectRequest("/auth/wechat/prepare", "POST", JSONObject())

    suspend fun loginWechat(code: String, state: String): JSONObject {
        return objectRequest("/auth/wechat/login", "POST", JSONObject().put("code", code).put("state", state))
    }

    suspend fun bindWechatPhone(phone: String, code: String, bindingToken: String): User {
        val body = JSONObject().put("phone", phone).put("code", code).put("binding_token", bindingToken)
        return parseUser(objectRequest("/auth/wechat/bind-phone", "POST", body))
    }

    suspend fun logout() {
        // The body is ignored. Being an excluded path, a 401 here throws with no refresh and no
        // handler. Stored cookies change only through whatever Set-Cookie the response carries.
        request("/auth/logout", "POST", JSONObject())
    }

    suspend fun conversations(): List<Conversation> =
        arrayRequest("/conversations").objects().map { parseConversation(it) }

    suspend fun conversation(id: String): Conversation = parseConversation(objectRequest("/conversations/$id"))

    suspend fun createConversation(): Conversation {
        // Every new conversation starts with this fixed title until renameConversation changes it.
        return parseConversation(objectRequest("/conversations", "POST", JSONObject().put("title", "新对话")))
    }

    suspend fun renameConversation(id: String, title: String): Conversation {
        return parseConversation(objectRequest("/conversations/${encode(id)}", "PATCH", JSONObject().put("title", title)))
    }

    suspend fun deleteConversation(id: String) {
        request("/conversations/${encode(id)}", "DELETE")
    }

    suspend fun sendMessage(id: String, content: String): Message {
        // Returns only the message the server sends back; no Conversation object is updated here.
        return parseMessage(objectRequest("/conversations/$id/messages", "POST", JSONObject().put("content", content)))
    }

    /**
     * Mirrors request for a multipart POST to /files, with its own single 401 refresh-and-retry
     * and its own fallback code and message. It does not call authenticationFailureHandler. Null
     * optional fields are left out of the form.
     */
    suspend fun uploadAttachment(
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        conversationId: String? = null,
        transactionId: String? = null,
        purpose: String = "chat_attachment",
        hasRetriedAfterRefresh: Boolean = false,
    ): JSONObject = withContext(Dispatchers.IO) {
        // A random UUID in the boundary makes it very unlikely to appear inside the file bytes,
        // where it would end the part early.
        val boundary = "----XiaozhiBoundary${UUID.randomUUID()}"
        val connection = (URL("$API_BASE/files").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 30_000
            // The read timeout here is 60 s, against 45 s in request.
            readTimeout = 60_000
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            cookieMap().takeIf { it.isNotEmpty() }?.let { cookies ->
                setRequestProperty("Cookie", cookies.entries.joinToString("; ") { "${it.key}=${it.value}" })
            }
        }
        try {
            // use closes the stream after the closing boundary. responseCode is read only
            // afterwards, so the whole body is sent before waiting for a reply.
            DataOutputStream(connection.outputStream).use { output ->
                fun writeField(name: String, value: String?) {
                    // Each field is its own part: a boundary line, a Content-Disposition header, a
                    // blank line, then the value. writeBytes keeps only the low eight bits of each
                    // char, which is why the filename header below is written as UTF-8 bytes
                    // instead.
                    if (value == null) return
                    output.writeBytes("--$boundary\r\n")
                    output.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                    output.writeBytes(value)
                    output.writeBytes("\r\n")
                }
                writeField("conversation_id", conversationId)
                writeField("transaction_id", transactionId)
                writeField("purpose", purpose)
                output.writeBytes("--$boundary\r\n")
                // UTF-8 keeps a name such as 发票.png whole; quotes and CR/LF would end the header early.
                output.write("Content-Disposition: form-data; name=\"file\"; filename=\"${fileName.replace("\"", "").replace("\r", "").replace("\n", "")}\"\r\n".toByteArray(Charsets.UTF_8))
                output.writeBytes("Content-Type: $mimeType\r\n\r\n")
                output.write(bytes)
                // The leading CRLF ends the file bytes, and the trailing "--" after the boundary
                // marks the end of the whole multipart body.
                output.writeBytes("\r\n--$boundary--\r\n")
            }
            val status = connection.responseCode
            saveCookies(connection)
            if (status in 200..299) {
                val text = InputStreamReader(connection.inputStream).use { it.readText() }
                JSONObject(text)
            } else {
                val errorText = connection.errorStream?.let { InputStreamReader(it).use { reader -> reader.readText() } }.orEmpty()
                val errorJson = runCatching { JSONObject(errorText).optJSONObject("error") }.getOrNull()
                if (status == 401 && !hasRetriedAfterRefresh && refreshSession()) {
                    // Resends the same bytes and fields with true, so a second 401 skips this
                    // branch and is thrown with the upload fallback text.
                    return@withContext uploadAttachment(fileName, mimeType, bytes, conversationId, transactionId, purpose, true)
                }
                throw ApiException(
                    code = errorJson?.optString("code")?.takeIf { it.isNotBlank() } ?: "file_upload_failed",
                    message = errorJson?.optString("message")?.takeIf { it.isNotBlank() } ?: "图片上传失败，请稍后重试。",
                    responseBody = errorText,
                    statusCode = status,
                )
            }
        } finally {
            // Runs after the nested retry returns as well, closing only this attempt's connection.
            connection.disconnect()
        }
    }

    suspend fun scenes(): List<Scene> = arrayRequest("/scenes").objects().map { parseScene(it) }

    suspend fun scene(id: String): Scene = parseScene(objectRequest("/scenes/${encode(id)}"))

    suspend fun transactions(): List<Transaction> = arrayRequest("/transactions").objects().map { parseTransaction(it) }

    suspend fun transaction(id: String): Transaction = parseTransaction(objectRequest("/transactions/$id"))

    suspend fun resumableDraft(sceneId: String): Transaction? {
        // The scene id sits in the query string, so this path never matches refreshExcludedPaths.
        val response = request("/transactions/resumable-draft?scene_id=${encode(sceneId)}")
        // A 2xx with an empty body or the literal null means there is no draft, and null is
        // returned instead of parsing.
        if (response.isBlank() || response.trim() == "null") return null
        return parseTransaction(JSONObject(response))
    }

    suspend fun deleteTransaction(id: String) {
        request("/transactions/${encode(id)}", "DELETE")
    }

    suspend fun createTransaction(sceneId: String, conversationId: String?): Transaction {
        // A missing conversationId is sent as explicit JSON null, not omitted. Each call gets a
        // new random idempotency key, but the refresh retry inside request resends this same body,
        // so both attempts carry the same key.
        val body = JSONObject()
            .put("scene_id", sceneId)
            .put("conversation_id", conversationId ?: JSONObject.NULL)
            .put("idempotency_key", UUID.randomUUID().toString())
        return parseTransaction(objectRequest("/transactions", "POST", body))
    }

    suspend fun saveForm(transaction: Transaction, values: Map<String, Any?>): Transaction {
        // Sends the transaction's version as expected_version. The returned Transaction carries
        // whatever version the server now reports, and that is the value a later saveForm or
        // action on it would send.
        val body = JSONObject()
            .put("values", values.toJsonValue())
            .put("expected_version", transaction.version)
        return parseTransaction(objectRequest("/transactions/${transaction.id}/form-data", "PATCH", body))
    }

    suspend fun action(
        transaction: Transaction,
        actionName: String,
        payload: JSONObject = JSONObject(),
        idempotencyKey: String = UUID.randomUUID().toString(),
    ): Transaction {
        val body = JSONObject()
            .put("action", actionName)
            .put("payload", payload)
            .put("expected_version", transaction.version)
            .put("idempotency_key", idempotencyKey)
        return parseTransaction(objectRequest("/transactions/${transaction.id}/actions", "POST", body))
    }

    suspend fun taxFiling(id: String): JSONObject = objectRequest("/transactions/$id/tax-filing")

    /**
     * Unlike request, this attempts no refresh on 401 and asks only for image content. A 2xx with
     * zero bytes is turned into an error. The thrown ApiException carries no status code or
     * response body.
     */
    suspend fun downloadFile(fileId: String): ByteArray = withContext(Dispatchers.IO) {
        val connection = (
            URL("$API_BASE/files/${encode(fileId)}/download").openConnection() as HttpURLConnection
        ).apply {
            requestMethod = "GET"
            connectTimeout = 30_000
            readTimeout = 45_000
            setRequestProperty("Accept", "image/*")
            cookieMap().takeIf { it.isNotEmpty() }?.let { cookies ->
                setRequestProperty("Cookie", cookies.entries.joinToString("; ") { "${it.key}=${it.value}" })
            }
        }
        try {
            val status = connection.responseCode
            saveCookies(connection)
            if (status in 200..299) {
                // readBytes loads the whole file into memory before returning.
                val bytes = connection.inputStream.use { it.readBytes() }
                if (bytes.isEmpty()) {
                    throw ApiException(
                        code = "empty_file",
                        message = "税局核验截图暂时无法加载。",
                    )
                }
                bytes
            } else {
                val errorText = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                val errorJson = runCatching { JSONObject(errorText).optJSONObject("error") }.getOrNull()
                throw ApiException(
                    code = errorJson?.optString("code")?.takeIf(String::isNotBlank)
                        ?: "file_download_failed",
                    message = errorJson?.optString("message")?.takeIf(String::isNotBlank)
                        ?: "税局核验截图暂时无法加载。",
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    suspend fun submitTaxCredentials(
        transaction: Transaction,
        operator: String,
        password: String,
        identity: String,
    ): JSONObject {
        // Returns the raw response JSON, not a Transaction, and each call sends a new idempotency
        // key with the current version.
        return objectRequest(
            "/transactions/${transaction.id}/tax-credentials",
            "POST",
            JSONObject()
                .put("operator_identifier", operator)
                .put("password", password)
                .put("identity_type", identity)
                .put("expected_version", transaction.version)
                .put("idempotency_key", UUID.randomUUID().toString()),
        )
    }

    suspend fun submitTaxSms(transaction: Transaction, code: String, requestBatch: String): JSONObject {
        // requestBatch is passed through exactly as the caller received it, next to the typed
        // code.
        return objectRequest(
            "/transactions/${transaction.id}/sms-code",
            "POST",
            JSONObject()
                .put("code", code)
                .put("request_batch", requestBatch)
                .put("expected_version", transaction.version)
                .put("idempotency_key", UUID.randomUUID().toString()),
        )
    }

    suspend fun notifications(): List<NotificationItem> =
        arrayRequest("/notifications").objects().map { parseNotification(it) }

    /**
     * A missing count reads as 0.
     */
    suspend fun unreadCount(): Int = objectRequest("/notifications/unread-count").optInt("count")

    suspend fun markAllNotificationsRead() {
        objectRequest("/notifications/read-all", "POST", JSONObject())
    }

    suspend fun markRead(id: String) {
        objectRequest("/notifications/$id/read", "POST", JSONObject())
    }

    suspend fun complaints(limit: Int = 20, offset: Int = 0): List<Complaint> {
        // Both numbers are Ints, so interpolating them cannot break the query. The defaults fetch
        // the first 20.
        return arrayRequest("/complaints?limit=$limit&offset=$offset").objects().map { parseComplaint(it) }
    }

    suspend fun complaint(id: String): Complaint = parseComplaint(objectRequest("/complaints/${encode(id)}"))

    suspend fun createComplaint(
        reportType: String,
        content: String,
        contactPreference: String,
        transactionId: String?,
        conversationId: String?,
    ): Complaint {
        val body = JSONObject()
            .put("report_type", reportType)
            .put("content", content)
            .put("contact_preference", contactPreference)
        // Null ids are omitted here, whereas createTransaction and deactivate send JSON null for a
        // missing value.
        transactionId?.let { body.put("transaction_id", it) }
        conversationId?.let { body.put("conversation_id", it) }
        return parseComplaint(objectRequest("/complaints", "POST", body))
    }

    /**
     * Returns at once; OkHttp connects in the background and reports opening, messages and failure
     * to listener. The Cookie header is copied from storage now, so a later session refresh does
     * not change an open socket, but opening a new one picks up the new cookies.
     */
    fun openNotificationStream(listener: WebSocketListener): WebSocket {
        val request = Request.Builder()
            .url(NOTIFICATION_STREAM)
            .apply {
                cookieMap().takeIf { it.isNotEmpty() }?.let { cookies ->
                    header("Cookie", cookies.entries.joinToString("; ") { "${it.key}=${it.value}" })
                }
                header("Accept-Language", "zh-CN,zh;q=0.9")
            }
            .build()
        return webSocketClient.newWebSocket(request, listener)
    }

    /**
     * Same handshake as the notification stream, with the encoded conversation id placed between
     * the base and /stream.
     */
    fun openConversationStream(conversationId: String, listener: WebSocketListener): WebSocket {
        val request = Request.Builder()
            .url("$CONVERSATION_STREAM_BASE/${encode(conversationId)}/stream")
            .apply {
                cookieMap().takeIf { it.isNotEmpty() }?.let { cookies ->
                    header("Cookie", cookies.entries.joinToString("; ") { "${it.key}=${it.value}" })
                }
                header("Accept-Language", "zh-CN,zh;q=0.9")
            }
            .build()
        return webSocketClient.newWebSocket(request, listener)
    }

    suspend fun serviceProducts(): List<ServiceProduct> {
        val response = request("/service-products")
        // The list may come bare or wrapped in an object under "products" or "data".
        val items = runCatching { JSONArray(response) }.getOrElse {
            // Reached only when the body is not an array. If it is not an object either,
            // JSONObject throws here and the exception escapes to the caller.
            val wrapper = JSONObject(response)
            wrapper.optJSONArray("products") ?: wrapper.optJSONArray("data") ?: JSONArray()
        }
        return items.objects().map { parseServiceProduct(it) }
    }

    suspend fun serviceEntitlements(): List<UserServiceEntitlement> {
        return arrayRequest("/users/me/service-entitlements").objects().map { parseUserServiceEntitlement(it) }
    }

    suspend fun referral(): ReferralInfo = parseReferralInfo(objectRequest("/users/me/referral"))

    suspend fun validateReferral(code: String): ReferralValidation {
        return parseReferralValidation(objectRequest("/referrals/validate", "POST", JSONObject().put("code", code)))
    }

    /**
     * Unlike createTransaction, the caller supplies the idempotency key, so it can reuse one
     * across retries of the same purchase. The product code, channel and scene are fixed.
     */
    suspend fun createAlipayPaymentOrder(idempotencyKey: String, referralCode: String? = null): PaymentOrder {
        val body = JSONObject()
            .put("product_code", "enterprise_annual")
            .put("channel", "alipay")
            .put("payment_scene", "mobile")
            .put("idempotency_key", idempotencyKey)
        // A null or blank referral code is left out instead of sent as an empty string.
        if (!referralCode.isNullOrBlank()) body.put("referral_code", referralCode)
        return parsePaymentOrder(objectRequest("/payment-orders", "POST", body))
    }

    suspend fun createWechatPaymentOrder(idempotencyKey: String, referralCode: String? = null): PaymentOrder {
        val body = JSONObject()
            .put("product_code", "enterprise_annual")
            .put("channel", "wechat")
            .put("payment_scene", "mobile")
            .put("client_platform", "android")
            .put("idempotency_key", idempotencyKey)
        if (!referralCode.isNullOrBlank()) body.put("referral_code", referralCode)
        return parsePaymentOrder(objectRequest("/payment-orders", "POST", body))
    }

    suspend fun paymentOrder(id: String): PaymentOrder = parsePaymentOrder(objectRequest("/payment-orders/${encode(id)}"))

    suspend fun deactivate(password: String?, smsCode: String?) {
        // Sends the fixed confirmation word with whichever of password or SMS code is given.
        // Missing ones go as JSON null, so both keys are always present.
        objectRequest(
            "/users/me/deactivate",
            "POST",
            JSONObject()
                .put("confirmation", "DELETE")
                .put("password", password ?: JSONObject.NULL)
                .put("sms_code", smsCode ?: JSONObject.NULL),
        )
    }

    /**
     * URLEncoder does form encoding: a space becomes '+', not %20, and '/' becomes %2F, which
     * keeps an id inside one path segment.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * The JVM system property xiaozhi.api.base points the app at another backend (the stub server
     * in tests). It is read on every use, and the stream addresses follow it (http→ws, https→wss).
     */
    companion object {
        val API_BASE: String get() = System.getProperty("xiaozhi.api.base") ?: "https://v2.service.example/api/v1"
        val NOTIFICATION_STREAM: String get() = "${API_BASE.replaceFirst("http", "ws")}/notifications/stream"
        val CONVERSATION_STREAM_BASE: String get() = "${API_BASE.replaceFirst("http", "ws")}/conversations"
    }
}


/**
 * Walks indexes 0 until length and keeps only elements that are JSON objects; nulls, strings and
 * numbers are dropped without error.
 */
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Nested maps and lists become JSON objects and arrays, and null becomes JSON null.
 */
internal fun Map<String, Any?>.toJsonValue(): JSONObject =
    JSONObject().also { json -> forEach { (key, value) -> json.put(key, jsonValue(value)) } }

/**
 * Recurses through nested maps and iterables, turning map keys into strings with toString. Any
 * other value, including Kotlin arrays and custom objects, is passed to JSONObject.put unchanged.
 */
private fun jsonValue(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is Map<*, *> -> JSONObject().also { json -> value.forEach { (key, item) -> json.put(key.toString(), jsonValue(item)) } }
    is Iterable<*> -> JSONArray().also { array -> value.forEach { array.put(jsonValue(it)) } }
    else -> value
}

// Nullable fields read as null when the key is absent or holds JSON null.
private fun JSONObject.stringOrNull(name: String): String? = if (isNull(name)) null else optString(name)

/**
 * A present value that optInt cannot read as a number gives 0, not null.
 */
private fun JSONObject.intOrNull(name: String): Int? = if (isNull(name)) null else optInt(name)

/**
 * Returns the raw JSON value (string, number, boolean, JSONObject or JSONArray), so form values
 * keep their JSON type.
 */
private fun JSONObject.valueOrNull(name: String): Any? = if (isNull(name)) null else opt(name)

/**
 * An absent array gives an empty list, and non-string elements are turned into strings by
 * optString.
 */
private fun JSONObject.strings(name: String): List<String> =
    optJSONArray(name)?.let { array -> (0 until array.length()).map { array.optString(it) } } ?: emptyList()

/**
 * Non-null fields use optString and become "" when missing, while nullable ones use stringOrNull.
 * passwordConfigured is false when absent.
 */
internal fun parseUser(json: JSONObject) = User(
    id = json.optString("id"),
    displayName = json.optString("display_name"),
    email = json.stringOrNull("email"),
    phoneMasked = json.stringOrNull("phone_masked"),
    passwordConfigured = json.optBoolean("password_configured"),
    avatarUrl = json.stringOrNull("avatar_url"),
)

/**
 * A missing messages array gives an empty list, and each element goes through parseMessage.
 */
internal fun parseConversation(json: JSONObject) = Conversation(
    id = json.optString("id"),
    title = json.optString("title"),
    summary = json.optString("summary"),
    messages = json.optJSONArray("messages")?.objects()?.map { parseMessage(it) } ?: emptyList(),
    updatedAt = json.optString("updated_at"),
)

internal fun parseMessage(json: JSONObject) = Message(
    id = json.optString("id"),
    role = json.optString("role"),
    content = json.optString("content"),
    createdAt = json.optString("created_at"),
    recommendedSceneIds = json.strings("recommended_scene_ids"),
)

/**
 * Fields and their options are parsed in nested passes. A missing validation_rules becomes an
 * empty JSONObject, so callers never get null there.
 */
internal fun parseScene(json: JSONObject) = Scene(
    id = json.optString("id"),
    name = json.optString("name"),
    category = json.optString("category"),
    description = json.optString("description"),
    icon = json.optString("icon"),
    enabled = json.optBoolean("enabled"),
    fields = json.optJSONArray("fields")?.objects()?.map { field ->
        FormField(
            id = field.optString("id"),
            label = field.optString("label"),
            description = field.optString("description"),
            type = field.optString("type"),
            required = field.optBoolean("required"),
            defaultValue = field.valueOrNull("default_value"),
            options = field.optJSONArray("options")?.objects()?.map { option ->
                FieldOption(value = option.optString("value"), label = option.optString("label"))
            } ?: emptyList(),
            validationRules = field.optJSONObject("validation_rules") ?: JSONObject(),
        )
    } ?: emptyList(),
)

/**
 * version defaults to 0 when missing, and that number is what saveForm, action and the tax calls
 * send as expected_version.
 */
internal fun parseTransaction(json: JSONObject) = Transaction(
    id = json.optString("id"),
    sceneId = json.optString("scene_id"),
    title = json.optString("title"),
    status = json.optString("status"),
    stage = json.optString("stage"),
    actor = json.optString("actor"),
    version = json.optInt("version"),
    fields = json.optJSONArray("fields")?.objects()?.map { field ->
        FieldValue(
            id = field.optString("id"),
            value = field.valueOrNull("value"),
            maskedValue = field.stringOrNull("masked_value"),
        )
    } ?: emptyList(),
    result = json.optJSONObject("result") ?: JSONObject(),
    updatedAt = json.optString("updated_at"),
)

/**
 * readAt and transactionId are null when their keys are absent or hold JSON null, while the other
 * strings fall back to "".
 */
internal fun parseNotification(json: JSONObject) = NotificationItem(
    id = json.optString("id"),
    type = json.optString("type"),
    title = json.optString("title"),
    body = json.optString("body"),
    readAt = json.stringOrNull("read_at"),
    createdAt = json.optString("created_at"),
    transactionId = json.stringOrNull("transaction_id"),
)

internal fun parseComplaint(json: JSONObject) = Complaint(
    id = json.optString("id"),
    reportType = json.optString("report_type"),
    content = json.optString("content"),
    contactPreference = json.optString("contact_preference"),
    transactionId = json.stringOrNull("transaction_id"),
    conversationId = json.stringOrNull("conversation_id"),
    status = json.optString("status"),
    handlingNote = json.stringOrNull("handling_note"),
    handledAt = json.stringOrNull("handled_at"),
    createdAt = json.optString("created_at"),
    updatedAt = json.optString("updated_at"),
)

/**
 * entitlement is null unless an object is present. Its counts stay null when missing, unlike the
 * optInt reads that give 0 elsewhere.
 */
internal fun parseServiceProduct(json: JSONObject) = ServiceProduct(
    code = json.optString("code"),
    paymentAvailable = json.optBoolean("payment_available"),
    entitlement = json.optJSONObject("entitlement")?.let { entitlement ->
        ServiceEntitlement(
            status = entitlement.optString("status"),
            startsAt = entitlement.stringOrNull("starts_at"),
            expiresAt = entitlement.stringOrNull("expires_at"),
            activeCount = entitlement.intOrNull("active_count"),
            unboundCount = entitlement.intOrNull("unbound_count"),
        )
    },
)

internal fun parseUserServiceEntitlement(json: JSONObject) = UserServiceEntitlement(
    id = json.optString("id"),
    productCode = json.optString("product_code"),
    productName = json.stringOrNull("product_name"),
    status = json.optString("status"),
    startsAt = json.stringOrNull("starts_at"),
    expiresAt = json.stringOrNull("expires_at"),
    bindingStatus = json.optString("binding_status"),
    boundEnterpriseName = json.stringOrNull("bound_enterprise_name"),
    maskedTaxpayerId = json.stringOrNull("masked_taxpayer_id"),
    boundAt = json.stringOrNull("bound_at"),
    inUse = json.optBoolean("in_use"),
)

/**
 * Missing counts and benefit days read as 0.
 */
internal fun parseReferralInfo(json: JSONObject) = ReferralInfo(
    code = json.optString("code"),
    inviteeBenefitDays = json.optInt("invitee_benefit_days"),
    referrerBenefitDays = json.optInt("referrer_benefit_days"),
    successfulInvites = json.optInt("successful_invites"),
)

internal fun parseReferralValidation(json: JSONObject) = ReferralValidation(
    valid = json.optBoolean("valid"),
    benefitText = json.optString("benefit_text"),
)

/**
 * Both payment payloads are optional, so a response may carry either, both or neither. Each WeChat
 * parameter is read as a string, and the JSON key package is stored as packageValue.
 */
internal fun parsePaymentOrder(json: JSONObject) = PaymentOrder(
    id = json.optString("id"),
    channel = json.optString("channel"),
    status = json.optString("status"),
    appOrderString = json.stringOrNull("app_order_string"),
    wechatAppPayParams = json.optJSONObject("wechat_app_pay_params")?.let { params ->
        WechatAppPayParams(
            appId = params.optString("app_id"),
            partnerId = params.optString("partner_id"),
            prepayId = params.optString("prepay_id"),
            packageValue = params.optString("package"),
            nonceStr = params.optString("nonce_str"),
            timeStamp = params.optString("timestamp"),
            sign = params.optString("sign"),
        )
    },
    expiresAt = json.stringOrNull("expires_at"),
    entitlementExpiresAt = json.stringOrNull("entitlement_expires_at"),
)
