/*
 * Keeps alarms in step with the catalogue and settings. sincronizar plans the wanted alarms with
 * Agenda.planear, cancels by game id the stored ones no longer wanted, schedules the wanted ones
 * and saves their keys as the new stored set. It then keeps a 30-minute periodic catalogue job
 * that needs a network while notifications are active, and cancels it otherwise.
 * pedirRessincronizacao queues a one-off refresh.
 */
package mz.futemax.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.time.Instant
import java.util.concurrent.TimeUnit

/** Orquestra o agendamento: recalcula plano, cancela o obsoleto e agenda o novo. */
object Agendador {
    private const val TRABALHO = "catalogo_notificacoes"
    private const val RESYNC = "ressincronizar_notificacoes"

    private fun favoritos(ctx: Context): Set<String> =
        ctx.getSharedPreferences("favoritos", Context.MODE_PRIVATE)
            .getStringSet("ids", emptySet())!!.toSet()

    /** Sincroniza os alarmes com o catálogo actual + preferências. Idempotente. */
    @Synchronized
    fun sincronizar(ctx: Context, jogos: List<Jogo>, agora: Instant = Instant.now()) {
        val app = ctx.applicationContext
        val p = NotifPrefs(app)
        val cfg = p.config.value
        val desejados = Agenda.planear(jogos, cfg, favoritos(app), p.notificados(agora), agora)
        // Stored keys are id|millis but cancelling is by id, so a game still in the plan with a
        // new start is not cancelled here.
        val porCancelar = Agenda.aCancelar(p.agendados(), desejados)
        porCancelar.forEach { Notificador.cancelar(app, it) }
        desejados.forEach { Notificador.agendar(app, it) }
        // Saved after scheduling, so the next run cancels against this set.
        p.guardarAgendados(desejados.map { it.chave }.toSet())
        val wm = WorkManager.getInstance(app)
        if (cfg.activo) {
            val req = PeriodicWorkRequestBuilder<CatalogoWorker>(30, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
            // KEEP leaves an already queued periodic job as it is, so repeated syncs don't restart
            // its cycle.
            wm.enqueueUniquePeriodicWork(TRABALHO, ExistingPeriodicWorkPolicy.KEEP, req)
        } else {
            wm.cancelUniqueWork(TRABALHO)
        }
    }

    /** Pede uma ressincronização única do catálogo. */
    fun pedirRessincronizacao(ctx: Context) {
        val req = OneTimeWorkRequestBuilder<CatalogoWorker>().build()
        WorkManager.getInstance(ctx.applicationContext).enqueueUniqueWork(
            RESYNC,
            ExistingWorkPolicy.REPLACE,
            req,
        )
    }
}
