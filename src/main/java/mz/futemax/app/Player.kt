/*
 * Shows a 16:9 player panel for a game, followed by a row of selectable servers. Leitor keeps the
 * chosen server index and the started flag per game id. It also keeps a retry counter, and failure
 * and page-open flags that reset whenever the server or retry changes. Once playback starts, it
 * tries LeitorNativo on the server's URL and switches to PlayerWebView if that reports failure. A
 * 25-second timer turns silence into an error panel with retry and next-server actions.
 * PlayerWebView builds one configured WebView per URL, allows only https navigation, moves HTML5
 * fullscreen video onto the activity window, and undoes all of this on hide, back or disposal.
 */
package mz.futemax.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/**
 * Unwraps ContextWrapper layers through baseContext until an Activity appears, so a themed wrapper
 * around an Activity still yields that Activity; any other kind of context ends the search with
 * null.
 */
internal fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/**
 * Accepts "https" in any letter case and nothing else, so "http", other schemes and a null scheme
 * all give false; the WebView client cancels every navigation this rejects.
 */
fun navegacaoPermitida(scheme: String?): Boolean = scheme.equals("https", ignoreCase = true)

@Composable
fun Leitor(jogo: Jogo) {
    // Saved across configuration changes and keyed on jogo.id, so opening another game starts
    // again at the first server with the play button showing.
    var srv by rememberSaveable(jogo.id) { mutableIntStateOf(0) }
    var iniciado by rememberSaveable(jogo.id) { mutableStateOf(false) }
    // Not keyed: each increment only serves as a key that forces the player subtree, the failure
    // message and the page-open flag to start over.
    var tentativa by remember { mutableIntStateOf(0) }
    // Keyed on srv and tentativa, so switching server or pressing retry clears any shown error
    // before the new attempt renders.
    var falha by remember(srv, tentativa) { mutableStateOf<String?>(null) }
    var paginaAberta by remember(srv, tentativa) { mutableStateOf(false) }
    val servidores = jogo.servers
    Box(
        Modifier
            .padding(horizontal = 16.dp)
            .padding(top = 4.dp)
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(20.dp))
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        when {
            servidores.isEmpty() -> Text(
                if (jogo.terminado) "Jogo terminado." else "Ainda sem transmissão disponível para este jogo.",
                Modifier.padding(24.dp),
                color = cinza,
                textAlign = TextAlign.Center,
            )
            !iniciado -> {
                Image(painterResource(R.drawable.estadio), null, Modifier.fillMaxSize().alpha(0.35f), contentScale = ContentScale.Crop)
                Box(
                    Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(lima)
                        .clickable(onClickLabel = "Iniciar transmissão", role = Role.Button) { iniciado = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.PlayArrow, "Iniciar transmissão", Modifier.size(40.dp), tint = fundo)
                }
            }
            else -> key(srv, tentativa) {
                // coerceIn keeps the index valid if the server list shrinks, e.g. srv 3 with two
                // servers reads index 1.
                val url = servidores[srv.coerceIn(servidores.indices)].playerUrl
                // Lives inside key(srv, tentativa), so each new server or retry tries the native
                // reader again; within one attempt a native failure permanently switches to the
                // WebView.
                var nativoFalhou by remember { mutableStateOf(false) }
                if (!nativoFalhou) {
                    LeitorNativo(url, onPronto = { paginaAberta = true }, onFalha = { nativoFalhou = true })
                } else {
                    PlayerWebView(url, onFalha = { falha = it }, onPaginaAberta = { paginaAberta = true })
                }
                // Desiste se a página não abrir dentro do tempo limite.
                LaunchedEffect(url) {
                    // The effect restarts for every server or retry because the surrounding key
                    // rebuilds it, giving each attempt a fresh 25 seconds.
                    delay(25_000L)
                    // Reads the current state when the delay ends, so an error already reported or
                    // a page already open suppresses the timeout message.
                    if (!paginaAberta && falha == null) {
                        falha = "O servidor demorou demasiado a responder."
                    }
                }
                // The spinner shows only while waiting; it disappears once the page opens or any
                // failure message is set.
                if (!paginaAberta && falha == null) Preloader(tamanho = 48.dp)
                falha?.let { msg ->
                    Column(
                        Modifier
                            .fillMaxSize()
                            .background(fundo.copy(alpha = 0.92f))
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(Icons.Outlined.ErrorOutline, null, tint = vermelho)
                        Spacer(Modifier.height(6.dp))
                        Text(msg, color = texto, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Bumping tentativa reloads the same server from scratch through the
                            // key, even though srv is unchanged.
                            Button(
                                onClick = { tentativa++ },
                                colors = ButtonDefaults.buttonColors(containerColor = lima, contentColor = fundo),
                            ) { Text("Tentar novamente") }
                            if (servidores.size > 1) {
                                // Cycles through the list and wraps around, e.g. srv 2 with three
                                // servers goes to 0; the button is hidden when only one server
                                // exists.
                                OutlinedButton(onClick = { srv = (srv + 1) % servidores.size }) {
                                    Text("Outro servidor")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    if (servidores.isNotEmpty()) {
        // The hint appears only after a page has opened with no error, because a stream can load
        // its page and still not play.
        if (iniciado && paginaAberta && falha == null) {
            Text(
                "Se o vídeo não começar em alguns segundos, escolhe outro servidor.",
                Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
                color = cinza,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Text("Servidores", Modifier.padding(start = 16.dp, top = 14.dp, bottom = 6.dp), style = MaterialTheme.typography.titleMedium)
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            itemsIndexed(servidores) { i, s ->
                val selected = i == srv
                // The selected chip is always lime; among the others, low-quality servers are red
                // and the rest grey.
                val c = when { selected -> lima; s.lowQuality -> vermelho; else -> cinza }
                // Tapping a chip also increments tentativa, so choosing the already-selected
                // server reloads it, and it sets iniciado, which skips the play button.
                Surface(
                    onClick = { srv = i; tentativa++; iniciado = true },
                    shape = RoundedCornerShape(12.dp),
                    color = if (selected) lima.copy(alpha = 0.12f) else cartao,
                    contentColor = c,
                    border = BorderStroke(1.dp, if (selected) lima.copy(alpha = 0.5f) else borda),
                ) {
                    Row(Modifier.padding(start = 6.dp, end = 12.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(c.copy(alpha = 0.18f))
                                .padding(horizontal = 6.dp, vertical = 3.dp),
                        ) { Text(s.qualityLabel, color = c, style = MaterialTheme.typography.labelSmall) }
                        Spacer(Modifier.width(8.dp))
                        Text(s.titulo, style = MaterialTheme.typography.labelLarge, maxLines = 1)
                    }
                }
            }
        }
    }
}

@Composable
@SuppressLint("SetJavaScriptEnabled")
private fun PlayerWebView(url: String, onFalha: (String) -> Unit, onPaginaAberta: () -> Unit) {
    val context = LocalContext.current
    val activity = context.activity()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Both are Compose state, so BackHandler re-enables when fullscreen starts, and the values
    // survive recomposition alongside the remembered WebView.
    val ecraCheio = remember { mutableStateOf<View?>(null) }
    val callbackEcra = remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }

    // Does nothing unless a fullscreen view is showing and an activity exists. It removes the
    // view, restores the system bars and orientation, and only then tells WebView the custom view
    // is hidden. It clears both holders so a second call is a no-op.
    fun sairEcraCheio() {
        val custom = ecraCheio.value ?: return
        val host = activity ?: return
        (host.window.decorView as FrameLayout).removeView(custom)
        WindowCompat.getInsetsController(host.window, host.window.decorView).show(WindowInsetsCompat.Type.systemBars())
        host.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        ecraCheio.value = null
        callbackEcra.value?.onCustomViewHidden()
        callbackEcra.value = null
    }

    // Keyed on url, so a new URL builds a fresh WebView; the DisposableEffect keyed on it then
    // tears down the previous instance.
    val webView = remember(url) {
        WebView(context).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            keepScreenOn = true
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets the stream autoplay without a tap inside the page, since the tap on the play
            // button happened in Compose.
            settings.mediaPlaybackRequiresUserGesture = false
            settings.setSupportMultipleWindows(false)
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.setSupportZoom(false)
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            webViewClient = object : WebViewClient() {
                // Returning true cancels the load, so only https navigations proceed in the frame.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                    !navegacaoPermitida(request.url.scheme)
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = Unit
                override fun onPageFinished(view: WebView, url: String) {
                    // Only a finished https page counts as open, so blank or non-https loads do
                    // not hide the spinner.
                    if (url.startsWith("https://")) onPaginaAberta()
                }
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Failures of subresources such as ads or images are ignored; only the main
                    // document's error is reported.
                    if (request.isForMainFrame) onFalha("Não foi possível abrir este servidor. Verifica a ligação ou escolhe outro.")
                }
                override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                    // Any status of 400 or above on the main document shows the code, e.g. "erro
                    // 503".
                    if (request.isForMainFrame && response.statusCode >= 400) onFalha("Servidor indisponível (erro ${response.statusCode}).")
                }
                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    onFalha("O leitor parou inesperadamente.")
                    // Returning true tells the system the app handled the lost renderer, so the
                    // app process is not killed; the message replaces the player until retry or
                    // server change.
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                    val host = activity
                    // A second fullscreen request while one is showing, or no activity to host it,
                    // is declined at once through the callback, so WebView does not wait for a
                    // view that never appears.
                    if (host == null || ecraCheio.value != null) {
                        callback.onCustomViewHidden()
                        return
                    }
                    view.setBackgroundColor(android.graphics.Color.BLACK)
                    // The video view covers the whole window.
                    (host.window.decorView as FrameLayout).addView(
                        view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                    )
                    WindowCompat.getInsetsController(host.window, host.window.decorView).apply {
                        hide(WindowInsetsCompat.Type.systemBars())
                        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
                    // Forces landscape, letting the sensor choose which side; sairEcraCheio
                    // returns it to unspecified.
                    host.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    ecraCheio.value = view
                    callbackEcra.value = callback
                }
                override fun onHideCustomView() = sairEcraCheio()
            }
            loadUrl(url)
        }
    }
    // Back is intercepted only while in fullscreen, where it leaves fullscreen instead of leaving
    // the screen.
    BackHandler(ecraCheio.value != null) { sairEcraCheio() }
    // Forwards pause and resume so the page's media and timers stop while the screen is not in
    // front.
    DisposableEffect(webView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> webView.onPause()
                Lifecycle.Event.ON_RESUME -> webView.onResume()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            webView.stopLoading()
            // Swapping in blank clients before destroying stops late page callbacks from calling
            // onFalha or onPaginaAberta on a composition that has gone.
            webView.webViewClient = WebViewClient()
            webView.webChromeClient = WebChromeClient()
            // Exits fullscreen before destroy so the video view is removed from the activity
            // window, and the bars and orientation are restored even when the player leaves
            // composition mid-fullscreen.
            sairEcraCheio()
            webView.removeAllViews()
            webView.destroy()
        }
    }
    // The factory hands over the remembered instance rather than creating a WebView, so the client
    // setup above and the disposal logic act on the same object.
    AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
}
