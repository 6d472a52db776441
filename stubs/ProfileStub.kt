// A stand-in for the Xiaozhi backend's own-account endpoints: profile changes, phone binding with the SMS codes
// the sign-in area sends, and deactivation, on the in-memory accounts.
package com.sollelix.xiaozhi.stubs

import java.util.concurrent.ConcurrentHashMap

class ProfileStub(server: StubServer) {
    private val accounts = server.accounts
    private val auth = server.auth
    /** Phone -> the code last used here, so a code binds or confirms once. */
    private val usedCodes = ConcurrentHashMap<String, String>()

    init {
        server.route("PATCH", "/users/me") { call ->
            val user = call.user()
            // A field that is present must be a string; absent fields stay as they are.
            fun field(name: String): String? = if (!call.body.has(name)) null else
                call.body.opt(name) as? String ?: throw StubError(422, "validation_error", "$name 格式不正确")
            val name = field("display_name")?.trim()
            if (name != null && name.length !in 1..32) throw StubError(422, "validation_error", "昵称需为 1 至 32 个字符")
            val email = field("email")?.trim()
            if (email != null) {
                if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw StubError(422, "validation_error", "邮箱格式不正确")
                if (accounts.byEmail(email).let { it != null && it.id != user.id }) throw StubError(409, "email_taken", "该邮箱已被其他账号使用")
            }
            val password = field("password")
            if (password != null) {
                if (password.length !in 8..64) throw StubError(422, "password_invalid", "密码需为 8 至 64 位")
                if (password != field("password_confirmation")) throw StubError(422, "password_mismatch", "两次输入的密码不一致")
            }
            name?.let { user.displayName = it }
            email?.let { user.email = it }
            password?.let { user.password = it }
            jsonResponse(user.json())
        }
        server.route("POST", "/users/me/phone") { call ->
            val user = call.user()
            val phone = call.required("phone").takeIf { it.matches(Regex("1\\d{10}")) }
                ?: throw StubError(400, "invalid_phone", "请输入正确的手机号")
            useCode(phone, call.required("code"))
            if (accounts.byPhone(phone).let { it != null && it.id != user.id }) throw StubError(409, "phone_taken", "该手机号已绑定其他账号")
            user.phone = phone
            jsonResponse(user.json())
        }
        server.route("POST", "/users/me/deactivate") { call ->
            val user = call.user()
            if (call.body.optString("confirmation") != "DELETE") throw StubError(422, "confirmation_required", "请输入 DELETE 确认注销")
            val password = user.password
            if (password != null) {
                if (call.body.opt("password") != password) throw StubError(400, "password_invalid", "当前密码不正确")
            } else {
                useCode(user.phone ?: throw StubError(400, "sms_code_invalid", "验证码错误或已过期"), call.body.optString("sms_code"))
            }
            accounts.users.remove(user.id)
            accounts.signOut(call)
        }
    }

    private fun useCode(phone: String, code: String) {
        if (auth.lastSmsCode(phone) != code || usedCodes.put(phone, code) == code) {
            throw StubError(400, "sms_code_invalid", "验证码错误或已过期")
        }
    }
}
