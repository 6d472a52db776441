// A stand-in for the Xiaozhi backend's sign-in endpoints, the SMS gateway (codes are printed to the
// console) and WeChat's code exchange (a WeChat code stands for the WeChat account it came from).
package com.sollelix.xiaozhi.stubs

import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class AuthStub(server: StubServer) {
    private class Code(val code: String, val expiresAt: Long)

    private val accounts = server.accounts
    private val random = SecureRandom()
    private val smsCodes = ConcurrentHashMap<String, Code>()
    private val wechatStates = ConcurrentHashMap.newKeySet<String>()
    private val bindingTokens = ConcurrentHashMap<String, String>()
    /** WeChat code -> id of the user it is linked to. */
    val wechatLinks = ConcurrentHashMap<String, String>()
    var smsLifetimeMillis = 5 * 60_000L
    /** Test hook: the state of the last /auth/wechat/prepare, which a WeChat answer must carry. */
    @Volatile var lastWechatState: String? = null
        private set

    /** Test hook: the code last sent to this phone, while it is valid. */
    fun lastSmsCode(phone: String): String? =
        smsCodes[phone]?.takeIf { it.expiresAt > System.currentTimeMillis() }?.code

    init {
        server.route("POST", "/auth/login") { call ->
            val user = accounts.byEmail(call.required("email"))
            if (user?.password == null || user.password != call.required("password")) {
                throw StubError(401, "invalid_credentials", "邮箱或密码错误")
            }
            accounts.signIn(user)
        }
        server.route("POST", "/auth/register") { call ->
            val email = call.required("email")
            if (!email.contains('@')) throw StubError(400, "validation_error", "邮箱格式不正确")
            if (accounts.byEmail(email) != null) throw StubError(409, "email_taken", "该邮箱已注册，请直接登录")
            accounts.signIn(accounts.addUser(call.required("display_name"), email, call.required("password")))
        }
        server.route("POST", "/auth/sms/send") { call ->
            val phone = phone(call)
            val code = "%06d".format(random.nextInt(1_000_000))
            smsCodes[phone] = Code(code, System.currentTimeMillis() + smsLifetimeMillis)
            println("[stub SMS gateway] $phone 验证码 $code")
            jsonResponse(JSONObject().put("retry_after", 60))
        }
        server.route("POST", "/auth/sms/verify") { call ->
            val phone = checkSms(call)
            accounts.signIn(accounts.byPhone(phone) ?: accounts.addUser("用户" + phone.takeLast(4), phone = phone))
        }
        server.route("POST", "/auth/wechat/prepare") {
            val state = UUID.randomUUID().toString()
            wechatStates += state
            lastWechatState = state
            jsonResponse(JSONObject().put("app_id", "wx5d0f5b6a6c3e2a10").put("scope", "snsapi_userinfo").put("state", state))
        }
        server.route("POST", "/auth/wechat/login") { call ->
            val code = call.required("code")
            if (!wechatStates.remove(call.required("state"))) throw StubError(400, "wechat_state_invalid", "微信授权已失效，请重试")
            // Here a WeChat code is a lasting key for the account and is accepted again on every
            // later login, whereas a WeChat OAuth code is single-use, expires within minutes and
            // is exchanged for the account's openid.
            val user = wechatLinks[code]?.let { accounts.users[it] }
            if (user != null) {
                accounts.signIn(user, JSONObject().put("user", user.json()))
            } else {
                val token = UUID.randomUUID().toString()
                bindingTokens[token] = code
                jsonResponse(JSONObject().put("binding_token", token))
            }
        }
        server.route("POST", "/auth/wechat/bind-phone") { call ->
            val token = call.required("binding_token")
            val wechatCode = bindingTokens[token] ?: throw StubError(400, "wechat_binding_invalid", "微信绑定已失效，请重新授权")
            val phone = checkSms(call)
            bindingTokens.remove(token)
            val user = accounts.byPhone(phone) ?: accounts.addUser("微信用户" + phone.takeLast(4), phone = phone)
            wechatLinks[wechatCode] = user.id
            accounts.signIn(user)
        }
        server.route("POST", "/auth/refresh") { call -> accounts.refresh(call) }
        server.route("POST", "/auth/logout") { call -> accounts.signOut(call) }
        server.route("GET", "/users/me") { call -> jsonResponse(call.user().json()) }
    }

    private fun phone(call: StubCall): String = call.required("phone").takeIf { it.matches(Regex("1\\d{10}")) }
        ?: throw StubError(400, "invalid_phone", "请输入正确的手机号")

    /** Checks and uses up the SMS code of the call's phone. */
    private fun checkSms(call: StubCall): String {
        val phone = phone(call)
        if (lastSmsCode(phone).let { it == null || it != call.required("code") }) {
            throw StubError(400, "sms_code_invalid", "验证码错误或已过期")
        }
        smsCodes.remove(phone)
        return phone
    }
}
