package mz.futemax.app

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receiver das acções de sistema: boot, actualização da app, [Intent.ACTION_TIME_CHANGED],
 * [Intent.ACTION_TIMEZONE_CHANGED] e mudança da permissão de alarmes exactos.
 * Não recria alarmes à mão: se as notificações estiverem activas ou houver agendamentos,
 * chama apenas [Agendador.pedirRessincronizacao].
 */
class SistemaReceiver : BroadcastReceiver() {
    private val accoes = setOf(
        Intent.ACTION_BOOT_COMPLETED,
        Intent.ACTION_MY_PACKAGE_REPLACED,
        Intent.ACTION_TIME_CHANGED,
        Intent.ACTION_TIMEZONE_CHANGED,
        AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
    )

    override fun onReceive(ctx: Context, intent: Intent) {
        // Any action outside this set is ignored, whatever delivered it.
        if (intent.action !in accoes) return
        val activo = NotifPrefs(ctx).config.value.activo
        // Resyncs even with notifications off while schedules remain, so those alarms are rebuilt
        // after a boot, update or clock change.
        if (activo || NotifPrefs(ctx).agendados().isNotEmpty()) Agendador.pedirRessincronizacao(ctx)
    }
}
