package mz.futemax.app

import android.content.pm.ActivityInfo
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val UA =
    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) " +
        "Chrome/130.0 Mobile Safari/537.36"

/**
 * Pede a versão JSON (`m=json`) do URL do leitor e devolve o `direct_url` se for um link válido;
 * `null` em qualquer falha.
 */
suspend fun obterLinkDirecto(playerUrl: String): String? = withContext(Dispatchers.IO) {
    runCatching {
        // For example, "a?x=1" becomes "a?x=1&m=json" and "a" becomes "a?m=json".
        val sep = if (playerUrl.contains('?')) "&" else "?"
        val c = URL("$playerUrl${sep}m=json").openConnection() as HttpURLConnection
        c.connectTimeout = 10000
        c.readTimeout = 10000
        c.useCaches = false

        try {
            // Any status other than 200 gives `null`. The connection is closed in `finally` on
            // every path.
            if (c.responseCode != 200) return@runCatching null
            val txt = c.inputStream.bufferedReader().readText()
            Json.parseToJsonElement(txt).jsonObject["direct_url"]?.jsonPrimitive?.contentOrNull
                ?.takeIf { linkDirectoValido(it) }
        } finally {
            c.disconnect()
        }
    }.getOrNull()
}

/**
 * Only links starting with this exact HTTPS prefix are passed to the player.
 */
fun linkDirectoValido(u: String): Boolean =
    u.startsWith("https://veecine.com/api/public/s/")

