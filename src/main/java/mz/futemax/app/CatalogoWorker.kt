/*
 * Schedules notifications from the local catalogue when one is returned, then again from the
 * remote one if it loads.
 */
package mz.futemax.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Refreshes the catalogue and reschedules notifications for its games. */
class CatalogoWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val repo = Repositorio(applicationContext)
        repo.localSync()?.let { Agendador.sincronizar(applicationContext, it.jogos) }
        // A failed remote fetch is swallowed, so the job still reports success and keeps the local
        // schedule.
        runCatching { repo.remoto() }.getOrNull()?.let {
            Agendador.sincronizar(applicationContext, it.jogos)
        }
        return Result.success()
    }
}
