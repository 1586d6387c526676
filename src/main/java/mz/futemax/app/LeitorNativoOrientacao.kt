/*
 * Undoes full screen on disposal by unlocking the activity's orientation and showing the system
 * bars again.
 */
package mz.futemax.app

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class LeitorNativoOrientacao(
    private val activity: Activity?,
    private val ecraCheio: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Nothing happens when the activity is null or ecraCheio is already false.
        if (ecraCheio.value && activity != null) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
