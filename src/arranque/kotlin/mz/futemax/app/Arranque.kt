package mz.futemax.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * O arranque: lança a MainActivity no Robolectric contra o servidor substituto, escreve os textos do
 * primeiro ecrã e guarda-o em target/arranque.png.
 *   mvn -B -q test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    @get:Rule(order = 0) val anfitriao = Anfitriao()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun arrancar() {
        val vm = ViewModelProvider(app.activity)[JogosViewModel::class.java]
        app.waitUntil(20_000) { app.waitForIdle(); !vm.estado.value.carregando }
        app.waitForIdle()
        println("── ${app.activity.title} ──")
        textos(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        val ecra = app.activity.window.decorView.rootView
        val imagem = Bitmap.createBitmap(ecra.width, ecra.height, Bitmap.Config.ARGB_8888)
        ecra.draw(Canvas(imagem))
        File("target").mkdirs()
        File("target/arranque.png").outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("── ecrã em target/arranque.png ──")
    }

    private fun textos(n: SemanticsNode): List<String> =
        listOfNotNull(
            n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            n.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
        ) + n.children.flatMap { textos(it) }
}
