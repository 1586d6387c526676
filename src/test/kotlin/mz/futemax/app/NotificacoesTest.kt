/*
 * Exercises match-start notifications under Robolectric, from the settings screen and
 * Agendador.sincronizar through the alarm receiver and the system broadcast receiver. Results are
 * read straight from the shadow AlarmManager and NotificationManager and from WorkManager's unique
 * work. Each alarm is identified by the jogo_id and chave extras of its PendingIntent.
 */
package mz.futemax.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import mz.futemax.stubs.ServidorFalso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificacoesTest {
    @get:Rule(order = 0) val anfitriao = Anfitriao()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val alarmes get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notificacoes get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** jogo_id -> (hora de disparo, chave) de cada alarme agendado. */
    private fun agendados() = alarmes.associate {
        val i = shadowOf(it.operation).savedIntent
        i.getStringExtra("jogo_id") to (it.triggerAtMs to i.getStringExtra("chave"))
    }

    private fun trabalhos(nome: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(nome).get()

    @Before
    fun permitir() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun ecraActivaEApenasFavoritosAgendaSoOsFavoritos() = ActivityScenario.launch(MainActivity::class.java).use {
        Favoritos(app).alternar("benfica-porto")
        ui.esperar("Ferroviário de Maputo")
        ui.onNodeWithContentDescription("Notificações").performClick()
        ui.onNodeWithText("Avisar no início dos jogos").performClick()
        // Scheduling follows the toggle asynchronously, hence polling for up to 10 000 ms; the
        // exact set comparison fails on any extra or missing alarm.
        ui.waitUntil(10_000) { agendados().keys == setOf("black-bulls-ud-songo", "benfica-porto") }
        ui.onNodeWithText("Apenas favoritos").performClick()
        // The mode switch must persist in NotifPrefs as well as narrowing the alarms to the one
        // favourite.
        assertEquals(ConfigNotif(activo = true, modo = ModoNotif.FAVORITOS), NotifPrefs(app).config.value)
        ui.waitUntil(10_000) { agendados().keys == setOf("benfica-porto") }
    }

    @Test
    fun sincronizarAgendaAJanelaECancelaOQueSai() {
        NotifPrefs(app).definir(ConfigNotif(activo = true))
        val agora = Instant.now()
        fun jogo(id: String, depois: Duration) =
            Jogo(id, id, "Casa", "Fora", startUtc = agora.plus(depois).toString(), webUrl = "https://app.example/j/$id")
        // These start 1 hour, 6 days and 8 days after agora; only the first two are expected to
        // get alarms, so the scheduling window ends somewhere between 6 and 8 days.
        val (a, b, longe) = listOf(jogo("a", Duration.ofHours(1)), jogo("b", Duration.ofDays(6)), jogo("c", Duration.ofDays(8)))
        Agendador.sincronizar(app, listOf(a, b, longe), agora)
        assertEquals(
            mapOf("a" to (a.inicio.toEpochMilli() to Agenda.chave(a)), "b" to (b.inicio.toEpochMilli() to Agenda.chave(b))),
            agendados(),
        )
        // Syncing again without b must cancel b's alarm, not just leave a alone.
        Agendador.sincronizar(app, listOf(a), agora)
        assertEquals(setOf("a"), agendados().keys)
        // single() also fails if the periodic catalogue work was enqueued twice.
        val periodico = trabalhos("catalogo_notificacoes").single()
        assertEquals(Duration.ofMinutes(30).toMillis(), periodico.periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun alarmeNotificaUmaVezEOToqueAbreOJogo() {
        // ServidorFalso serves this list as the catalogue's jogos, and Repositorio reads it back
        // as the Jogo whose start the sync then uses as now.
        ServidorFalso.jogos = "[${jogoJson("final", "+0m")}]"
        val jogo = runBlocking { Repositorio(app).remoto() }.jogos.single()
        NotifPrefs(app).definir(ConfigNotif(activo = true))
        Agendador.sincronizar(app, listOf(jogo), jogo.inicio)
        val alarme = alarmes.single()
        val disparo = shadowOf(alarme.operation).savedIntent
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Firing only queues the broadcast; idling the main looper lets the receiver post the
        // notification.
        am.fireAlarm(alarme)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Casa final x Fora final · Taça", notificacoes.single().extras.getString("android.title"))
        val toque = shadowOf(notificacoes.single().contentIntent).savedIntent
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // De novo, ou com a chave de um horário antigo: nada.
        app.sendBroadcast(disparo)
        // The stale key keeps the id but uses a start one hour earlier (3 600 000 ms), following
        // the id|start millis format.
        app.sendBroadcast(Intent(disparo).putExtra("chave", "final|${jogo.inicio.toEpochMilli() - 3_600_000}"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, notificacoes.size)
        ActivityScenario.launch<MainActivity>(toque).use { ui.esperar("Casa final x Fora final") }
    }

    @Test
    fun sistemaPedeRessincronizacaoSoNasSuasAccoes() {
        NotifPrefs(app).definir(ConfigNotif(activo = true))
        SistemaReceiver().onReceive(app, Intent("mz.futemax.app.OUTRA"))
        assertTrue(trabalhos("ressincronizar_notificacoes").isEmpty())
        // Boot completed goes through sendBroadcast, so the looper must idle before exactly one
        // resync work appears.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, trabalhos("ressincronizar_notificacoes").size)
    }
}
