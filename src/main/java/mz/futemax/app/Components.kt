/*
 * Reusable Compose pieces for a match list: circular team crests with an initials fallback, a
 * pulsing live badge, a favourite star, a match card, a logo preloader, an empty-state panel and a
 * banner for stale data. JogoCard builds on the others: each team row uses Escudo, and the right
 * column shows either BadgeAoVivo or time text from Tempo, followed by Estrela. Click callbacks
 * pass straight through, so the caller owns navigation and favourite state. The two animated
 * pieces use infinite transitions that run for as long as they stay in composition.
 */
package mz.futemax.app

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage

/**
 * Shared 20dp corner shape; JogoCard uses the same value for clip and border so the outline
 * follows the clipped corners.
 */
val Cantos = RoundedCornerShape(20.dp)

/** Escudo circular com logótipo e iniciais de fallback. */
@Composable
fun Escudo(nome: String, logo: String?, tamanho: Dp = 28.dp) {
    // Takes the first letter of at most two non-blank words, uppercased: "Sporting Clube" gives
    // "SC" and "Benfica" gives "B". The blank filter drops the empty pieces that double spaces
    // leave after split, since first() would throw on an empty string.
    val iniciais = nome.split(" ").filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.first().uppercase() }

    // Clip comes before background so the fill is circular, and the border is drawn over it with
    // the same CircleShape.
    Box(
        modifier = Modifier
            .size(tamanho)
            .clip(CircleShape)
            .background(cartaoAlto)
            .border(1.dp, borda, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // One lambda serves three cases: while the image loads, when it fails, and when there is
        // no logo URL at all. A blank name ends up as "?".
        val fallback: @Composable () -> Unit = {
            Text(
                text = iniciais.ifEmpty { "?" },
                color = cinza,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (logo != null) {
            // Inner padding scales with the crest size (28dp gives 4dp, 24dp gives about 3.4dp),
            // which keeps the logo clear of the border ring.
            SubcomposeAsyncImage(
                model = logo,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(tamanho / 7),
                loading = { fallback() },
                error = { fallback() },
                contentScale = ContentScale.Fit,
            )
        } else {
            fallback()
        }
    }
}

@Composable
fun BadgeAoVivo() {
    val transicao = rememberInfiniteTransition(label = "live")
    // Alpha goes from 1 to 0.35 in 800ms and then reverses, so one full pulse of the dot takes
    // 1.6s.
    val alpha by transicao.animateFloat(
        initialValue = 1f,
        targetValue = 0.35f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "a",
    )
    // The semantics description gives screen readers a single label for the whole badge.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(vermelho)
            .padding(horizontal = 8.dp, vertical = 3.dp)
            .semantics { contentDescription = "Ao vivo" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Alpha is applied before clip and background, so the whole dot fades while the text
        // beside it stays solid.
        Box(
            Modifier.size(6.dp).alpha(alpha).clip(CircleShape).background(texto),
        )
        Spacer(Modifier.width(5.dp))
        Text("AO VIVO", color = texto, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
fun Estrela(favorito: Boolean, nomeJogo: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        // The description includes the match name, so screen readers can tell apart the many stars
        // in a list, and it switches between add and remove with the state.
        Icon(
            imageVector = if (favorito) Icons.Filled.Star else Icons.Outlined.StarOutline,
            contentDescription = if (favorito) "Remover $nomeJogo dos favoritos"
            else "Adicionar $nomeJogo aos favoritos",
            tint = if (favorito) lima else cinza,
        )
    }
}

@Composable
fun JogoCard(
    jogo: Jogo,
    favorito: Boolean,
    onAbrir: () -> Unit,
    onFavorito: () -> Unit,
) {
    // Clickable sits after clip, so the ripple stays inside the rounded corners. The end padding
    // is only 4dp because the star's IconButton adds its own touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Cantos)
            .background(cartao)
            .border(1.dp, borda, Cantos)
            .clickable(onClickLabel = "Abrir jogo", onClick = onAbrir)
            .padding(start = 14.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives this column whatever width is left over, so long competition or team
        // names are cut with an ellipsis instead of pushing the time and star off the card.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = jogo.competition.uppercase(),
                color = lima,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            LinhaEquipa(jogo.home, jogo.homeLogo)
            LinhaEquipa(jogo.away, jogo.awayLogo)
        }
        Column(
            Modifier.padding(start = 8.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // A live match shows only the badge; otherwise the kick-off time from Tempo.hora
            // appears over the Tempo.rotulo label.
            if (jogo.aoVivo) {
                BadgeAoVivo()
            } else {
                Text(
                    text = Tempo.hora(jogo),
                    color = texto,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = Tempo.rotulo(jogo),
                    color = cinza,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        Estrela(
            favorito = favorito,
            nomeJogo = "${jogo.home} contra ${jogo.away}",
            onClick = onFavorito,
        )
    }
}

@Composable
private fun LinhaEquipa(nome: String, logo: String?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Crests in the card are 24dp, smaller than the 28dp default.
        Escudo(nome, logo, tamanho = 24.dp)
        Spacer(Modifier.width(10.dp))
        Text(
            text = nome,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun Preloader(modifier: Modifier = Modifier, tamanho: Dp = 64.dp) {
    val transicao = rememberInfiniteTransition(label = "pre")
    // Alpha runs from 0.35 up to 1 in 700ms and back again, so the logo breathes while content
    // loads.
    val alpha by transicao.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "a",
    )
    // The caller's modifier goes on the outer Box, so callers decide placement. The "A carregar"
    // description is on the Box because the image itself has no description.
    Box(
        modifier.semantics { contentDescription = "A carregar" },
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = null,
            modifier = Modifier.height(tamanho).aspectRatio(0.94f).alpha(alpha),
        )
    }
}

@Composable
fun EstadoVazio(
    icone: ImageVector,
    titulo: String,
    texto: String,
    botao: String? = null,
    onBotao: () -> Unit = {},
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Two nested circles: a 96dp card-coloured disc with a border, and inside it a 64dp disc
        // tinted with lima at 12% opacity behind the icon.
        Box(
            Modifier.size(96.dp).clip(CircleShape).background(cartao)
                .border(1.dp, borda, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier.size(64.dp).clip(CircleShape).background(lima.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icone, contentDescription = null, modifier = Modifier.size(34.dp), tint = lima)
            }
        }
        Spacer(Modifier.height(20.dp))
        Text(titulo, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(
            texto,
            color = cinza,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        // The button and its spacer appear only when a label is given; onBotao defaults to doing
        // nothing.
        if (botao != null) {
            Spacer(Modifier.height(20.dp))
            Button(
                onClick = onBotao,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = lima, contentColor = fundo,
                ),
            ) {
                Text(botao, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Aviso discreto: ficou-se com a última lista boa, mas já está desactualizada. */
@Composable
fun AvisoDesactualizado(estado: Estado, onTentar: () -> Unit) {
    // Nothing renders unless there is an error and an earlier list is still held; with no error,
    // or with an empty list, the function returns at once.
    if (estado.erro == null || estado.jogos.isEmpty()) return
    // The outer padding spaces the banner from the screen edges before clipping. The final start
    // padding only insets the icon, leaving the TextButton flush with the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(cartaoAlto)
            .border(1.dp, borda, RoundedCornerShape(14.dp))
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.CloudOff,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = cinza,
        )
        Spacer(Modifier.width(8.dp))
        // With no update time this is empty. Otherwise it becomes " Lista das " plus the time from
        // Tempo.horaDe and a full stop, and the leading space separates it from the error text.
        val frescura = estado.actualizadoEm?.let { " Lista das ${Tempo.horaDe(it)}." } ?: ""
        Text(
            text = "${estado.erro}$frescura Os vídeos precisam de internet.",
            color = cinza,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.weight(1f).padding(vertical = 8.dp),
        )
        // The retry action is whatever the caller passes in; this banner does not track any retry
        // state of its own.
        TextButton(onClick = onTentar) { Text("Tentar") }
    }
}
