package mz.futemax.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Servidor (player) de um jogo: rótulo e URL do player.
 */
@Serializable
data class Servidor(val label: String, @SerialName("player_url") val playerUrl: String)
