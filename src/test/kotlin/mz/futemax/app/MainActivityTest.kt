/*
 * Launches MainActivity under Robolectric with native graphics and, once a known match name shows,
 * checks the app title, all four bar tabs and that Início starts selected.
 */
package mz.futemax.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Order 0 makes anfitriao wrap the compose rule, so its setup runs before the activity starts
     * and its teardown after it ends.
     */
    @get:Rule(order = 0) val anfitriao = Anfitriao()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun abreNoInicioComAsQuatroTabs() {
        app.esperar("Ferroviário de Maputo")
        app.onNodeWithText("Futemax MZ").assertIsDisplayed()
        for (tab in listOf("Início", "Ao vivo", "Ligas", "Favoritos")) {
            app.onNode(hasText(tab) and tabDaBarra).assertIsDisplayed()
        }
        app.onNode(hasText("Início") and tabDaBarra).assertIsSelected()
    }
}

