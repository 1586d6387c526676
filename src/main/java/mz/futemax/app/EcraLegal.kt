package mz.futemax.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Aviso legal: a app lista jogos e liga a leitores de terceiros; não aloja vídeo. */
@Composable
fun EcraLegal(onFechar: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Barra("Aviso legal", onFechar)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "A Futemax MZ lista jogos de futebol, com a hora (de Maputo) e a competição, e liga a " +
                    "leitores de terceiros.",
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                "A app não aloja, não grava e não transmite vídeo. As transmissões são da " +
                    "responsabilidade de quem as disponibiliza nesses leitores.",
                color = cinza,
            )
            Text(
                "Os nomes e símbolos dos clubes e das competições pertencem aos seus donos e servem " +
                    "apenas para identificar os jogos.",
                color = cinza,
            )
        }
    }
}
