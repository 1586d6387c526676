package mz.futemax.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Ecrã de um jogo: equipas, competição, hora ou directo, estrela e o leitor. */
@Composable
fun EcraJogo(id: String, estado: Estado, favs: Set<String>, vm: JogosViewModel, onVoltar: () -> Unit) {
    val jogo = estado.jogos.firstOrNull { it.id == id }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Barra(jogo?.title?.ifBlank { null } ?: "Jogo", onVoltar) {
            jogo?.let { Estrela(it.id in favs, "${it.home} contra ${it.away}") { vm.favoritos.alternar(it.id) } }
        }
        when {
            jogo != null -> {
                Text(
                    jogo.competition.uppercase(),
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    color = lima,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium,
                )
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Equipa(jogo.home, jogo.homeLogo, Modifier.weight(1f))
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        if (jogo.aoVivo) {
                            BadgeAoVivo()
                        } else {
                            Text(Tempo.hora(jogo), style = MaterialTheme.typography.headlineMedium)
                            Text(Tempo.rotulo(jogo), color = cinza, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                    Equipa(jogo.away, jogo.awayLogo, Modifier.weight(1f))
                }
                Leitor(jogo)
            }
            estado.carregando -> Preloader(Modifier.fillMaxWidth().padding(48.dp))
            else -> EstadoVazio(
                Icons.Outlined.ErrorOutline,
                "Jogo indisponível",
                "Este jogo já não está na lista.",
                "Voltar",
                onVoltar,
            )
        }
    }
}

@Composable
private fun Equipa(nome: String, logo: String?, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Escudo(nome, logo, tamanho = 56.dp)
        Text(
            nome,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
