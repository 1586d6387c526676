/*
 * Four filter options, each carrying a Portuguese text label in nome.
 */
package mz.futemax.app

enum class Filtro(val nome: String) {
    HOJE("Hoje"),
    AMANHA("Amanhã"),
    TODOS("Todos"),
    AO_VIVO("Ao vivo");
}
