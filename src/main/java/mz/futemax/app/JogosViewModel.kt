/*
 * Keeps the match list screen state in a StateFlow. On creation it shows the local cached list,
 * still marked as loading, and then fetches the remote list. Calling refrescar fetches again. A
 * separate IO coroutine re-runs the scheduler sync whenever the list, the favourites or the
 * notification config changes.
 */
package mz.futemax.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class JogosViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = Repositorio(app)
    val favoritos = Favoritos(app)
    val notif = NotifPrefs(app)

    private val _estado = MutableStateFlow(Estado())
    val estado: StateFlow<Estado> = _estado.asStateFlow()

    init {
        // Re-agenda notificações quando os jogos mudam OU quando as prefs mudam
        // (favoritos ou configuração de notificações).
        viewModelScope.launch(Dispatchers.IO) {
            // combine emits when any source emits. distinctUntilChanged keeps changes to loading
            // or error alone from re-syncing an unchanged list. runCatching swallows sync failures
            // so collection keeps running.
            combine(
                estado.map { it.jogos }.distinctUntilChanged(),
                favoritos.ids,
                notif.config
            ) { jogos, _, _ -> jogos }
                .collect { jogos ->
                    runCatching { Agendador.sincronizar(getApplication(), jogos) }
                }
        }

        viewModelScope.launch {
            // A cached copy is shown with its stored time t while carregando stays true, because
            // refrescar follows at once.
            repo.local()?.let { (c, t) ->
                _estado.value = Estado(jogos = ordenar(c.jogos), carregando = true, actualizadoEm = t)
            }
            refrescar()
        }
    }

    fun refrescar() {
        viewModelScope.launch {
            _estado.update { it.copy(carregando = true, erro = null) }
            try {
                val c = repo.remoto()
                _estado.value = Estado(jogos = ordenar(c.jogos), carregando = false, actualizadoEm = System.currentTimeMillis())
            } catch (e: Exception) {
                // On failure the previous list stays. Only carregando and erro change, and an
                // IOException gets the connection message.
                val msg = if (e is IOException) "Sem ligação ao servidor." else "Não foi possível carregar os jogos."
                _estado.update { it.copy(carregando = false, erro = msg) }
            }
        }
    }
}
