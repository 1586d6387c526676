package mz.futemax.app

import java.time.Duration
import java.time.Instant

/**
 * Lógica PURA de agendamento das notificações "agora".
 *
 * - planear: que jogos entram na lista de alarmes a agendar.
 * - aCancelar: alarmes que devem sair porque o jogo desapareceu do plano.
 * - deveNotificar: ÚLTIMA barreira mesmo no instante do disparo (cobre jogo removido
 *   entre agendar e disparar e modo/flag trocados de seguida).
 */
object Agenda {
    /**
     * Games that started up to 10 minutes ago still get planned.
     */
    val TOLERANCIA_PLANO = Duration.ofMinutes(10)
    val TOLERANCIA_ENTREGA = Duration.ofMinutes(30) // depois disto é tarde
    val HORIZONTE = Duration.ofDays(7)
    private val ID_VALIDO = Regex("^[A-Za-z0-9_-]{1,80}$")

    /**
     * The allowed characters exclude '|', so the id before the first '|' in a key is always the
     * whole id.
     */
    fun idValido(id: String?): Boolean = id != null && ID_VALIDO.matches(id)

    /**
     * For example, id "abc" starting at epoch millis 5000 gives "abc|5000". A rescheduled game
     * gets a new key, so it can notify again.
     */
    fun chave(j: Jogo): String = "${j.id}|${j.inicio.toEpochMilli()}"

    private fun seleccionado(j: Jogo, cfg: ConfigNotif, favs: Set<String>): Boolean =
        cfg.modo == ModoNotif.TODOS || j.id in favs

    /**
     * Alarmes a agendar: jogo válido, não terminado, seleccionado pelo modo,
     * início dentro de [agora - TOLERÂNCIA, agora + HORIZONTE). Jogo com início
     * no passado dispara AGORA. Máx. um alarme por jogo. Nunca agendar nada
     * com ConfigNotif activo=false.
     */
    fun planear(
        jogos: List<Jogo>,
        cfg: ConfigNotif,
        favs: Set<String>,
        notificados: Set<String>,
        agora: Instant,
    ): List<Alarme> {
        if (!cfg.activo) return emptyList()
        return jogos.asSequence()
            .filter { idValido(it.id) && !it.terminado && seleccionado(it, cfg, favs) }
            .mapNotNull { j ->
                runCatching { j to j.inicio }.getOrNull() // inicio pode lançar
            }
            .filter { (_, ini) -> ini >= agora.minus(TOLERANCIA_PLANO) && ini < agora.plus(HORIZONTE) }
            .map { (j, ini) -> Alarme(j.id, chave(j), maxOf(ini, agora).toEpochMilli()) }
            .filter { it.chave !in notificados }
            .distinctBy { it.jogoId }
            .toList()
    }

    /** Alarmes (jogoId) a cancelar: agendados anteriormente mas ausentes do novo plano. */
    fun aCancelar(anteriores: Set<String>, desejados: List<Alarme>): Set<String> {
        val manter = desejados.map { it.jogoId }.toSet()
        // Stored entries are keys, so the text before '|' recovers the game id.
        return anteriores.map { it.substringBefore('|') }.filter { it !in manter }.toSet()
    }

    /**
     * Última barreira no disparo. `permitido` = notificações podem ser mostradas.
     * `jogo` pode ser null se já não está no catálogo → não notificar.
     */
    fun deveNotificar(
        jogo: Jogo?,
        chave: String,
        cfg: ConfigNotif,
        favs: Set<String>,
        notificados: Set<String>,
        agora: Instant,
        permitido: Boolean,
    ): Boolean {
        if (!permitido || !cfg.activo) return false
        if (jogo == null || jogo.terminado) return false
        // a chave tem de corresponder ao horário ACTUAL do jogo (jogo adiado → alarme velho não dispara)
        if (chave(jogo) != chave) return false
        if (chave in notificados) return false
        if (!seleccionado(jogo, cfg, favs)) return false
        // só entregar a tempo do início (tolerância de entrega, não a do plano)
        val ini = jogo.inicio
        // The delivery window runs from 60 s before the start to 30 min after it. For a 20:00
        // start, that is 19:59 to 20:30.
        return !agora.isBefore(ini.minusSeconds(60)) && !agora.isAfter(ini.plus(TOLERANCIA_ENTREGA))
    }

    /** Mantém só as chaves da janela de 2 dias (evita crescer o set de notificados). */
    fun limparNotificados(notificados: Set<String>, agora: Instant): Set<String> {
        val limite = agora.minus(Duration.ofDays(2)).toEpochMilli()
        // Keys with no readable time become 0 and are dropped.
        return notificados.filter { (it.substringAfter('|').toLongOrNull() ?: 0L) >= limite }.toSet()
    }

    fun titulo(j: Jogo): String =
        if (j.competition.isBlank()) "${j.home} x ${j.away}"
        else "${j.home} x ${j.away} · ${j.competition}"

    fun texto(j: Jogo): String =
        "A partida está marcada para agora (${Tempo.hora(j)}, hora de Maputo)."
}
