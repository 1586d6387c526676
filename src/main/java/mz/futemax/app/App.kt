package mz.futemax.app

import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * These routes must match the composable destinations. Any other route hides the bottom bar.
 */
private val tabs = listOf(
    Tab("inicio", "Início", Icons.Filled.Home),
    Tab("aovivo", "Ao vivo", Icons.Filled.LiveTv),
    Tab("ligas", "Ligas", Icons.Filled.EmojiEvents),
    Tab("favoritos", "Favoritos", Icons.Filled.Star)
)

internal fun NavHostController.irPara(rota: String) {
    navigate(rota) {
        // Saving and restoring state keeps each tab's own back stack when switching. Single-top
        // stops a reselected tab from stacking a second copy.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Ponto de entrada com o portão de actualização à frente de tudo:
 * enquanto a exigência guardada pede uma versão mais recente, mostra só
 * o ecrã de actualização e não monta o resto da app.
 *
 * `jogoPedido` recebe o id de um jogo a abrir de fora da app.
 * A exigência é reverificada sempre que a app volta a STARTED.
 */
@Composable
fun FutemaxApp(jogoPedido: MutableStateFlow<String?>) {
    val ctx = LocalContext.current
    // Última exigência guardada: a primeira pintura já a respeita.
    val exigEstado = remember { mutableStateOf(Actualizacao.guardada(ctx)) }
    val exig by exigEstado
    val lifecycle = LocalLifecycleOwner.current
    LaunchedEffect(Unit) {
        // This runs again on every return to STARTED and is cancelled on stop, so the requirement
        // is re-checked after the app comes back from the background.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            verificarExigencia(ctx, exigEstado)
        }
    }
    if (precisaActualizar(4, exig)) {
        // Bloqueia a app inteira até actualizar.
        EcraActualizar(exig = exig!!)
        // Returning here means AppPrincipal, its NavHost and its ViewModel are never composed
        // while blocked.
        return
    }
    AppPrincipal(jogoPedido)
}

/**
 * A app propriamente dita. Só corre quando a versão instalada já cumpre
 * a exigência.
 */
@Composable
private fun AppPrincipal(
    jogoPedido: MutableStateFlow<String?>,
    vm: JogosViewModel = viewModel()
) {
    val nav = rememberNavController()

    // Pedido externo para abrir um jogo.
    val pendente by jogoPedido.collectAsStateWithLifecycle()
    LaunchedEffect(pendente) {
        val id = pendente ?: return@LaunchedEffect
        // On a cold start this runs before the NavHost has set its graph, so wait for its first entry.
        nav.currentBackStackEntryFlow.first()
        // Clear the request before navigating so that it is acted on only once. Writing null
        // restarts this effect with a null key, which returns at once. A later request for the
        // same id is a new value and opens again.
        jogoPedido.value = null          // consome uma vez
        // Se o topo já é o mesmo jogo, não abre uma segunda cópia por cima.
        val topo = nav.currentBackStackEntry
        // The route here is the pattern string, not the filled-in path, so the id is compared
        // separately.
        val jaAbertoNoTopo = topo?.destination?.route == "jogo/{id}" &&
            topo.arguments?.getString("id") == id
        if (!jaAbertoNoTopo) {
            // Without inclusive, "inicio" stays on the stack, so Back from an externally opened
            // game lands on the home tab.
            nav.navigate("jogo/${Uri.encode(id)}") { popUpTo("inicio") }
        }
    }

    val estadoState = vm.estado.collectAsStateWithLifecycle()
    val estado by estadoState
    val favsState = vm.favoritos.ids.collectAsStateWithLifecycle()
    val favoritos by favsState
    val entradaAtual by nav.currentBackStackEntryAsState()
    val rota = entradaAtual?.destination?.route

    // Abrir um jogo a partir de qualquer lista
    val abrirJogo = remember(nav) { { jogo: Jogo -> nav.navigate("jogo/${Uri.encode(jogo.id)}") } }

    Scaffold(
        containerColor = fundo,
        bottomBar = {
            // A barra só aparece nas 4 tabs
            if (tabs.any { it.rota == rota }) {
                NavigationBar(containerColor = cartao, tonalElevation = 0.dp) {
                    tabs.forEach { tab ->
                        NavigationBarItem(
                            selected = rota == tab.rota,
                            onClick = { nav.irPara(tab.rota) },
                            icon = { Icon(tab.icone, contentDescription = tab.nome) },
                            label = { Text(tab.nome) }
                        )
                    }
                }
            }
        }
    ) { pad ->
        NavHost(navController = nav, startDestination = "inicio", modifier = Modifier.padding(pad)) {
            composable("inicio") { TelaInicio(vm, abrirJogo, nav, estado, favoritos) }
            composable("notificacoes") { EcraNotificacoes(vm) { nav.popBackStack() } }
            composable("aovivo") { TelaAoVivo(vm, abrirJogo, nav, estado, favoritos) }
            composable("ligas") { TelaLigas(vm, abrirJogo, estado, favoritos) }
            composable("favoritos") { TelaFavoritos(vm, abrirJogo, nav, estado, favoritos) }
            composable("jogo/{id}") { AppPrincipalJogos(vm, nav, estadoState, favsState)(this, it) }
            composable("legal") { AppPrincipalLegal(nav)(this, it) }
        }
    }
}
