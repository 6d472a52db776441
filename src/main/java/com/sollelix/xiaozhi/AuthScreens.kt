/*
 * Draws the sign-in page and turns its input into calls on AppState, which owns busy, consent, the
 * error, the exit reason and the WeChat phone-binding token. LoginScreen keeps the form text and
 * the SMS resend countdown in local state. LoginMethodSwitch chooses between the sms and email
 * forms, and a non-null binding token swaps both for a phone-binding form that reuses the same
 * phone, code and countdown. WeChat results come back through a listener that LoginScreen sets on
 * WechatBridge, and the privacy page replaces the whole screen until it is closed. The small
 * helpers give the fields, buttons and busy spinner a shared look.
 */
package com.sollelix.xiaozhi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Filled style for the main action of each form: ink with onInk content when enabled, and
 * surfaceSoft with muted content when disabled. Callers disable these buttons while state.busy is
 * set, so a running request always shows the disabled colours.
 */
@Composable
private fun loginPrimaryButtonColors() = ButtonDefaults.buttonColors(
    containerColor = ink,
    contentColor = onInk,
    disabledContainerColor = surfaceSoft,
    disabledContentColor = muted
)

/**
 * Outlined style for the code request and WeChat buttons. The container stays surfaceBase in both
 * states and only the content turns muted when disabled, so callers set the border colour
 * themselves from the same enabled flag.
 */
@Composable
private fun loginOutlinedButtonColors() = ButtonDefaults.outlinedButtonColors(
    containerColor = surfaceBase,
    contentColor = ink,
    disabledContainerColor = surfaceBase,
    disabledContentColor = muted
)

/**
 * Round 56dp logo: a single bold glyph centred in an ink-filled circle.
 */
