/*
 * Holds one match decoded from JSON with kotlinx.serialization, mapping snake_case keys to
 * properties and deriving its start instant and live or finished flags from the raw strings.
 */
package mz.futemax.app

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Jogo(
    val id: String,
    val title: String,
    val home: String,
    val away: String,
    @SerialName("home_logo") val homeLogo: String? = null,
    @SerialName("away_logo") val awayLogo: String? = null,
    val competition: String = "",
    val status: String = "upcoming", // upcoming | live | finished
    @SerialName("start_utc") val startUtc: String,
    @SerialName("web_url") val webUrl: String,
    val servers: List<Servidor> = emptyList(),
) {
    /**
     * Parsed again on every read; Instant.parse needs ISO-8601 UTC text ending in Z and throws
     * DateTimeParseException otherwise.
     */
    val inicio: Instant get() = Instant.parse(startUtc)
    /**
     * Case-sensitive exact match, so "Live" counts as neither live nor finished.
     */
    val aoVivo: Boolean get() = status == "live"
    val terminado: Boolean get() = status == "finished"
}
