package com.sollelix.xiaozhi

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What starting a scene asks of the user first: to buy a plan, or whether to go on with the scene's draft. */
internal sealed interface SceneStart {
    data object NoPlan : SceneStart
    class Draft(val scene: Scene, val draft: Transaction) : SceneStart
}

/** Starting a scene needs an active plan; an unfinished draft of it is offered before a new one is made. */
internal suspend fun AppState.startScene(scene: Scene, ask: (SceneStart) -> Unit) {
    if (api.serviceEntitlements().none { it.status == "active" }) return ask(SceneStart.NoPlan)
    val draft = api.resumableDraft(scene.id)
    if (draft != null) ask(SceneStart.Draft(scene, draft)) else startNewTransaction(scene)
}

internal suspend fun AppState.startNewTransaction(scene: Scene) {
    val transaction = api.createTransaction(scene.id, selectedConversation?.id)
    openFromHere(transaction, scene)
}

internal fun AppState.openFromHere(transaction: Transaction, scene: Scene) {
    transactionBackScreen = screen
    openTransactionInternal(transaction, scene)
}

internal fun AppState.loadTransactions() = launchAction { replaceWith(transactions, api.transactions()) }

internal fun AppState.showTransaction(transaction: Transaction) {
    selectedTransaction = transaction
    val index = transactions.indexOfFirst { it.id == transaction.id }
    if (index >= 0) transactions[index] = transaction
}

/** Reloads the open transaction, and its filing once the portal has filled one in. */
internal suspend fun AppState.refreshTransaction() {
    val transaction = api.transaction(selectedTransaction?.id ?: return)
    showTransaction(transaction)
    taxDetail = if (transaction.stage in FILING_STAGES) runCatching { api.taxFiling(transaction.id) }.getOrNull() else null
}

private val FILING_STAGES = setOf("review", "submitted")

/**
 * One server step of the open transaction. A version conflict (409) reloads the transaction, so the
 * user sees what changed and the next try carries the current version; the server's message shows.
 */
internal suspend fun AppState.transactionStep(step: suspend (Transaction) -> Transaction) {
    val current = selectedTransaction ?: return
    val next = try {
        step(current)
    } catch (exception: ApiException) {
        if (exception.statusCode == 409) runCatching { refreshTransaction() }
        throw exception
    }
    showTransaction(next)
    if (next.stage in FILING_STAGES) taxDetail = runCatching { api.taxFiling(next.id) }.getOrNull()
}

internal suspend fun AppState.uploadTaxMaterial(resolver: ContentResolver, uri: Uri) {
    val transaction = selectedTransaction ?: return
    val bytes = withContext(Dispatchers.IO) { readTaxMaterialBytes(resolver, uri) }
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    } ?: uri.lastPathSegment ?: "material"
    api.uploadAttachment(name, resolver.getType(uri) ?: "application/octet-stream", bytes, transactionId = transaction.id, purpose = "tax_material")
    refreshTransaction()
    notice = "材料已上传"
}

/** The text a field's input starts with: the saved value, else the default; a masked field starts empty. */
internal fun fieldText(field: FormField, saved: FieldValue?): String {
    if (saved?.maskedValue != null) return ""
    return when (val value = saved?.value ?: field.defaultValue) {
        null -> ""
        is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
        else -> value.toString()
    }
}

/** What saveForm sends: numbers as numbers, blank as null; a masked field left blank is not sent, so it stays. */
internal fun formValues(fields: List<FormField>, texts: Map<String, String>, saved: List<FieldValue>): Map<String, Any?> =
    fields.mapNotNull { field ->
        val text = texts[field.id].orEmpty().trim()
        when {
            text.isEmpty() && saved.any { it.id == field.id && it.maskedValue != null } -> null
            text.isEmpty() -> field.id to null
            field.type == "number" -> field.id to (text.toLongOrNull() ?: text.toDoubleOrNull() ?: text)
            else -> field.id to text
        }
    }.toMap()

/** The first rule the text breaks, as the message to show; null when it passes. A masked field may stay blank. */
internal fun fieldError(field: FormField, text: String, masked: Boolean): String? {
    val value = text.trim()
    val rules = field.validationRules
    if (value.isEmpty()) return if (field.required && !masked) "请填写${field.label}" else null
    return when (field.type) {
        "select" -> if (field.options.none { it.value == value }) "${field.label}的选项无效" else null
        "number" -> {
            val number = value.toBigDecimalOrNull()
            when {
                number == null -> "${field.label}应为数字"
                rules.has("min") && number < rules.get("min").toString().toBigDecimal() -> "${field.label}不能小于${rules.get("min")}"
                rules.has("max") && number > rules.get("max").toString().toBigDecimal() -> "${field.label}不能大于${rules.get("max")}"
                else -> null
            }
        }
        else -> when {
            rules.has("min_length") && value.length < rules.getInt("min_length") -> "${field.label}至少 ${rules.getInt("min_length")} 个字符"
            rules.has("max_length") && value.length > rules.getInt("max_length") -> "${field.label}最多 ${rules.getInt("max_length")} 个字符"
            rules.has("pattern") && !value.matches(Regex(rules.getString("pattern"))) -> rules.optString("message", "${field.label}格式不正确")
            else -> null
        }
    }
}

/** The evidence file's type, told from its first bytes: the portal answers PNG or JPEG. */
internal fun evidenceType(bytes: ByteArray): EvidenceType =
    if (bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) EvidenceType("image/jpeg", "jpg")
    else EvidenceType("image/png", "png")

/** Saves the portal screenshot to the pictures collection and gives its address there. */
internal fun saveEvidence(context: Context, bytes: ByteArray, name: String): Uri {
    val type = evidenceType(bytes)
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "$name.${type.extension}")
        put(MediaStore.Images.Media.MIME_TYPE, type.mime)
        if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Xiaozhi")
    }
    val resolver = context.contentResolver
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    uri?.let { resolver.openOutputStream(it) }?.use { it.write(bytes) } ?: throw ApiException("file_save_failed", "截图保存失败")
    return uri
}

internal fun shareEvidence(context: Context, bytes: ByteArray, name: String) {
    val send = Intent(Intent.ACTION_SEND).setType(evidenceType(bytes).mime)
        .putExtra(Intent.EXTRA_STREAM, saveEvidence(context, bytes, name)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, "分享税局截图").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
