package mz.futemax.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Tempo no fuso Africa/Maputo — a "data" de um jogo é a do kick-off nesse fuso,
 * e a secção Hoje/Amanhã corresponde ao dia calendário em que o jogo começa.
 * Helpers para a hora e os rótulos de data.
 */
object Tempo {
    val ZONA: ZoneId = ZoneId.of("Africa/Maputo")
    private val pt = Locale("pt", "PT")
    private val fHora = DateTimeFormatter.ofPattern("HH:mm", pt)
    private val fDia = DateTimeFormatter.ofPattern("EEE, dd MMM", pt)

    fun hoje(): LocalDate = LocalDate.now(ZONA)

    /** Dia (na zona Maputo) em que o jogo começa. */
    fun dia(j: Jogo): LocalDate = j.inicio.atZone(ZONA).toLocalDate()

    /** Hora local Maputo, ex. "20:00". */
    fun hora(j: Jogo): String = j.inicio.atZone(ZONA).format(fHora)

    /**
     * Epoch millis 0 formats as "02:00".
     */
    fun horaDe(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZONA).format(fHora)

    /** Rótulo de secção para o dia: "Hoje", "Amanhã" ou "Qui, 04 Jun". */
    fun rotulo(j: Jogo): String {
        // The day is taken in Maputo (UTC+2), so a 22:30 UTC kick-off counts as the next day.
        val d = dia(j)
        // Past days fall through to the weekday label; there is no label for yesterday.
        return when {
            d == hoje() -> "Hoje"
            d == hoje().plusDays(1) -> "Amanhã"
            else -> j.inicio.atZone(ZONA).format(fDia)
        }
    }
}