/** Leitor de vídeo nativo (Media3/ExoPlayer) com controlos próprios e ecrã cheio. */
@Composable
fun LeitorNativo(
    playerUrl: String,
    onPronto: () -> Unit,
    onFalha: () -> Unit,
) {
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Long-running effects read these, so they always call the latest callbacks without
    // restarting.
    val pronto = rememberUpdatedState(onPronto)
    val falhouEstado = rememberUpdatedState(onFalha)
    val falhou by falhouEstado

    // Pedir um link novo volta a correr o LaunchedEffect sem mudar o `playerUrl`.
    val pedidoEstado = remember(playerUrl) { mutableIntStateOf(0) }
    var pedido by pedidoEstado
    // Reset per server so each server gets its own first-start handling and retry budget.
    val arrancouEstado = remember(playerUrl) { mutableStateOf(false) }
    var arrancou by arrancouEstado
    // Not keyed on `playerUrl`, so it stays as it was until the new link is requested.
    val aCarregarEstado = remember { mutableStateOf(true) }
    var aCarregar by aCarregarEstado
    // EN: When `true` we show a modal [Dialog] on top of the page and force landscape
    // rotation, hiding the system bars.
    // PT: Quando `true` mostramos um [Dialog] por cima da página e forçamos rotação
    // para landscape, escondendo as barras do sistema.
    var ecraCheio by remember { mutableStateOf(false) }
    val reiniciosEstado = remember(playerUrl) { mutableIntStateOf(0) }
    var reinicios by reiniciosEstado

    // Construído UMA vez por servidor.
    val player = remember(playerUrl) {
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(UA)
            .setAllowCrossProtocolRedirects(false)
            .setConnectTimeoutMs(12000)
            .setReadTimeoutMs(15000)

        ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(
                HlsMediaSource.Factory(SegmentoLimpoFactory(http))
                    .setAllowChunklessPreparation(true),
            )
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(15000, 40000, 2000, 4000)
                    .build(),
            )
            .build()
            .apply {
                playWhenReady = true
                // Keeps the CPU and Wi-Fi awake while streaming with the screen off.
                setWakeMode(C.WAKE_MODE_NETWORK)
            }
    }

    // ── Obter o link DIRECTO e entregá-lo ao player ──────────────
    LaunchedEffect(playerUrl, pedido) {
        aCarregar = true

        val u = obterLinkDirecto(playerUrl)

        if (u == null) {
            // Before the first start, a missing link is reported as a failure. After it, bumping
            // `pedido` reruns this effect to ask for a fresh link, within the same budget of 4
            // retries as the player's errors; then the failure is reported.
            if (!arrancou || reinicios >= 4) falhou() else { reinicios++; pedido += 1 }
            return@LaunchedEffect
        }

        player.setMediaItem(
            MediaItem.Builder()
                .setUri(Uri.parse(u))
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .build(),
        )
        player.prepare()
    }

    // Rede de segurança.
    LaunchedEffect(playerUrl) {
        delay(20_000)
        // If READY is never reached within 20 s, `onFalha` fires even while the link request is
        // still pending.
        if (!arrancou) falhou()
    }

    // Vigia: se a posição não avança, volta a preparar; se continuar parado, pede um link novo
    // (até 4 vezes) ou desiste.
    LaunchedEffect(player) {
        var ultima = -1L
        var parado = 0
        while (true) {
            delay(2000)
            // A paused or not-yet-started player is not a stall, so the count resets.
            if (!arrancou || !player.playWhenReady) {
                parado = 0
                continue
            }
            val pos = player.currentPosition
            if (pos != ultima) {
                ultima = pos
                parado = 0
                continue
            }
            parado++
            if (parado == 4) {
                player.seekToDefaultPosition()
                player.prepare()
            } else if (parado == 8) {
                if (reinicios < 4) {
                    reinicios++
                    pedido += 1 // pedir um link NOVO
                } else {
                    falhou()
                }
            }
        }
    }

    DisposableEffect(player) {
        val l = LeitorNativoListener(player, aCarregarEstado, arrancouEstado, pronto, falhouEstado, reiniciosEstado, pedidoEstado)
        player.addListener(l)

        val observador = LifecycleEventObserver { _, ev ->
            when (ev) {
                Lifecycle.Event.ON_STOP -> player.pause()
                // Coming back to the foreground resumes at the default position, which is the live
                // edge in a live stream.
                Lifecycle.Event.ON_START -> if (arrancou) { player.seekToDefaultPosition(); player.play() }
                else -> Unit
            }
        }
        lifecycle.addObserver(observador)

        // The player is remembered per `playerUrl`, so changing server releases the old player
        // here.
        LeitorNativoRelease(lifecycle, observador, player, l)
    }

    // ── Ecrã cheio exclusivo: rodar para landscape e esconder barras do sistema.
    DisposableEffect(ecraCheio) {
        val a = ctx.activity()
        if (ecraCheio && a != null) {
            // Either landscape direction, following the sensor.
            a.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            WindowCompat.getInsetsController(a.window, a.window.decorView).apply {
                hide(WindowInsetsCompat.Type.systemBars())
                systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        onDispose {
            if (a != null) {
                // This also runs when `ecraCheio` turns `false`, restoring free rotation and the
                // system bars.
                a.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                WindowCompat.getInsetsController(a.window, a.window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // ── Controlos próprios ────────────────────────────────────────────────────
    var visiveis by remember { mutableStateOf(true) }
    var toque by remember { mutableIntStateOf(0) }
    var aTocar by remember { mutableStateOf(true) }
    var mudo by remember { mutableStateOf(false) }
    var atrasado by remember { mutableStateOf(false) } // longe do vivo

    // Keyed on `toque`, so every touch restarts the 3.5 s timer. Controls only auto-hide while
    // playing.
    LaunchedEffect(toque, aTocar) {
        if (aTocar) {
            delay(3500)
            visiveis = false
        }
    }

    // Lê o estado do player a cada 500 ms.
    LaunchedEffect(player) {
        while (true) {
            aTocar = player.playWhenReady
            mudo = player.volume == 0f
            // Só há atraso num directo a mais de 25 s do vivo.
            atrasado = player.isCurrentMediaItemLive && player.currentLiveOffset > 25_000
            delay(500)
        }
    }

    val alterna: () -> Unit = {
        visiveis = !visiveis
        toque++
    }

    val playPress: () -> Unit = {
        if (player.playWhenReady) player.pause()
        else {
            // Retomar salta para a posição por omissão (o vivo, num directo) antes de tocar.
            player.seekToDefaultPosition()
            player.play()
        }
        toque++
    }

    val mutePress: () -> Unit = {
        player.volume = if (player.volume == 0f) 1f else 0f
        toque++
    }

    val replayPress: () -> Unit = {
        player.seekToDefaultPosition()
        player.play()
        toque++
    }

    val ctl = Controlos(
        visiveis,
        aTocar,
        mudo,
        atrasado,
        aCarregar && arrancou,
        alterna,
        playPress,
        mutePress,
        replayPress,
    )

    // ── Container mostrado no modo normal. ──
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // In full screen the page surface lets go of the player, so only one PlayerView is
        // attached to it at a time.
        Superficie(player = if (ecraCheio) null else player)
        ctl(false) { ecraCheio = true }
    }

    // ── Container mostrado em ecrã cheio: Dialog em cima da página toda. Usamos
    // `decorFitsSystemWindows=false` para o vídeo realmente ocupar o ecrã inteiro.
    if (ecraCheio) {
        Dialog(
            onDismissRequest = { ecraCheio = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                Superficie(player = player)
                ctl(true) { ecraCheio = false }
            }
        }
    }
}

@Composable
private fun Superficie(player: Player?) {
    AndroidView(
        factory = { c ->
            PlayerView(c).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                setBackgroundColor(AndroidColor.BLACK)
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                keepScreenOn = true
                // The built-in controller and buffering spinner are off because this screen draws
                // its own controls.
                useController = false
                setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            }
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = { it.player = null },
        update = { it.player = player },
    )
}

@Composable
internal fun Botao(icone: ImageVector, desc: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(42.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.14f)).clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Icon(imageVector = icone, contentDescription = desc, modifier = Modifier.size(22.dp), tint = Color.White)
    }
}
