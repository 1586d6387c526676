package mz.futemax.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Arranca no tema de splash, troca para Theme.Futemax e mostra a app.
 * O id de jogo trazido por um intent (toque na notificação) vai para `jogoPedido`.
 */
class MainActivity : ComponentActivity() {
    private val jogoPedido = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_Futemax)
        super.onCreate(savedInstanceState)
        pedirJogo(intent)
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = lima, onPrimary = fundo,
                    secondaryContainer = cartaoAlto, onSecondaryContainer = texto,
                    background = fundo, onBackground = texto,
                    surface = fundo, onSurface = texto,
                    surfaceVariant = cartao, onSurfaceVariant = cinza,
                    outline = borda, error = vermelho,
                ),
            ) { FutemaxApp(jogoPedido) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        pedirJogo(intent)
    }

    private fun pedirJogo(i: Intent) {
        i.getStringExtra(EXTRA_JOGO)?.let { jogoPedido.value = it }
    }

    companion object {
        const val EXTRA_JOGO = "jogo_id"
    }
}
