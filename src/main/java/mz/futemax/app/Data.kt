package mz.futemax.app

import java.time.Instant
import kotlinx.serialization.json.Json

/** Shared lenient JSON decoder. */
internal val json = Json { ignoreUnknownKeys = true }

/** Applies the tab filter then the free-text search. */
fun filtrar(jogos: List<Jogo>, filtro: Filtro, pesquisa: String): List<Jogo> {
    val q = pesquisa.trim().lowercase()
    return jogos.filter { j ->
        val okFiltro = when (filtro) {
            // Live games count as today even if they started on an earlier day.
            Filtro.HOJE -> j.aoVivo || Tempo.dia(j) == Tempo.hoje()
            Filtro.AMANHA -> Tempo.dia(j) == Tempo.hoje().plusDays(1)
            Filtro.TODOS -> true
            Filtro.AO_VIVO -> j.aoVivo
        }
        // A blank query matches every game.
        okFiltro && (q.isEmpty() || listOf(j.home, j.away, j.competition, j.title)
            .any { it.lowercase().contains(q) })
    }
}

/**
 * Keeps live games and games starting less than 3h ago or later, then sorts
 * live games first, upcoming next and finished last; ties broken by start time.
 */
fun ordenar(jogos: List<Jogo>, agora: Instant = Instant.now()): List<Jogo> {
    // At 12:00, a non-live game starting at 09:00 or earlier is dropped; 09:01 is kept.
    val limite = agora.minusSeconds(3 * 3600L)
    return jogos
        .filter { it.aoVivo || it.inicio.isAfter(limite) } // drop games started over 3h ago
        .sortedWith(compareBy({ if (it.aoVivo) 0 else if (it.terminado) 2 else 1 }, { it.inicio }))
}
