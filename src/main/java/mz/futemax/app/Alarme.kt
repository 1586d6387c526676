/*
 * Planned alarm: game id, its id|start-millis key, and fire time in epoch milliseconds.
 */
package mz.futemax.app

data class Alarme(val jogoId: String, val chave: String, val disparoMillis: Long)
