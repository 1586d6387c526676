/*
 * Renders the notification settings screen: it reads the notification config from vm.notif as
 * state, lets the user switch game-start alerts on or off and choose between all games and
 * favourites only. On Android 13 and later it requests POST_NOTIFICATIONS. A counter bumped on
 * every ON_RESUME and after each permission result is used as a remember key, so the system checks
 * run again after the user visits the system settings. Warning cards built with Aviso link to the
 * app's notification settings or to the exact-alarm access screen.
 */
package mz.futemax.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Centro de notificações: activar/desactivar o aviso no início dos jogos e
 * escolher que jogos geram aviso.
 */
@Composable
fun EcraNotificacoes(vm: JogosViewModel, onVoltar: () -> Unit) {
    val ctx = LocalContext.current
    val cfg by vm.notif.config.collectAsStateWithLifecycle()

    // Reavaliar estados puxados do sistema ao regressar (ON_RESUME) — cobre o
    // utilizador que volta das Definições após alterar a permissão.
    var revisao by remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new owner gets a fresh observer. onDispose removes the observer
    // so it does not stay registered after the screen leaves composition.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) revisao++
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }

    // Both checks are cached across recompositions and rerun only when revisao or cfg changes. For
    // example, if the user blocks the channel in system settings and comes back, ON_RESUME moves
    // revisao from 0 to 1 and podeMostrar is read again.
    val podeMostrar = remember(revisao, cfg) { Notificador.podeMostrar(ctx) }
    val exactos = remember(revisao, cfg) { Notificador.alarmesExactos(ctx) }

    // Pedido real de permissão do Android 13+. Após o resultado, forçar reavaliação.
    val pedirPermissao = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { ok ->
        revisao++
        if (ok) vm.notif.definir(cfg.copy(activo = true))
        // Se negada (e/ou "não perguntar mais"), o aviso abaixo orienta às
        // Definições — não ficamos presos num toggle que não liga.
    }

    // Switching off always succeeds with no checks. Switching on creates the channel first, then
    // sets activo only if permission is already granted. Otherwise, on API 33 and later, it
    // launches the request and the result callback sets activo. On older APIs without permission,
    // nothing is written and the switch stays off.
    fun activar(on: Boolean) {
        if (!on) { vm.notif.definir(cfg.copy(activo = false)); return }
        Notificador.garantirCanal(ctx)
        if (Notificador.permissaoConcedida(ctx)) {
            vm.notif.definir(cfg.copy(activo = true))
        } else if (Build.VERSION.SDK_INT >= 33 && !vm.notif.pedidoPermissaoFeito) {
            // Primeiro pedido: regista e mostra o diálogo do Android.
            vm.notif.pedidoPermissaoFeito = true
            // The only difference from the next branch is the pedidoPermissaoFeito flag. The
            // second warning below relies on that flag to tell a refused request apart from one
            // never made.
            pedirPermissao.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else if (Build.VERSION.SDK_INT >= 33) {
            // Já pedido antes: volta a pedir; se o Android já não mostrar o diálogo,
            // o aviso abaixo orienta o utilizador para as Definições do sistema.
            pedirPermissao.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The back icon only calls onVoltar, so navigation is left to the caller.
        TopAppBar(
            title = { Text("Notificações") },
            navigationIcon = { IconButton(onClick = onVoltar) { Icon(IconesFutemax.seta, null) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = fundo)
        )
        // The screen content scrolls, so the warning cards and the footnote stay reachable on
        // short screens.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            // Linha inteira é tocável (acessibilidade de toque), não só o switch.
            Row(
                Modifier.fillMaxWidth()
                    .clip(Cantos).background(cartao).border(1.dp, borda, Cantos)
                    .clickable(role = Role.Switch) { activar(!cfg.activo) }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Avisar no início dos jogos", style = MaterialTheme.typography.titleMedium)
                    Text("Lembrete à hora marcada (hora de Maputo).",
                        color = cinza, style = MaterialTheme.typography.bodyMedium)
                }
                // The checked state comes from cfg.activo, not from the tap. While a permission
                // request is pending, the switch stays off until the callback stores activo =
                // true. Both the row and the switch go through activar.
                Switch(
                    checked = cfg.activo,
                    onCheckedChange = { activar(it) },
                    colors = SwitchDefaults.colors(checkedThumbColor = fundo, checkedTrackColor = lima)
                )
            }

            // The mode choice is hidden while alerts are off. modo stays in cfg because switching
            // off copies only activo.
            if (cfg.activo) {
                Spacer(Modifier.height(16.dp))
                Text("Que jogos?", style = MaterialTheme.typography.titleMedium)
                listOf(
                    ModoNotif.TODOS to "Todos os jogos",
                    ModoNotif.FAVORITOS to "Apenas favoritos"
                ).forEach { (m, nome) ->
                    Row(
                        Modifier.fillMaxWidth()
                            .selectable(selected = cfg.modo == m, role = Role.RadioButton,
                                onClick = { vm.notif.definir(cfg.copy(modo = m)) })
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onClick is null so the click goes only to the row's selectable handler,
                        // with no second handler on the button.
                        RadioButton(selected = cfg.modo == m, onClick = null,
                            colors = RadioButtonDefaults.colors(selectedColor = lima))
                        Text(nome, Modifier.padding(start = 8.dp))
                    }
                }
            }

            // Estado claro: as notificações podem estar bloqueadas no sistema.
            if (cfg.activo && !podeMostrar) {
                // The two warnings are exclusive. This one appears when alerts are on but the
                // system check fails. The else branch appears only when alerts are off, on API 33
                // and later, after an earlier request, while permission is still missing. That
                // branch calls permissaoConcedida directly, so it is checked again on every
                // recomposition.
                Aviso(
                    "As notificações da Futemax MZ estão bloqueadas no Android " +
                        "(permissão ou canal \"Início dos jogos\" desligado). Não vais receber alertas.",
                    "Abrir definições"
                ) { abrirDefinicoesNotif(ctx) }
            } else if (!cfg.activo && Build.VERSION.SDK_INT >= 33 &&
                vm.notif.pedidoPermissaoFeito && !Notificador.permissaoConcedida(ctx)) {
                // Recusou antes / "não perguntar": indicar que só nas Definições se activa.
                Aviso(
                    "A permissão de notificações foi recusada. Podes activá-la nas " +
                        "definições do Android.",
                    "Abrir definições"
                ) { abrirDefinicoesNotif(ctx) }
            }

            // This check is separate from the warnings above, so it can appear alongside one of
            // them. It depends on API 31 and later, where exact alarms need special access. The
            // action string opens that access screen for this package. runCatching discards any
            // failure to start the activity.
            if (cfg.activo && !exactos && Build.VERSION.SDK_INT >= 31) {
                Aviso(
                    "Sem acesso a \"Alarmes e lembretes\", o Android pode atrasar os alertas alguns " +
                        "minutos para poupar bateria. Se quiseres alertas mais pontuais, podes permitir " +
                        "esse acesso especial.",
                    "Permitir alertas pontuais"
                ) { runCatching { ctx.startActivity(Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                    Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
            }

            // This footnote is always shown, whatever the config or permission state.
            Spacer(Modifier.height(20.dp))
            Text("O aviso indica apenas o horário marcado do jogo; não confirma que a transmissão " +
                "já começou. Mesmo com acesso a alarmes pontuais, o Android pode atrasar ou bloquear " +
                "notificações (modo de poupança, fabricante).",
                color = cinza, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an activity. If no
 * settings screen can be opened, runCatching drops the error and the tap does nothing.
 */
private fun abrirDefinicoesNotif(ctx: Context) {
    runCatching {
        ctx.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Each card adds its own leading spacer, so callers place it with no extra spacing, and stacked
 * warnings stay 16dp apart.
 */
@Composable
private fun Aviso(mensagem: String, botao: String, onBotao: () -> Unit) {
    Spacer(Modifier.height(16.dp))
    Column(
        Modifier.fillMaxWidth().clip(Cantos).background(cartao).border(1.dp, borda, Cantos).padding(14.dp)
    ) {
        Text(mensagem, color = texto, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(10.dp))
        OutlinedButton(onClick = onBotao) { Text(botao, color = lima) }
    }
}