@Composable
private fun BrandMark() {
    Box(
        modifier = Modifier
            .size(56.dp)
            .background(ink, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text("智", color = MaterialTheme.colorScheme.onPrimary, fontSize = 23.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Every submit goes straight to a method on state. Apart from swapping in the privacy page, this
 * function never leaves the screen itself.
 */
@Composable
fun LoginScreen(state: AppState) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Only showPrivacy uses rememberSaveable, so it survives activity recreation. The form text,
    // method, register mode and countdown use remember, so they start over empty after a
    // recreation.
    var showPrivacy by rememberSaveable { mutableStateOf(false) }
    // Holds the key picked in LoginMethodSwitch. The form below checks for "sms" exactly and
    // treats any other value as the email form.
    var loginMethod by remember { mutableStateOf("sms") }
    var registerMode by remember { mutableStateOf(false) }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Seconds left before another code may be requested, where zero means a request is allowed.
    // The sendSms callback sets it, and the effect keyed on it counts it down.
    var countdown by remember { mutableIntStateOf(0) }
    // Runs when the token changes, including on first composition. A new non-null token clears
    // input carried over from the SMS form. A null token clears nothing here, so the Return button
    // resets the fields itself. It stays above the early return, so closing the privacy page
    // doesn't run it again.
    LaunchedEffect(state.wechatPhoneBindingToken) {
        if (state.wechatPhoneBindingToken != null) { phone = ""; code = ""; countdown = 0 }
    }
    // Returning here drops every effect and element below from composition while the privacy page
    // shows. The countdown effect is cancelled mid-delay and the number freezes: at 30 it stays 30
    // until the page closes, then resumes. On closing, the WeChat listener effect runs again as it
    // re-enters.
    if (showPrivacy) { LegalWebScreen("隐私政策", PRIVACY_POLICY_URL) { showPrivacy = false }; return }
    // Keyed on Unit, so it runs on each entry into composition, not on every recomposition. The
    // status string picks the outcome: success passes the code and state values to
    // finishWechatLogin, cancelled shows a fixed message, and any other status shows the result's
    // own message or a fixed fallback.
    DisposableEffect(Unit) {
        WechatBridge.listener = { result ->
            when (result.optString("status")) {
                "success" -> state.finishWechatLogin(result.optString("code"), result.optString("state"))
                "cancelled" -> state.setError("已取消微信登录")
                else -> state.setError(result.optString("message", "微信授权失败"))
            }
        }
        // Called after the listener is assigned, on each entry into composition, including the one
        // after the privacy page closes.
        WechatBridge.consumePending(context)
        // Disposal does nothing, so the listener stays registered after this screen leaves
        // composition until another listener replaces it.
        onDispose { }
    }
    // Keyed on countdown, so each decrement restarts the effect and schedules the next tick. For
    // example, 60 becomes 59 after about a second and reaches 0 after about sixty. At 0 the effect
    // does nothing, and the send buttons turn on again if the rest of canSend holds.
    LaunchedEffect(countdown) { if (countdown > 0) { delay(1000); countdown -= 1 } }

    // The inset and IME padding shrink this box, and the scrolling column inside keeps the fields
    // reachable while the keyboard is open.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
        contentAlignment = Alignment.TopCenter
    ) {
        // Small screens get tighter spacing. A box 640dp tall, or one 340dp wide, is compact, so
        // the top gap drops from 45dp to 18dp and the side padding from 22dp to 16dp.
        val compact = maxHeight < 650.dp || maxWidth < 360.dp
        // Capped at 520dp wide so the form does not stretch across wide screens, and centred by
        // the box's TopCenter alignment.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .widthIn(max = 520.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = if (compact) 16.dp else 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(if (compact) 18.dp else 45.dp))
            BrandMark()
            Spacer(Modifier.height(if (compact) 12.dp else 18.dp))
            Text("小智", fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(3.dp))
            Text("智能事务服务助手", color = muted)

            // The warning banner appears only while loginExitReason is non-null, and it shows that
            // text unchanged.
            state.loginExitReason?.let { reason ->
                Spacer(Modifier.height(14.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFFFFF8E9),
                    border = BorderStroke(1.dp, Color(0xFFEFD19B))
                ) {
                    Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        Text("!", modifier = Modifier.size(19.dp).background(Color(0xFFC47A13), CircleShape).wrapContentSize(Alignment.Center), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(reason, modifier = Modifier.weight(1f), color = Color(0xFF8A5711), fontSize = 13.sp, lineHeight = 20.sp)
                    }
                }
            }
            Spacer(Modifier.height(18.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceBase),
                border = BorderStroke(1.dp, border),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp)
                ) {
                    // The binding form replaces the method switch whenever a binding token exists,
                    // whatever loginMethod holds. Its phone, code and countdown are the same
                    // variables the sms form uses.
                    if (state.wechatPhoneBindingToken != null) {
                        Text("绑定手机号", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text("首次使用微信登录，请验证手机号以完成注册。已有手机号账号将自动关联。", color = muted, fontSize = 13.sp, lineHeight = 20.sp)
                        // Sending a code needs no consent, but binding does. canSend checks for 11
                        // digits, no running countdown and not busy; canBind also needs a 6-digit
                        // code and legalAccepted.
                        val canSend = phone.length == 11 && countdown == 0 && !state.busy
                        val canBind = phone.length == 11 && code.length == 6 && !state.busy && state.legalAccepted
                        LoginField(
                            value = phone,
                            onValueChange = { phone = it.filter(Char::isDigit).take(11) },
                            placeholder = "手机号",
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            LoginField(
                                value = code,
                                onValueChange = { code = it.filter(Char::isDigit).take(6) },
                                placeholder = "验证码",
                                modifier = Modifier.weight(1f),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                            )
                            OutlinedButton(
                                onClick = { state.sendSms(phone) { countdown = it } },
                                modifier = Modifier.height(52.dp),
                                enabled = canSend,
                                shape = RoundedCornerShape(11.dp),
                                colors = loginOutlinedButtonColors(),
                                border = BorderStroke(1.dp, if (canSend) ink else border),
                                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)
                            ) {
                                Text(if (countdown > 0) "${countdown}s后重试" else "获取验证码", fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                            }
                        }
                        Button(
                            onClick = { state.bindWechatPhone(phone, code) },
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            enabled = canBind,
                            shape = RoundedCornerShape(12.dp),
                            colors = loginPrimaryButtonColors(),
                            border = BorderStroke(1.dp, if (canBind) ink else border),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)
                        ) { BusyLabel(state.busy, "绑定并进入首页") }
                        // Disabled while busy, so the binding cannot be abandoned mid-request.
                        // Apart from a change of the token, this button is the only way out of the
                        // binding form.
                        TextButton(
                            onClick = { state.cancelWechatPhoneBinding(); phone = ""; code = ""; countdown = 0 },
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                            enabled = !state.busy
                        ) { Text("返回") }
                    } else {
                    LoginMethodSwitch(method = loginMethod, onChange = { loginMethod = it })
                    if (loginMethod == "sms") {
                        val canSend = phone.length == 11 && countdown == 0 && !state.busy
                        // Same checks as the binding form, with loginSms as the action: canLogin
                        // needs consent and canSend does not.
                        val canLogin = phone.length == 11 && code.length == 6 && !state.busy && state.legalAccepted

                        LoginField(
                            value = phone,
                            onValueChange = { phone = it.filter(Char::isDigit).take(11) },
                            placeholder = "手机号",
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            LoginField(
                                value = code,
                                onValueChange = { code = it.filter(Char::isDigit).take(6) },
                                placeholder = "验证码",
                                modifier = Modifier.weight(1f),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                            )
                            OutlinedButton(
                                onClick = { state.sendSms(phone) { countdown = it } },
                                modifier = Modifier.height(52.dp),
                                enabled = canSend,
                                shape = RoundedCornerShape(11.dp),
                                colors = loginOutlinedButtonColors(),
                                border = BorderStroke(1.dp, if (canSend) ink else border),
                                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)
                            ) {
                                Text(if (countdown > 0) "${countdown}s后重试" else "获取验证码", fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                            }
                        }
                        Button(
                            onClick = { state.loginSms(phone, code) },
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            enabled = canLogin,
                            shape = RoundedCornerShape(12.dp),
                            colors = loginPrimaryButtonColors(),
                            border = BorderStroke(1.dp, if (canLogin) ink else border),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)
                        ) { BusyLabel(state.busy, "登录") }
                    } else {
                        // The email-form fields keep raw text with no filtering. The name field
                        // appears only in register mode.
                        if (registerMode) LoginField(name, { name = it }, "称呼", Modifier.fillMaxWidth())
                        LoginField(email, { email = it }, "邮箱", Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                        LoginField(password, { password = it }, "密码", Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation())
                        // The name counts only when registering. For example, with email and
                        // password filled, register mode off, name empty, consent given and not
                        // busy, the result is true.
                        val canSubmit = email.isNotBlank() && password.isNotBlank() && (!registerMode || name.isNotBlank()) && !state.busy && state.legalAccepted
                        Button(
                            onClick = { state.loginEmail(email, password, registerMode, name) },
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            enabled = canSubmit,
                            shape = RoundedCornerShape(12.dp),
                            colors = loginPrimaryButtonColors(),
                            border = BorderStroke(1.dp, if (email.isNotBlank() && password.isNotBlank() && (!registerMode || name.isNotBlank()) && state.legalAccepted) ink else border),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)
                        ) { BusyLabel(state.busy, if (registerMode) "注册并登录" else "登录") }
                        // Switches between signing in and registering with the same email form.
                        TextButton(
                            onClick = { registerMode = !registerMode },
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                            enabled = !state.busy
                        ) { Text(if (registerMode) "已有账号，直接登录" else "没有账号？注册") }
                    }
                    }
                }
            }

            // The WeChat button is hidden during phone binding, so that form is left only through
            // its Return button.
            if (state.wechatPhoneBindingToken == null) {
            Spacer(Modifier.height(if (compact) 10.dp else 14.dp))
            // Needs consent as well as not being busy.
            val canWechat = !state.busy && state.legalAccepted
            OutlinedButton(
                onClick = {
                    state.loginWechat { config ->
                        if (!WechatBridge.start(context, config)) {
                            state.setError("请先安装或升级微信后再登录")
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = canWechat,
                shape = RoundedCornerShape(12.dp),
                colors = loginOutlinedButtonColors(),
                border = BorderStroke(1.dp, if (canWechat) ink else border),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)
            ) { Text("微信登录") }
            }

            Spacer(Modifier.height(18.dp))
            // Shown while consent is off. That is when the login, bind, register and WeChat
            // buttons all stay disabled; only the code request works without it.
            if (!state.legalAccepted) {
                Text("登录前请先勾选下方的用户协议和隐私政策", Modifier.fillMaxWidth(), color = danger, fontSize = 13.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(8.dp))
            }
            // Clicking anywhere on the row toggles consent, and the Checkbox sets it directly.
            // Both go through updateLegalConsent, so AppState holds the value.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { state.updateLegalConsent(!state.legalAccepted) },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Checkbox(
                    checked = state.legalAccepted,
                    onCheckedChange = { state.updateLegalConsent(it) }
                )
                Column(Modifier.weight(1f).padding(start = 0.dp, top = 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                    Text("我已阅读并同意", color = muted, fontSize = 13.sp)
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // The agreement opens through the URI handler, outside this screen. The
                        // privacy policy instead sets showPrivacy and is drawn in place by
                        // LegalWebScreen.
                        Text("《用户协议》", Modifier.clickable { uriHandler.openUri(USER_AGREEMENT_URL) }, color = ink, fontSize = 13.sp)
                        Text("和", color = muted, fontSize = 13.sp)
                        Text("《隐私政策》", Modifier.clickable { showPrivacy = true }, color = ink, fontSize = 13.sp)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Two-segment picker for sms and email. It keeps no state of its own and reports the chosen key
 * through onChange, so the caller must store it. The selected segment gets a surfaceBase fill, a
 * border and a 1dp shadow, while the other stays transparent.
 */
@Composable
private fun LoginMethodSwitch(method: String, onChange: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .background(surfaceSoft, RoundedCornerShape(11.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top
    ) {
        // These keys must match the strings LoginScreen compares against, because the method is
        // passed around as plain text.
        listOf("sms" to "短信登录", "email" to "邮箱登录").forEach { (key, label) ->
            val isSelected = method == key
            Surface(
                onClick = { onChange(key) },
                modifier = Modifier.weight(1f).fillMaxHeight(),
                shape = RoundedCornerShape(9.dp),
                color = if (isSelected) surfaceBase else Color.Transparent,
                shadowElevation = if (isSelected) 1.dp else 0.dp,
                border = if (isSelected) BorderStroke(1.dp, border) else null
            ) {
                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                    Text(label, fontSize = 14.sp, fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal)
                }
            }
        }
    }
}

/**
 * Single-line text field used for every login input. Its 52dp minimum height lines up with the
 * 52dp buttons beside and below it. The caller picks the keyboard type and masking, and this field
 * applies no filtering itself.
 */
@Composable
private fun LoginField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.heightIn(min = 52.dp),
        placeholder = { Text(placeholder, color = muted) },
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        singleLine = true,
        shape = RoundedCornerShape(11.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = ink,
            unfocusedTextColor = ink,
            focusedContainerColor = surfaceSoft,
            unfocusedContainerColor = surfaceSoft,
            disabledContainerColor = surfaceSoft,
            focusedBorderColor = ink,
            unfocusedBorderColor = border,
            focusedPlaceholderColor = muted,
            unfocusedPlaceholderColor = muted
        )
    )
}

/**
 * Button content that swaps the label for a 20dp spinner while busy. The spinner takes
 * LocalContentColor, so inside a button it follows the button's content colour. Callers disable
 * those buttons while busy, so the spinner draws in the disabled content colour.
 */
@Composable
fun BusyLabel(busy: Boolean, label: String) {
    if (busy) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = LocalContentColor.current)
    } else {
        Text(label, fontWeight = FontWeight.SemiBold)
    }
}
