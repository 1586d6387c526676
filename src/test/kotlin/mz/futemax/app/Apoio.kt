package mz.futemax.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario

/** Um item da barra de baixo (as chips de filtro também têm texto e estado seleccionado). */
val tabDaBarra = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

fun ComposeTestRule.esperar(texto: String) =
    waitUntil(20_000) { onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty() }

fun abrirApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Um jogo no JSON do catálogo; `inicio` como o servidor substituto o aceita ("+90m" ou ISO-8601). */
fun jogoJson(id: String, inicio: String, status: String = "upcoming") =
    """{"id":"$id","title":"Casa $id x Fora $id","home":"Casa $id","away":"Fora $id","competition":"Taça",""" +
        """"status":"$status","start_utc":"$inicio","web_url":"https://app.example/jogos/$id"}"""
