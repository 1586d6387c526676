package mz.futemax.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import mz.futemax.stubs.ServidorFalso
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CatalogoTest {
    @get:Rule(order = 0) val anfitriao = Anfitriao()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun inicioMostraOServidorESemLigacaoACopiaGuardadaComAHora() {
        abrirApp().use { ui.esperar("Ferroviário de Maputo") }
        val guardadoEm = runBlocking { Repositorio(app).local()!!.second }
        ServidorFalso.parar()
        abrirApp().use {
            ui.esperar("Sem ligação ao servidor. Lista das ${Tempo.horaDe(guardadoEm)}.")
            ui.onNodeWithText("Ferroviário de Maputo").assertIsDisplayed()
        }
    }

    @Test
    fun catalogoAusenteOuMalFormadoDaASuaMensagemEGuardaACopia() {
        val vm = JogosViewModel(app)
        // Sem refrescar, espera a primeira carga do próprio ViewModel (o Estado começa a carregar).
        fun refrescarAte(erro: String?, refrescar: Boolean = true) {
            if (refrescar) vm.refrescar()
            repeat(100) {
                shadowOf(Looper.getMainLooper()).idle()
                if (!vm.estado.value.carregando && vm.estado.value.erro == erro) return
                Thread.sleep(50)
            }
            assertEquals(erro, vm.estado.value.erro)
        }
        refrescarAte(null, refrescar = false)
        val copia = Repositorio(app).localSync()!!
        ServidorFalso.jogos = null
        refrescarAte("Sem ligação ao servidor.")
        ServidorFalso.jogos = """[{"id": "incompleto""""
        refrescarAte("Não foi possível carregar os jogos.")
        assertEquals(copia, Repositorio(app).localSync())
        assertEquals(3, vm.estado.value.jogos.size)
    }

    @Test
    fun portaoBloqueiaAbaixoDoMinimoMesmoSemLigacao() {
        ServidorFalso.versao =
            """{"min_version_code": 5, "latest_version_name": "1.5", "download_url": "https://app.example/transferir/v5.apk"}"""
        abrirApp().use {
            ui.esperar("Actualização obrigatória")
            ui.onNodeWithText("Actualizar agora").performClick()
            val transferir = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, transferir.action)
            assertEquals("https://app.example/transferir/v5.apk", transferir.dataString)
        }
        // Sem ligação, a verificação falha e fica a exigência guardada.
        ServidorFalso.parar()
        abrirApp().use {
            ui.esperar("Actualização obrigatória")
            Thread.sleep(1500)
            ui.waitForIdle()
            ui.onNodeWithText("Actualização obrigatória").assertIsDisplayed()
            ui.onAllNodesWithText("Início").assertCountEquals(0)
        }
    }
}
