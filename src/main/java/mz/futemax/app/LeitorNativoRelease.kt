/*
 * Tears down the player on disposal by removing the lifecycle observer and the listener, then
 * releasing the ExoPlayer.
 */
package mz.futemax.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer

@OptIn(androidx.media3.common.util.UnstableApi::class)
class LeitorNativoRelease(
    private val lifecycle: Lifecycle,
    private val obs: LifecycleEventObserver,
    private val player: ExoPlayer,
    private val listener: LeitorNativoListener,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(obs)
        player.removeListener(listener)
        // Release comes last, after the listener is detached, and the player cannot be used
        // afterwards.
        player.release()
    }
}
