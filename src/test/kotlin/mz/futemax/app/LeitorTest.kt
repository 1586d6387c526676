package mz.futemax.app

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import mz.futemax.stubs.ServidorFalso
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LeitorTest {
    @get:Rule(order = 0) val anfitriao = Anfitriao()
    // Com o dispatcher por omissão (Unconfined) dos testes Compose, um efeito que volta de Dispatchers.IO
    // continuaria nessa thread; com este volta à thread principal, como na app.
    @get:Rule(order = 1) val ui = createEmptyComposeRule(StandardTestDispatcher())

    private fun limpar(bytes: ByteArray): ByteArray {
        val fonte = SegmentoLimpoFactory { ByteArrayDataSource(bytes) }.createDataSource()
        val tamanho = fonte.open(DataSpec(Uri.parse("https://app.example/seg/1.ts")))
        return DataSourceUtil.readToEnd(fonte).also {
            assertEquals(it.size.toLong(), tamanho)
            fonte.close()
        }
    }

    @Test
    fun segmentoPerdeOLixoAntesDoPrimeiroPacoteTs() {
        val ts = ByteArray(188 * 3) { if (it % 188 == 0) 0x47 else (it % 5).toByte() }
        // Cabeçalho PNG e lixo, com um 0x47 solto que não se repete 188 bytes depois.
        val lixo = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) + ByteArray(400) { 1 }
        assertArrayEquals(ts, limpar(lixo + ts))
        assertArrayEquals(ts, limpar(ts))
        // Numa lista HLS, um "G" (0x47) a 188 bytes de outro não conta.
        val lista = ("#EXTM3U\n#EXTINF:6,\nG" + "s".repeat(187) + "G.ts\n").toByteArray()
        assertArrayEquals(lista, limpar(lista))
    }

    @Test
    fun servidorTiraAQualidadeDoRotulo() {
        with(Servidor("Servidor 2 (480p)", "https://app.example/leitor/2")) {
            assertEquals(listOf("Servidor 2", "480P", true), listOf(titulo, qualityLabel, lowQuality))
        }
        with(Servidor("Servidor 1 FHD", "https://app.example/leitor/1")) {
            assertEquals(listOf("Servidor 1", "FHD", false), listOf(titulo, qualityLabel, lowQuality))
        }
        with(Servidor("Principal", "https://app.example/leitor/3")) {
            assertEquals(listOf("Principal", "", false), listOf(titulo, qualityLabel, lowQuality))
        }
    }

    private fun <T : View> vista(v: View, tipo: Class<T>): T? =
        tipo.takeIf { it.isInstance(v) }?.cast(v)
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { vista(g.getChildAt(it), tipo) } }

    private fun <T : View> ActivityScenario<MainActivity>.naJanela(tipo: Class<T>): T? {
        var v: T? = null
        onActivity { a -> v = vista(a.window.decorView, tipo) }
        return v
    }

    private fun iniciarTransmissao() {
        ui.esperar("Ferroviário de Maputo")
        ui.onNodeWithText("Ferroviário de Maputo").performClick()
        ui.waitUntil(10_000) { ui.onAllNodesWithContentDescription("Iniciar transmissão").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription("Iniciar transmissão").performClick()
    }

    /** Inicia a transmissão e devolve o leitor nativo quando chega a READY. */
    private fun tocarAtePronto(cenario: ActivityScenario<MainActivity>): Player {
        iniciarTransmissao()
        // O relógio do ExoPlayer avança com o do Android.
        ui.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            cenario.naJanela(PlayerView::class.java)?.player?.playbackState == Player.STATE_READY
        }
        return cenario.naJanela(PlayerView::class.java)!!.player!!
    }

    @Test
    fun leitorNativoTocaOLinkDirecto() = abrirApp().use { cenario ->
        val player = tocarAtePronto(cenario)
        assertEquals(
            "https://veecine.com/api/public/s/fcs-1/index.m3u8",
            player.currentMediaItem!!.localConfiguration!!.uri.toString(),
        )
        assertTrue(player.isPlaying)
        ui.esperar("Se o vídeo não começar em alguns segundos, escolhe outro servidor.")
        assertNull(cenario.naJanela(WebView::class.java))
        ui.onNodeWithContentDescription("Pausar").performClick()
        assertFalse(player.playWhenReady)
        ui.waitUntil(5_000) { ui.onAllNodesWithContentDescription("Reproduzir").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription("Ecrã inteiro").performClick()
        ui.waitForIdle()
        var orientacao = 0
        cenario.onActivity { orientacao = it.requestedOrientation }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, orientacao)
    }

    @Test
    fun linkQueDeixaDeVirDepoisDeArrancarDesisteParaAWebView() = abrirApp().use { cenario ->
        val player = tocarAtePronto(cenario)
        // A emissão e o link deixam de existir e o leitor encrava (sob o Robolectric, parado): a vigia volta a
        // preparar, o leitor falha, pede links novos até 4 vezes e passa à WebView.
        ServidorFalso.leitores.clear()
        ServidorFalso.videos.clear()
        cenario.onActivity { player.stop() }
        ui.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            ui.mainClock.advanceTimeBy(500)
            cenario.naJanela(WebView::class.java) != null
        }
        assertTrue(ServidorFalso.pedidos.count { it == "/leitor/fcs-1?m=json" } <= 5)
    }

    @Test
    fun leitorCaiNaWebViewEPassaAoOutroServidor() = abrirApp().use { cenario ->
        fun paginaNaWebView(): String? = cenario.naJanela(WebView::class.java)?.let { shadowOf(it).lastLoadedUrl }
        // O link directo do primeiro servidor não é aceite por linkDirectoValido.
        ServidorFalso.leitores["/leitor/fcs-1"] = "https://outro.example/fcs-1.m3u8"
        // O do segundo é aceite, mas o anfitrião de vídeo não o tem.
        ServidorFalso.leitores["/leitor/fcs-2"] = "https://veecine.com/api/public/s/nenhum/index.m3u8"
        iniciarTransmissao()
        ui.waitUntil(10_000) { paginaNaWebView() == "https://app.example/leitor/fcs-1" }
        assertTrue("/leitor/fcs-1?m=json" in ServidorFalso.pedidos)
        ui.mainClock.advanceTimeBy(25_000)
        ui.esperar("O servidor demorou demasiado a responder.")
        // O ExoPlayer recebe 404 e falha antes de arrancar.
        ui.onNodeWithText("Outro servidor").performClick()
        val clique = ui.mainClock.currentTime
        // O relógio do Android avança para as novas tentativas do ExoPlayer, até ele desistir.
        ui.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            paginaNaWebView() == "https://app.example/leitor/fcs-2"
        }
        // Antes da rede de segurança de 20 s do LeitorNativo: foi o erro do leitor.
        assertTrue(ui.mainClock.currentTime - clique < 20_000)
        assertTrue("/api/public/s/nenhum/index.m3u8" in ServidorFalso.pedidos)
    }
}
