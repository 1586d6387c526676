package mz.futemax.app

import android.content.Context
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Preferências e registos das notificações, em SharedPreferences. */
class NotifPrefs(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("notificacoes", Context.MODE_PRIVATE)
    private val _config = MutableStateFlow(
        ConfigNotif(
            prefs.getBoolean("activo", false),
            ModoNotif.valueOf(prefs.getString("modo", ModoNotif.TODOS.name)!!),
        )
    )
    val config: StateFlow<ConfigNotif> = _config.asStateFlow()

    /** Guarda antes de emitir, para quem relê as preferências já ver a nova configuração. */
    fun definir(cfg: ConfigNotif) {
        prefs.edit().putBoolean("activo", cfg.activo).putString("modo", cfg.modo.name).apply()
        _config.value = cfg
    }

    var pedidoPermissaoFeito: Boolean
        get() = prefs.getBoolean("pedido_permissao", false)
        set(v) = prefs.edit().putBoolean("pedido_permissao", v).apply()

    /** Chaves dos alarmes agendados. */
    fun agendados(): Set<String> = prefs.getStringSet("agendados", emptySet())!!.toSet()

    fun guardarAgendados(chaves: Set<String>) = prefs.edit().putStringSet("agendados", chaves).apply()

    /** Chaves já tratadas, só as da janela de Agenda.limparNotificados. */
    fun notificados(agora: Instant): Set<String> =
        Agenda.limparNotificados(prefs.getStringSet("notificados", emptySet())!!.toSet(), agora)

    fun marcarNotificado(chave: String, agora: Instant) =
        prefs.edit().putStringSet("notificados", notificados(agora) + chave).apply()
}
