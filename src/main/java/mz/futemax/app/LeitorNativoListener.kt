/*
 * Maps ExoPlayer events onto Compose state. It sets the loading flag and fires pronto once on the
 * first READY. On errors it reconnects to the live edge, increments pedido, or calls falhou.
 */
package mz.futemax.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

@OptIn(androidx.media3.common.util.UnstableApi::class)
class LeitorNativoListener(
    private val player: ExoPlayer,
    private val aCarregar: MutableState<Boolean>,
    private val arrancou: MutableState<Boolean>,
    private val pronto: State<() -> Unit>,
    private val falhou: State<() -> Unit>,
    private val reinicios: MutableIntState,
    private val pedido: MutableIntState,
) : Player.Listener {
    override fun onPlaybackStateChanged(s: Int) {
        // IDLE counts as loading as well as BUFFERING, so aCarregar is true before the first
        // buffering begins.
        aCarregar.value = s == Player.STATE_BUFFERING || s == Player.STATE_IDLE
        if (s == Player.STATE_READY && !arrancou.value) { arrancou.value = true; pronto.value.invoke() }
        if (s == Player.STATE_ENDED) { player.seekToDefaultPosition(); player.prepare() } // reconectar
    }
    override fun onPlayerError(e: PlaybackException) {
        // Janela DVR live expirou (behindLiveWindow): reconectar à borda
        if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            player.seekToDefaultPosition(); player.prepare(); return
        }
        // An error before the first READY goes straight to falhou. After that, starting from 0,
        // four errors each increment reinicios and pedido, and the fifth calls falhou.
        if (!arrancou.value) { falhou.value.invoke(); return }
        if (reinicios.intValue < 4) { reinicios.intValue += 1; pedido.intValue += 1 } else falhou.value.invoke()
    }
}
