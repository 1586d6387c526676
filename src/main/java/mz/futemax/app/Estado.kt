/*
 * Immutable state of the game list; a default instance starts loading, with no games, no error and
 * no update time.
 */
package mz.futemax.app

data class Estado(
    val jogos: List<Jogo> = emptyList(),
    val carregando: Boolean = true,
    val erro: String? = null,
    val actualizadoEm: Long? = null,
)
