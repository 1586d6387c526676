/*
 * Immutable value that pairs a minimum integer with a name and a URL.
 */
package mz.futemax.app

data class Exigencia(val minimo: Int, val nome: String, val url: String)
