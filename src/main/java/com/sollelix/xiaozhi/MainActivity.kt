/*
 * Hosts the Compose app and ties it to the activity lifecycle. onCreate installs the splash
 * screen, draws edge to edge with system bar colors taken from the saved appearance mode, shows
 * MainApp, and hands the launch intent to AppNotificationBridge. onNewIntent passes later intents
 * to the same bridge. onStart and onStop keep the bridge's foreground flag current, and onResume
 * lets WechatBridge and WechatPayBridge handle pending work. MainApp restores the session, then
 * shows a spinner, the login screen or AppScreen, which picks a composable from state.screen.
 */
package com.sollelix.xiaozhi

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        configureCompatibleEdgeToEdge()
        setContent {
            MainApp()
        }
        // Runs after setContent, so the launch intent goes to the bridge once the UI is set.
        AppNotificationBridge.consumeIntent(intent)
    }

    private fun configureCompatibleEdgeToEdge() {
        // Cutout modes exist only from API 28. SHORT_EDGES lets the window draw into a cutout on
        // the short screen edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        // Content now draws behind the status and navigation bars, so composables must pad for
        // insets themselves, as the SnackbarHost does with navigationBarsPadding.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Falls back to "system" when no mode has been saved.
        val appearanceMode = getSharedPreferences("xiaozhi_ui", MODE_PRIVATE)
            .getString("appearance_mode", "system")
        // "dark" always gives a dark background and "light" never does. Any other value, such as
        // "system", follows the night bit of the current configuration. The infix and binds
        // tighter than ==, so the mask is applied before the comparison.
        val darkBackground = appearanceMode == "dark" ||
            (appearanceMode != "light" && resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
        // Both colors are opaque ARGB values: near-black for dark mode, white for light mode.
        val systemBarColor = if (darkBackground) 0xFF0C0D0E.toInt() else 0xFFFFFFFF.toInt()
        window.statusBarColor = systemBarColor
        window.navigationBarColor = systemBarColor
        // Contrast enforcement exists only from API 29. Turning it off stops the system from
        // adding a scrim over the colors set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // Light appearance means dark icons, so icons stay readable on the chosen background.
            isAppearanceLightStatusBars = !darkBackground
            isAppearanceLightNavigationBars = !darkBackground
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later reads of intent return this newest intent.
        setIntent(intent)
        AppNotificationBridge.consumeIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        AppNotificationBridge.appInForeground = true
    }

    override fun onStop() {
        // The flag is cleared before super.onStop, so it is true only between onStart and onStop.
        AppNotificationBridge.appInForeground = false
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        WechatBridge.consumePending(this)
        WechatPayBridge.consumePending(this)
    }
}

/**
 * The app's root: BOOTING restores the session with ApiClient.me(), then LOGIN or APP follows the
 * signed-in user. Errors and notices of AppState show in a snackbar over every stage.
 */
@Composable
fun MainApp() {
    val state: AppState = viewModel()
    val context = LocalContext.current
    // Keyed to the application context, so the remembered coordinator holds no reference to the
    // activity.
    val updates = remember { AppUpdateCoordinator(context.applicationContext) }
    val snackbar = remember { SnackbarHostState() }
    var booting by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        // runCatching swallows any failure from me(). booting still ends, user stays null, and the
        // stage becomes LOGIN.
        runCatching { state.api.me() }.onSuccess { state.signedIn(it) }
        booting = false
        updates.checkSilently()
    }
    val stage = when {
        booting -> RootStage.BOOTING
        state.user == null -> RootStage.LOGIN
        else -> RootStage.APP
    }
    // Notification taps wait here until a user is signed in.
    LaunchedEffect(stage) {
        // The effect restarts whenever stage changes, so targets present during BOOTING or LOGIN
        // are opened once the stage reaches APP.
        if (stage != RootStage.APP) return@LaunchedEffect
        for (target in AppNotificationBridge.targets) {
            // Each target starts its own non-silent work.
            state.launchWork(silent = false) { state.openNotificationTarget(target.notificationId, target.transactionId) }
        }
    }
    LaunchedEffect(state.error, state.notice) {
        // error wins over notice. With error "A" and notice "B", A shows first. Clearing error
        // restarts this effect, which then shows B.
        val message = state.error ?: state.notice ?: return@LaunchedEffect
        snackbar.showSnackbar(message)
        // showSnackbar suspends until the snackbar is dismissed. Only the shown field is cleared,
        // so a message that replaced it meanwhile is kept.
        if (state.error == message) state.error = null else if (state.notice == message) state.notice = null
    }
    XiaozhiTheme {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(Modifier.fillMaxSize()) {
                when (stage) {
                    RootStage.BOOTING -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    RootStage.LOGIN -> LoginScreen(state)
                    RootStage.APP -> {
                        AppScreen(state, updates)
                        AppUpdateOverlay(updates)
                    }
                }
                // Drawn last in the Box, so the snackbar sits above every stage.
                SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp))
            }
        }
    }
}

@Composable
private fun AppScreen(state: AppState, updates: AppUpdateCoordinator) {
    when (state.screen) {
        Screen.COMPLAINTS -> ComplaintsScreen(state)
        Screen.COMPLAINT_FORM -> ComplaintFormScreen(state)
        Screen.COMPLAINT_DETAIL -> ComplaintDetailScreen(state)
        // Leaving a legal page always returns to SETTINGS, whichever screen opened it.
        Screen.AGREEMENT -> LegalWebScreen("用户协议", USER_AGREEMENT_URL) { state.navigate(Screen.SETTINGS) }
        Screen.PRIVACY -> LegalWebScreen("隐私政策", PRIVACY_POLICY_URL) { state.navigate(Screen.SETTINGS) }
        Screen.NOTIFICATIONS -> NotificationsScreen(state)
        Screen.PROFILE -> ProfileScreen(state)
        Screen.SETTINGS -> SettingsScreen(state, updates)
        Screen.PLANS -> PlansScreen(state)
        Screen.CHAT -> ChatScreen(state)
        Screen.SEARCH_CONVERSATIONS -> ConversationSearchScreen(state)
        Screen.SCENES -> ScenesScreen(state)
        Screen.TRANSACTIONS -> TransactionsScreen(state)
        Screen.TRANSACTION -> TransactionScreen(state)
        // DEBUG_TOOLS and DEVICE have no screen in this app: they show nothing.
        else -> Unit
    }
}

internal const val USER_AGREEMENT_URL = "https://app.example/legal/user-agreement.html"
internal const val PRIVACY_POLICY_URL = "https://app.example/privacy.html"
