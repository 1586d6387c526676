/*
 * Holds a decoded catalogue with its version, generation time and games.
 */
package mz.futemax.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent error or jogos fields decode as null and an empty list.
 */
@Serializable
data class Catalogo(
    val version: Int,
    @SerialName("generated_at") val generatedAt: String,
    val error: String? = null,
    val jogos: List<Jogo> = emptyList(),
)
