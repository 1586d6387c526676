package mz.futemax.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.SportsSoccer
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/** Barra de topo dos ecrãs: título, voltar (se houver) e acções. */
@Composable
internal fun Barra(
    titulo: String,
    onVoltar: (() -> Unit)? = null,
    accoes: @Composable () -> Unit = {},
) {
    TopAppBar(
        title = { Text(titulo, fontWeight = FontWeight.Bold, maxLines = 1) },
        navigationIcon = { onVoltar?.let { IconButton(onClick = it) { Icon(IconesFutemax.seta, "Voltar") } } },
        actions = { accoes() },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = fundo),
    )
}

/** Lista de cartões; com `porLiga`, um cabeçalho por competição, pela ordem em que aparecem. */
@Composable
private fun ListaJogos(
    jogos: List<Jogo>,
    favoritos: Set<String>,
    vm: JogosViewModel,
    abrirJogo: (Jogo) -> Unit,
    porLiga: Boolean = false,
) {
    val grupos = if (porLiga) jogos.groupBy { it.competition.ifBlank { "Outras competições" } } else mapOf("" to jogos)
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        grupos.forEach { (liga, lista) ->
            if (porLiga) item(key = "liga:$liga") {
                Text(liga, color = lima, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
            }
            items(lista, key = { it.id }) { j ->
                JogoCard(j, j.id in favoritos, onAbrir = { abrirJogo(j) }, onFavorito = { vm.favoritos.alternar(j.id) })
            }
        }
    }
}

@Composable
fun TelaInicio(
    vm: JogosViewModel,
    abrirJogo: (Jogo) -> Unit,
    nav: NavHostController,
    estado: Estado,
    favoritos: Set<String>,
) {
    var filtro by rememberSaveable { mutableStateOf(Filtro.HOJE) }
    var pesquisa by rememberSaveable { mutableStateOf("") }
    val jogos = filtrar(estado.jogos, filtro, pesquisa)
    Column(Modifier.fillMaxSize()) {
        Barra("Futemax MZ") {
            IconButton(onClick = { nav.navigate("notificacoes") }) { Icon(Icons.Outlined.Notifications, "Notificações") }
            IconButton(onClick = { nav.navigate("legal") }) { Icon(Icons.Outlined.Info, "Aviso legal") }
        }
        OutlinedTextField(
            value = pesquisa,
            onValueChange = { pesquisa = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = { Text("Pesquisar jogos") },
            leadingIcon = { Icon(Icons.Filled.Search, null) },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
        LazyRow(contentPadding = PaddingValues(16.dp, 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(Filtro.entries) { f ->
                FilterChip(
                    selected = f == filtro,
                    onClick = { filtro = f },
                    label = { Text(f.nome) },
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = lima, selectedLabelColor = fundo),
                )
            }
        }
        AvisoDesactualizado(estado) { vm.refrescar() }
        when {
            estado.jogos.isEmpty() && estado.carregando -> Preloader(Modifier.fillMaxSize())
            estado.jogos.isEmpty() && estado.erro != null -> EstadoVazio(
                Icons.Outlined.CloudOff, estado.erro, "Verifica a ligação e tenta outra vez.", "Tentar novamente",
            ) { vm.refrescar() }
            jogos.isEmpty() -> EstadoVazio(
                Icons.Outlined.SportsSoccer,
                "Sem jogos",
                if (pesquisa.isBlank()) "Não há jogos em \"${filtro.nome}\"." else "Nenhum jogo corresponde a \"$pesquisa\".",
            )
            else -> ListaJogos(jogos, favoritos, vm, abrirJogo)
        }
    }
}

/** Um separador com a sua lista; sem jogos, o seu estado vazio. */
@Composable
private fun Separador(
    titulo: String,
    jogos: List<Jogo>,
    favoritos: Set<String>,
    vm: JogosViewModel,
    abrirJogo: (Jogo) -> Unit,
    vazio: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Barra(titulo)
        if (jogos.isEmpty()) vazio() else ListaJogos(jogos, favoritos, vm, abrirJogo)
    }
}

@Composable
fun TelaAoVivo(
    vm: JogosViewModel,
    abrirJogo: (Jogo) -> Unit,
    nav: NavHostController,
    estado: Estado,
    favoritos: Set<String>,
) {
    Separador("Ao vivo", filtrar(estado.jogos, Filtro.AO_VIVO, ""), favoritos, vm, abrirJogo) {
        EstadoVazio(Icons.Filled.LiveTv, "Nenhum jogo ao vivo", "Quando um jogo começar, aparece aqui.", "Ver jogos") {
            nav.irPara("inicio")
        }
    }
}

@Composable
fun TelaLigas(vm: JogosViewModel, abrirJogo: (Jogo) -> Unit, estado: Estado, favoritos: Set<String>) {
    Column(Modifier.fillMaxSize()) {
        Barra("Ligas")
        ListaJogos(estado.jogos, favoritos, vm, abrirJogo, porLiga = true)
    }
}

@Composable
fun TelaFavoritos(
    vm: JogosViewModel,
    abrirJogo: (Jogo) -> Unit,
    nav: NavHostController,
    estado: Estado,
    favoritos: Set<String>,
) {
    Separador("Favoritos", estado.jogos.filter { it.id in favoritos }, favoritos, vm, abrirJogo) {
        EstadoVazio(Icons.Outlined.StarOutline, "Sem favoritos", "Toca na estrela de um jogo para o guardar aqui.", "Ver jogos") {
            nav.irPara("inicio")
        }
    }
}
