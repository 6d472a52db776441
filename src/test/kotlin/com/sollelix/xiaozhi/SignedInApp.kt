package com.sollelix.xiaozhi

import androidx.lifecycle.ViewModelProvider
import com.sollelix.xiaozhi.stubs.StubServer
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity and signs a new stub user in through AppState, where a job test begins after sign-in. */
fun signedInApp(ui: ComposeDriver, server: StubServer, controller: ActivityController<MainActivity>, name: String, email: String): AppState {
    server.accounts.addUser(name, email, "secret123")
    controller.setup()
    val state = ViewModelProvider(controller.get())[AppState::class.java]
    ui.waitUntil("login screen") { "获取验证码" in ui.texts() }
    state.loginEmail(email, "secret123", false, "")
    ui.waitUntil("signed in") { state.user != null }
    return state
}
