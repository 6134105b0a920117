/*
 * Shows a Compose welcome screen with log in, sign up, terms and privacy actions, drawn edge to
 * edge under transparent system bars. Sign up visibility is a Compose state. It is set from the
 * current remote config values, then set again after a fetch finishes, and the screen recomposes
 * when it changes.
 */
package com.sydadex.fastfield

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.sydadex.fastfield.ui.signup.SignupActivity
import com.sydadex.fastfield.ui.theme.FastFieldTheme
import com.sydadex.fastfield.ui.welcome.WelcomeScreen
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.Utilities

class WelcomeActivity : AppCompatActivity() {

    /**
     * When false, Sign Up is HIDDEN. When true, Sign Up is shown.
     */
    private val showSignUp: MutableState<Boolean> = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Edge-to-edge: draw behind system bars, keep icons light
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.TRANSPARENT
        // The contrast setting exists only from Android 10. Turning it off stops the system from
        // adding a scrim behind the navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false

        // Initial value before remote config is available
        refreshShowSignUp()

        // Fetch remote config to control Sign Up visibility
        val config = GlobalState.getInstance().firebaseRemoteConfig
        // The listener runs on success and on failure, so visibility is refreshed either way.
        // Passing this ties the listener to the activity's lifecycle.
        config.fetchAndActivate()
            .addOnCompleteListener(this) {
                refreshShowSignUp()
            }

        setContent {
            // showSignUp.value is read inside the composition, so each change made by
            // refreshShowSignUp recomposes WelcomeScreen.
            FastFieldTheme(darkTheme = false, dynamicColor = false) {
                WelcomeScreen(
                    onLogIn = { goToLogin() },
                    onSignUp = { goToSignUp() },
                    onTerms = { openUrl("https://www.forms-app.example/agreements/terms-of-use.html") },
                    onPrivacy = { openUrl("https://www.forms-app.example/agreements/privacy-policy.html") },
                    showSignUp = showSignUp.value,      // <-- controls visibility
                )
            }
        }
    }

    private fun goToLogin() {
        startActivity(Intent(this, StartActivity::class.java).putExtra("isInitialLogin", true))
    }

    private fun goToSignUp() {
        startActivity(
            Intent(this, SignupActivity::class.java)
        )
    }

    private fun refreshShowSignUp() {
        // White label builds never show sign up. Otherwise the remote flag decides, and getBoolean
        // gives false when the key has no value.
        val isTrialFlowActive = !Utilities.isWhiteLabel() &&
            GlobalState.getInstance().firebaseRemoteConfig.getBoolean("android_is_trial_flow_active")
        showSignUp.value = isTrialFlowActive
    }

    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // The viewer starts only when some app can handle the intent. Otherwise the tap does
        // nothing instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }
}
