package com.sollelix.xiaozhi

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate so its theme takes effect.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        configureCompatibleEdgeToEdge()
        setContent {
            MainApp()
        }
        // This handles the launch intent on a cold start. onNewIntent handles intents that arrive
        // while the activity exists.
        AppNotificationBridge.consumeIntent(intent)
    }

    private fun configureCompatibleEdgeToEdge() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        // Content now draws behind the system bars, so the composables must handle insets.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val appearanceMode = getSharedPreferences("xiaozhi_ui", MODE_PRIVATE)
            .getString("appearance_mode", "system")
        // A stored "dark" or "light" overrides the system setting. Any other value, including the
        // "system" default, follows the night mode.
        val darkBackground = appearanceMode == "dark" ||
            (appearanceMode != "light" && resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
        val systemBarColor = if (darkBackground) 0xFF0C0D0E.toInt() else 0xFFFFFFFF.toInt()
        window.statusBarColor = systemBarColor
        window.navigationBarColor = systemBarColor
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Without this, the system may lay a scrim over the solid bar colors.
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // Light-appearance bars use dark icons, so they stay off on the dark background.
            isAppearanceLightStatusBars = !darkBackground
            isAppearanceLightNavigationBars = !darkBackground
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This keeps getIntent returning the newest intent.
        setIntent(intent)
        AppNotificationBridge.consumeIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        AppNotificationBridge.setAppInForeground(true)
    }

    override fun onStop() {
        AppNotificationBridge.setAppInForeground(false)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Pending results are drained on every resume, not only on creation.
        WechatBridge.consumePending(this)
        WechatPayBridge.consumePending(this)
    }
}
