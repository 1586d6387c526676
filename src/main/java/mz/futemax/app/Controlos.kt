/*
 * Draws the control layer that sits over a playing video. All playback state arrives as
 * constructor values, and each tap is reported upward through one of the callbacks. The whole area
 * catches taps for onToque. A loading indicator is drawn outside the fading layer. The fading
 * layer holds a live badge, a central play/pause button and a bottom bar with the sound and
 * full-screen buttons. Whether the layer shows depends on both visiveis and aTocar.
 */
package mz.futemax.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Controlos por cima do vídeo. */
internal class Controlos(
    val visiveis: Boolean, val aTocar: Boolean, val mudo: Boolean,
    val atrasado: Boolean, val aCarregar: Boolean,
    val onToque: () -> Unit, val onPlay: () -> Unit, val onMudo: () -> Unit, val onDirecto: () -> Unit,
) {
    /**
     * Operator invoke lets a caller draw an instance as controlos(cheio, onEcra). Full-screen
     * state and its callback are supplied on each call, while the other state is fixed when the
     * instance is built.
     */
    @Composable
    operator fun invoke(cheio: Boolean, onEcra: () -> Unit) {
        // The outer Box turns a tap anywhere into onToque, with no ripple (indication is null).
        // Taps on the pill, the play button and the Botao buttons go to their own clickables
        // first.
        Box(
            Modifier.fillMaxSize().clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onToque() },
            ),
        ) {
            // indicador de carregamento ao centro
            if (aCarregar) {
                // The indicator is drawn outside the AnimatedVisibility, so it stays on screen
                // while loading even when the controls are faded out.
                Box(Modifier.align(Alignment.Center)) {
                    Preloader(Modifier, 52.dp)
                }
            }

            // The layer shows when controls are requested or playback is not running. For example,
            // visiveis=false and aTocar=false still shows it, so a paused video keeps its play
            // button reachable.
            AnimatedVisibility(
                visible = visiveis || !aTocar,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                Box(
                    Modifier.fillMaxSize().background(
                        // bandas escuras no topo e na base para os controlos ganharem contraste
                        Brush.verticalGradient(
                            0f to Color.Black.copy(alpha = 0.6f),
                            0.3f to Color.Transparent,
                            0.65f to Color.Transparent,
                            1f to Color.Black.copy(alpha = 0.75f),
                        ),
                    ),
                ) {
                    // pequena pílula: em lima quando está AO VIVO,
                    // no tom mais discreto (e tocável) quando está atrasado
                    Row(
                        Modifier
                            .align(Alignment.TopStart)
                            .padding(12.dp)
                            .clip(RoundedCornerShape(50))
                            .background(if (atrasado) Color.White.copy(alpha = 0.18f) else lima)
                            .clickable(enabled = atrasado, onClick = { onDirecto() })
                            .padding(horizontal = 11.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The dot and the label share one colour: white on the translucent pill
                        // when behind live, and fundo on the lima pill when live.
                        val cor = if (atrasado) Color.White else fundo
                        Box(Modifier.size(7.dp).background(cor, CircleShape))
                        Spacer(Modifier.width(6.dp))
                        Text(
                            if (atrasado) "IR PARA O DIRECTO" else "AO VIVO",
                            color = cor, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp,
                        )
                    }

                    // The play button is left out while loading, because the loading indicator
                    // occupies the same centre spot.
                    if (!aCarregar) {
                        Box(
                            Modifier.align(Alignment.Center).size(if (cheio) 76.dp else 64.dp)
                                .clip(CircleShape).background(lima).clickable(onClick = { onPlay() }),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The icon and its content description show the action a tap will
                            // perform, so Pause appears while playing and PlayArrow while stopped.
                            Icon(
                                if (aTocar) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                if (aTocar) "Pausar" else "Reproduzir",
                                Modifier.size(36.dp), tint = fundo,
                            )
                        }
                    }

                    Row(
                        Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The sound button shows VolumeOff when muted and VolumeUp otherwise, and
                        // hands taps to onMudo.
                        Botao(
                            if (mudo) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                            "Som", onMudo,
                        )
                        // The weighted spacer takes all the free width, so the sound button stays
                        // at the left and the full-screen button sits at the right edge.
                        Spacer(Modifier.weight(1f))
                        // The full-screen icon follows the cheio argument, and taps go to the
                        // onEcra passed into this call rather than to a stored callback.
                        Botao(
                            if (cheio) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                            "Ecrã inteiro", onEcra,
                        )
                    }
                }
            }
        }
    }
}
