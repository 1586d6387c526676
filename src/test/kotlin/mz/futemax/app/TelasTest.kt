/*
 * Walks the main screens under Robolectric: tab contents, search, favourites, and the match and
 * legal notice screens. Each test runs inside naApp, which closes whatever abrirApp returns once
 * the steps end, even when they fail, and waits for a known match name before acting.
 */
package mz.futemax.app

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TelasTest {
    @get:Rule(order = 0) val anfitriao = Anfitriao()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    private fun tab(nome: String) = ui.onNode(hasText(nome) and tabDaBarra).performClick()
    private fun naApp(passos: () -> Unit) = abrirApp().use { passos() }
    /**
     * With substring = true, any node whose text merely contains the phrase also breaks the zero
     * count.
     */
    private fun ausente(texto: String) = ui.onAllNodesWithText(texto, substring = true).assertCountEquals(0)

    @Test
    fun cadaTabMostraOsSeusJogos() = naApp {
        ui.esperar("Ferroviário de Maputo")
        ausente("Benfica") // amanhã ou depois, nunca em Hoje
        tab("Ao vivo")
        ui.onNodeWithText("Ferroviário de Maputo").assertIsDisplayed()
        ausente("Black Bulls")
        ausente("Benfica")
        tab("Ligas")
        ui.onNodeWithText("Moçambola").assertIsDisplayed()
        // Scrolling to the Benfica node first brings that later league into the list before Liga
        // Portugal is asserted.
        ui.onNode(hasScrollAction()).performScrollToNode(hasText("Benfica"))
        ui.onNodeWithText("Liga Portugal").assertIsDisplayed()
        tab("Favoritos")
        ui.onNodeWithText("Sem favoritos").assertIsDisplayed()
        ausente("Ferroviário de Maputo")
    }

    @Test
    fun pesquisaEstreitaAListaEMostraOVazio() = naApp {
        ui.esperar("Ferroviário de Maputo")
        ui.onNodeWithText("Todos").performClick()
        ui.onNode(hasSetTextAction()).performTextInput("songo")
        ui.onNodeWithText("Black Bulls").assertIsDisplayed()
        ausente("Ferroviário de Maputo")
        // Replacing rather than typing again keeps the query exactly Maxaquene, whose empty-result
        // message quotes it back.
        ui.onNode(hasSetTextAction()).performTextReplacement("Maxaquene")
        ui.onNodeWithText("Nenhum jogo corresponde a \"Maxaquene\".").assertIsDisplayed()
    }

    @Test
    fun estrelaGuardaOFavoritoQueOSeparadorMostra() = naApp {
        ui.esperar("Ferroviário de Maputo")
        // Star content descriptions name both teams and switch from Adicionar to Remover once the
        // match is a favourite.
        ui.onNodeWithContentDescription("Adicionar Ferroviário de Maputo contra Costa do Sol aos favoritos").performClick()
        tab("Favoritos")
        ui.onNodeWithText("Ferroviário de Maputo").assertIsDisplayed()
        ui.onNodeWithContentDescription("Remover Ferroviário de Maputo contra Costa do Sol dos favoritos").assertIsDisplayed()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Exact set: the star must store this one id and nothing else.
        assertEquals(setOf("ferroviario-costa-do-sol"), Favoritos(app).ids.value)
    }

    @Test
    fun cartaoAbreOJogoEOAvisoLegalFecha() = naApp {
        ui.esperar("Ferroviário de Maputo")
        ui.onNodeWithText("Ferroviário de Maputo").performClick()
        ui.onNodeWithText("Ferroviário de Maputo x Costa do Sol").assertIsDisplayed()
        ui.onNodeWithContentDescription("Iniciar transmissão").assertIsDisplayed()
        // Back from the match screen, then the legal notice, then back again must land on the main
        // title.
        ui.onNodeWithContentDescription("Voltar").performClick()
        ui.onNodeWithContentDescription("Aviso legal").performClick()
        ui.esperar("não aloja")
        ui.onNodeWithContentDescription("Voltar").performClick()
        ui.onNodeWithText("Futemax MZ").assertIsDisplayed()
    }
}
