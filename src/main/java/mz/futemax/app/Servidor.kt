package mz.futemax.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Servidor (player) de um jogo: rótulo e URL do player.
 */
@Serializable
data class Servidor(val label: String, @SerialName("player_url") val playerUrl: String) {
    /** Qualidade escrita no rótulo (SD, HD, FHD, 720p…), em maiúsculas; vazia se não houver. */
    val qualityLabel: String get() = QUALIDADE.find(label)?.groupValues?.get(1)?.uppercase() ?: ""
    /** O rótulo sem a qualidade. */
    val titulo: String get() = label.replace(QUALIDADE, "").trim(' ', '-', '|', '·', ':').ifEmpty { label }
    /** SD e resoluções abaixo de 720p. */
    val lowQuality: Boolean get() =
        qualityLabel == "SD" || (qualityLabel.removeSuffix("P").toIntOrNull() ?: 720) < 720
}

private val QUALIDADE = Regex("[(\\[]?\\b(SD|HD|FHD|UHD|4K|\\d{3,4}P)\\b[)\\]]?", RegexOption.IGNORE_CASE)
