/*
 * Handles a fired alarm. It takes the game id and key from the intent, finds the game in the local
 * catalogue, and shows it only if Agenda.deveNotificar agrees. The key is then marked notified
 * even when nothing was shown.
 */
package mz.futemax.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.Instant

class AlarmeReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val id = intent.getStringExtra("jogo_id")
        val chave = intent.getStringExtra("chave") ?: return // sem chave → nada a fazer
        if (!Agenda.idValido(id)) return
        val agora = Instant.now()
        val p = NotifPrefs(ctx)
        // A game gone from the local catalogue gives null, which deveNotificar rejects.
        val jogo = Repositorio(ctx).localSync()?.jogos?.firstOrNull { it.id == id }
        val favs = ctx.getSharedPreferences("favoritos", Context.MODE_PRIVATE)
            .getStringSet("ids", emptySet())!!.toSet()
        if (Agenda.deveNotificar(jogo, chave, p.config.value, favs, p.notificados(agora), agora,
                Notificador.podeMostrar(ctx))) {
            Notificador.mostrar(ctx, jogo!!)
        }
        // garante desfecho único por chave: marca como tratado em qualquer caso
        p.marcarNotificado(chave, agora)
    }
}
