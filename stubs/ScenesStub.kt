// A stand-in for the Xiaozhi backend's scene catalogue and transactions, and for the tax bureau's
// portal behind the zero-filing scene (a server we lack): each portal step is computed from the input,
// and the portal screenshot is a PNG drawn from the transaction's data. Everything is held in memory.
package com.sollelix.xiaozhi.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class ScenesStub(private val server: StubServer) {
    private class Tx(val userId: String, val json: JSONObject, val values: JSONObject = JSONObject())
    class StoredFile(val userId: String, val mime: String, val bytes: ByteArray)

    val scenes: List<JSONObject> = catalogue()
    private val txs = ConcurrentHashMap<String, Tx>()
    /** "userId|key" -> the answer given for that idempotency key. */
    private val replies = ConcurrentHashMap<String, JSONObject>()
    val files = ConcurrentHashMap<String, StoredFile>()
    /** Test hook: transaction id -> the SMS code the portal last sent for it. */
    val smsCodes = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()

    init {
        scenes.forEach { server.sceneNames[it.getString("id")] = it.getString("name") }
        server.route("GET", "/scenes") { call -> call.user(); jsonResponse(JSONArray(scenes)) }
        server.route("GET", "/scenes/*") { call -> call.user(); jsonResponse(scene(call.params[0])) }
        server.route("GET", "/transactions") { call ->
            val id = call.user().id
            jsonResponse(JSONArray(txs.values.filter { it.userId == id && !it.json.has("deleted") }
                .map { it.json }.sortedByDescending { it.getString("updated_at") }))
        }
        server.route("GET", "/transactions/resumable-draft") { call ->
            val id = call.user().id
            val sceneId = call.query("scene_id") ?: throw StubError(400, "validation_error", "缺少 scene_id")
            val draft = txs.values.filter { it.userId == id && it.json.optString("scene_id") == sceneId && it.json.optString("status") == "draft" && !it.json.has("deleted") }
                .maxByOrNull { it.json.getString("updated_at") }
            jsonResponse(draft?.json ?: "null")
        }
        server.route("GET", "/transactions/*") { call -> jsonResponse(tx(call).json) }
        server.route("DELETE", "/transactions/*") { call ->
            val tx = tx(call)
            if (tx.json.getString("status") !in FINAL) throw StubError(409, "transaction_active", "事务仍在办理中，请先取消")
            tx.json.put("deleted", true)
            jsonResponse(JSONObject())
        }
        server.route("POST", "/transactions") { call ->
            val user = call.user()
            once(user.id, call) {
                val scene = scene(call.required("scene_id"))
                if (!scene.getBoolean("enabled")) throw StubError(422, "scene_unavailable", "该事项暂未开放")
                if (!server.plans.hasActivePlan(user.id)) throw StubError(403, "entitlement_required", "尚未购买套餐，请先购买")
                val id = "t-${UUID.randomUUID()}"
                val tx = Tx(user.id, JSONObject().put("id", id).put("scene_id", scene.getString("id")).put("title", scene.getString("name"))
                    .put("conversation_id", call.body.opt("conversation_id")).put("version", 0))
                scene.getJSONArray("fields").objects().forEach { field ->
                    field.opt("default_value").takeIf { it != JSONObject.NULL }?.let { tx.values.put(field.getString("id"), it) }
                }
                txs[id] = tx
                move(tx, "draft", "form", "user", JSONObject())
            }.let { jsonResponse(it, 201) }
        }
        server.route("PATCH", "/transactions/*/form-data") { call ->
            val tx = tx(call)
            checkVersion(tx, call)
            if (tx.json.getString("status") != "draft") throw StubError(409, "transaction_locked", "事务已开始办理，资料不能再修改")
            val values = call.body.optJSONObject("values") ?: JSONObject()
            val fields = scene(tx.json.getString("scene_id")).getJSONArray("fields").objects().associateBy { it.getString("id") }
            for (key in values.keys()) {
                val field = fields[key] ?: throw StubError(422, "validation_error", "未知字段 $key")
                val value = values.get(key)
                if (value == JSONObject.NULL || value.toString().isBlank()) tx.values.remove(key)
                else { invalid(field, value)?.let { throw StubError(422, "validation_error", it) }; tx.values.put(key, value) }
            }
            jsonResponse(bump(tx))
        }
        server.route("POST", "/transactions/*/actions") { call ->
            val tx = tx(call)
            jsonResponse(once(tx.userId, call) { checkVersion(tx, call); act(tx, call.required("action")) })
        }
        server.route("POST", "/transactions/*/tax-credentials") { call ->
            val tx = tx(call)
            jsonResponse(once(tx.userId, call) { checkVersion(tx, call); credentials(tx, call.body) })
        }
        server.route("POST", "/transactions/*/sms-code") { call ->
            val tx = tx(call)
            jsonResponse(once(tx.userId, call) { checkVersion(tx, call); smsCode(tx, call.body) })
        }
        server.route("GET", "/transactions/*/tax-filing") { call ->
            jsonResponse(tx(call).json.getJSONObject("result").optJSONObject("tax_filing") ?: throw StubError(404, "tax_filing_not_found", "暂无申报数据"))
        }
        server.route("GET", "/files/*/download") { call ->
            val file = files[call.params[0]]?.takeIf { it.userId == call.user().id } ?: throw StubError(404, "file_not_found", "文件不存在")
            MockResponse().setHeader("Content-Type", file.mime).setBody(okio.Buffer().write(file.bytes))
        }
    }

    /** Whether the transaction is the user's (a complaint may link it). */
    fun owns(userId: String, transactionId: String) = txs[transactionId]?.let { it.userId == userId && !it.json.has("deleted") } == true

    /** Lists an uploaded tax material (the files area's answer) on the user's transaction. */
    fun attachMaterial(userId: String, transactionId: String, file: JSONObject) {
        val tx = txs[transactionId]?.takeIf { owns(userId, transactionId) } ?: throw StubError(404, "transaction_not_found", "事务不存在")
        val result = tx.json.getJSONObject("result")
        result.put("materials", (result.optJSONArray("materials") ?: JSONArray()).put(file))
        bump(tx)
    }

    private fun scene(id: String) = scenes.firstOrNull { it.getString("id") == id } ?: throw StubError(404, "scene_not_found", "事项不存在")

    private fun tx(call: StubCall): Tx {
        val user = call.user()
        return txs[call.params[0]]?.takeIf { it.userId == user.id && !it.json.has("deleted") }
            ?: throw StubError(404, "transaction_not_found", "事务不存在")
    }

    private fun checkVersion(tx: Tx, call: StubCall) {
        if (call.body.optInt("expected_version", -1) != tx.json.getInt("version")) {
            throw StubError(409, "version_conflict", "事务已在别处更新，已为您刷新，请核对后重试")
        }
    }

    /** The answer of an idempotency key already seen, else the work's answer, kept under the key. */
    private fun once(userId: String, call: StubCall, work: () -> JSONObject): JSONObject {
        val key = "$userId|${call.required("idempotency_key")}"
        replies[key]?.let { return it }
        return JSONObject(work().toString()).also { replies[key] = it }
    }

    private fun move(tx: Tx, status: String, stage: String, actor: String, result: JSONObject): JSONObject {
        tx.json.put("status", status).put("stage", stage).put("actor", actor).put("result", result)
        return bump(tx)
    }

    /** A new version with the answered fields: sensitive values only as their mask. */
    private fun bump(tx: Tx): JSONObject {
        val sensitive = scene(tx.json.getString("scene_id")).getJSONArray("fields").objects()
            .filter { it.getJSONObject("validation_rules").optBoolean("sensitive") }.map { it.getString("id") }
        val fields = JSONArray()
        tx.values.keys().forEach { key ->
            val value = tx.values.get(key)
            fields.put(if (key in sensitive) JSONObject().put("id", key).put("value", JSONObject.NULL).put("masked_value", mask(value.toString()))
            else JSONObject().put("id", key).put("value", value).put("masked_value", JSONObject.NULL))
        }
        return tx.json.put("fields", fields).put("version", tx.json.getInt("version") + 1).put("updated_at", Instant.now().toString())
    }

    private fun act(tx: Tx, action: String): JSONObject {
        val status = tx.json.getString("status")
        val stage = tx.json.getString("stage")
        val tax = tx.json.getString("scene_id") == TAX_SCENE
        val result = tx.json.getJSONObject("result")
        return when {
            action == "cancel" && status !in FINAL -> move(tx, "cancelled", "cancelled", "user", result)
            action == "start" && status == "draft" -> {
                scene(tx.json.getString("scene_id")).getJSONArray("fields").objects().forEach { field ->
                    val value = tx.values.opt(field.getString("id"))
                    if (value == null && field.getBoolean("required")) throw StubError(422, "validation_error", "请填写${field.getString("label")}")
                    value?.let { v -> invalid(field, v)?.let { throw StubError(422, "validation_error", it) } }
                }
                if (tax) move(tx, "in_progress", "tax_login", "user", JSONObject().put("message", "请登录电子税务局"))
                else move(tx, "awaiting_confirmation", "review", "user", JSONObject().put("message", "资料已生成，请核对后提交"))
            }
            action == "submit" && stage == "tax_declare" -> {
                val filing = filing(tx)
                val png = screenshot(tx, filing)
                val fileId = "f-${UUID.randomUUID()}"
                files[fileId] = StoredFile(tx.userId, "image/png", png)
                filing.put("screenshot_file_id", fileId)
                move(tx, "awaiting_confirmation", "review", "user", result.put("tax_filing", filing).put("message", "申报表已填写，请核对税局截图后确认提交"))
            }
            action == "confirm" && stage == "review" -> {
                // The receipt number comes from the local clock rather than from the tax bureau,
                // and no filing leaves this stub.
                val receipt = "SB" + System.currentTimeMillis()
                result.optJSONObject("tax_filing")?.put("status", "submitted")?.put("receipt_no", receipt)
                move(tx, "submitted", "submitted", "system", result.put("message", "已提交，回执号 $receipt")).also {
                    server.notify(tx.userId, "transaction_submitted", "事务已提交", "${tx.json.getString("title")}已提交，回执号 $receipt", tx.json.getString("id"))
                }
            }
            else -> throw StubError(409, "action_not_allowed", "当前状态不能执行该操作")
        }
    }

    /** The portal's sign-in: an operator id (mobile or 18-char id) and a password of 6+ characters; it then sends an SMS code. */
    private fun credentials(tx: Tx, body: JSONObject): JSONObject {
        if (tx.json.getString("stage") !in setOf("tax_login", "tax_sms")) throw StubError(409, "action_not_allowed", "当前状态不能登录税局")
        val operator = body.optString("operator_identifier").trim()
        if (!operator.matches(Regex("1\\d{10}|\\d{17}[0-9X]"))) throw StubError(422, "tax_login_failed", "税局账号应为手机号或身份证号")
        // Any password of 6 or more characters passes, and none is checked against an account,
        // unlike the tax portal, which verifies the password.
        if (body.optString("password").length < 6) throw StubError(422, "tax_login_failed", "税局登录密码错误")
        if (body.optString("identity_type") !in IDENTITIES) throw StubError(422, "tax_login_failed", "请选择办税身份")
        val batch = "rb-${UUID.randomUUID()}"
        // No SMS is sent: the random six-digit code is only kept in smsCodes for tests to read,
        // even though the answer says the bureau sent one.
        smsCodes[tx.json.getString("id")] = "%06d".format(random.nextInt(1_000_000))
        val phone = if (operator.length == 11) operator.take(3) + "****" + operator.takeLast(4) else "预留手机号"
        val transaction = move(tx, "in_progress", "tax_sms", "user", JSONObject().put("request_batch", batch)
            .put("message", "税局已向 $phone 发送验证码"))
        return JSONObject().put("transaction", transaction).put("request_batch", batch)
    }

    private fun smsCode(tx: Tx, body: JSONObject): JSONObject {
        val result = tx.json.getJSONObject("result")
        if (tx.json.getString("stage") != "tax_sms" || body.optString("request_batch") != result.optString("request_batch")) {
            throw StubError(409, "sms_batch_invalid", "验证码已失效，请重新登录税局")
        }
        if (body.optString("code") != smsCodes[tx.json.getString("id")]) throw StubError(422, "sms_code_invalid", "短信验证码不正确")
        val transaction = move(tx, "in_progress", "tax_declare", "user", JSONObject().put("message", "税局已登录，继续办理以填写申报表"))
        server.notify(tx.userId, "transaction_step", "税局登录成功", "${tx.json.getString("title")}可以继续办理", tx.json.getString("id"))
        return JSONObject().put("transaction", transaction)
    }

    /** A small-scale taxpayer's quarterly VAT: exempt up to 300,000 of sales, else 1%; surcharges 12% of the VAT, halved. */
    private fun filing(tx: Tx): JSONObject {
        val sales = BigDecimal(tx.values.optString("sales", "0")).setScale(2, java.math.RoundingMode.HALF_UP)
        val vat = if (sales > BigDecimal(300_000)) sales.multiply(BigDecimal("0.01")).setScale(2, java.math.RoundingMode.HALF_UP) else BigDecimal.ZERO.setScale(2)
        val surcharge = vat.multiply(BigDecimal("0.06")).setScale(2, java.math.RoundingMode.HALF_UP)
        return JSONObject().put("period", tx.values.optString("period")).put("taxpayer_name", tx.values.optString("taxpayer_name"))
            .put("zero_filing", sales.signum() == 0).put("status", "pending_confirmation")
            .put("items", JSONArray().put(JSONObject().put("name", "增值税").put("base", sales.toPlainString()).put("amount", vat.toPlainString()))
                .put(JSONObject().put("name", "附加税费").put("base", vat.toPlainString()).put("amount", surcharge.toPlainString())))
            .put("total", vat.add(surcharge).toPlainString())
    }

    /** The portal page after filling in the declaration, drawn from the transaction's data (ASCII: the JVM has no CJK font here). */
    private fun screenshot(tx: Tx, filing: JSONObject): ByteArray {
        val image = BufferedImage(480, 300, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE; g.fillRect(0, 0, 480, 300)
        g.color = Color(0xB0, 0x1E, 0x23); g.fillRect(0, 0, 480, 44)
        g.color = Color.WHITE; g.drawString("Electronic Tax Bureau  -  VAT return (small-scale)", 16, 28)
        g.color = Color.DARK_GRAY
        val lines = listOf("Taxpayer ID: ${mask(tx.values.optString("taxpayer_id"))}", "Period: ${filing.getString("period")}") +
            filing.getJSONArray("items").objects().mapIndexed { i, item -> "Item ${i + 1}: base ${item.getString("base")}  tax ${item.getString("amount")}" } +
            listOf("Total due: ${filing.getString("total")}", "Transaction: ${tx.json.getString("id")}", "Filled at: ${Instant.now()}")
        lines.forEachIndexed { i, line -> g.drawString(line, 24, 80 + i * 28) }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    companion object {
        const val TAX_SCENE = "tax_zero_filing"
        val FINAL = setOf("cancelled", "submitted")
        val IDENTITIES = setOf("legal_person", "finance_officer", "tax_agent")

        fun mask(value: String) = if (value.length <= 8) "****" else value.take(4) + "*".repeat(value.length - 8) + value.takeLast(4)

        private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

        /** The reason a value breaks the field's type or rules, or null. */
        fun invalid(field: JSONObject, value: Any): String? {
            val label = field.getString("label")
            val rules = field.getJSONObject("validation_rules")
            val text = value.toString()
            return when (field.getString("type")) {
                "select" -> if (field.getJSONArray("options").objects().none { it.getString("value") == text }) "${label}的选项无效" else null
                "number" -> {
                    val n = text.toBigDecimalOrNull()
                    when {
                        n == null -> "${label}应为数字"
                        rules.has("min") && n < BigDecimal(rules.get("min").toString()) -> "${label}不能小于${rules.get("min")}"
                        rules.has("max") && n > BigDecimal(rules.get("max").toString()) -> "${label}不能大于${rules.get("max")}"
                        else -> null
                    }
                }
                else -> when {
                    rules.has("min_length") && text.length < rules.getInt("min_length") -> "${label}至少 ${rules.getInt("min_length")} 个字符"
                    rules.has("max_length") && text.length > rules.getInt("max_length") -> "${label}最多 ${rules.getInt("max_length")} 个字符"
                    rules.has("pattern") && !text.matches(Regex(rules.getString("pattern"))) -> rules.optString("message", "${label}格式不正确")
                    else -> null
                }
            }
        }

        private fun field(id: String, label: String, type: String, required: Boolean, description: String = "", default: Any? = null,
                          options: List<Pair<String, String>> = emptyList(), rules: JSONObject = JSONObject()) =
            JSONObject().put("id", id).put("label", label).put("description", description).put("type", type).put("required", required)
                .put("default_value", default ?: JSONObject.NULL).put("validation_rules", rules)
                .put("options", JSONArray(options.map { JSONObject().put("value", it.first).put("label", it.second) }))

        private fun scene(id: String, name: String, category: String, description: String, icon: String, enabled: Boolean, vararg fields: JSONObject) =
            JSONObject().put("id", id).put("name", name).put("category", category).put("description", description).put("icon", icon)
                .put("enabled", enabled).put("fields", JSONArray(fields.toList()))

        private val creditCode = field("taxpayer_id", "统一社会信用代码", "text", true, "18 位，保存后仅显示脱敏信息",
            rules = JSONObject().put("pattern", "[0-9A-Z]{18}").put("message", "统一社会信用代码应为 18 位数字或大写字母").put("sensitive", true))
        private val companyName = field("taxpayer_name", "纳税人名称", "text", true, rules = JSONObject().put("min_length", 2).put("max_length", 60))

        /** Two live, two in beta (open, marked in the description), two coming (closed until the annual report season). */
        private fun catalogue() = listOf(
            scene(TAX_SCENE, "小规模纳税人季度申报", "税务", "季度增值税及附加税费申报，无收入时零申报", "tax", true, companyName, creditCode,
                field("period", "所属期", "select", true, default = "2026Q3", options = listOf("2026Q3" to "2026 年第三季度", "2026Q2" to "2026 年第二季度")),
                field("sales", "本期销售额（元）", "number", true, "无收入填 0", 0, rules = JSONObject().put("min", 0).put("max", 5_000_000)),
                field("contact_phone", "联系人手机号", "text", false, rules = JSONObject().put("pattern", "1\\d{10}").put("message", "请输入 11 位手机号"))),
            scene("invoice_apply", "发票申领", "发票", "申领增值税普通发票或专用发票", "invoice", true, companyName,
                field("invoice_type", "发票种类", "select", true, default = "normal", options = listOf("normal" to "增值税普通发票", "special" to "增值税专用发票")),
                field("quantity", "申领数量（份）", "number", true, default = 25, rules = JSONObject().put("min", 1).put("max", 100))),
            scene("social_insurance", "社保费申报", "社保", "内测中：单位社保费月度申报", "shield", true, companyName, creditCode,
                field("headcount", "参保人数", "number", true, rules = JSONObject().put("min", 1).put("max", 500))),
            scene("invoice_check", "发票查验", "发票", "内测中：批量查验收到的发票", "invoice", true,
                field("invoice_number", "发票号码", "text", true, rules = JSONObject().put("pattern", "\\d{8}|\\d{20}").put("message", "发票号码应为 8 位或 20 位数字"))),
            scene("annual_report", "年报信息填报", "工商企业年报", "即将开放：企业年度报告填报", "building", false),
            scene("annual_publicity", "年报公示核对", "工商企业年报", "即将开放：核对年报公示信息", "building", false),
        )
    }
}
