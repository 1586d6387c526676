package mz.futemax.app

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Guarda os ids dos favoritos: um conjunto de ids em memória
 *  persistido em SharedPreferences. */
class Favoritos(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("favoritos", Context.MODE_PRIVATE)
    /**
     * Copied with toSet because the set returned by getStringSet must not be modified; the default
     * makes !! non-null.
     */
    private val _ids = MutableStateFlow(prefs.getStringSet("ids", emptySet<String>())!!.toSet())
    val ids: StateFlow<Set<String>> = _ids.asStateFlow()

    fun alternar(id: String) {
        // Builds a new set, so the stored and emitted values never share one mutable instance.
        val novo = if (id in _ids.value) _ids.value - id else _ids.value + id
        prefs.edit().putStringSet("ids", novo).apply()
        _ids.value = novo
    }
}
