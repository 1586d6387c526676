/*
 * Renders the game screen for a navigation destination. It takes the game id from the back-stack
 * entry's arguments and passes along the current state, the favourites, the view model and a back
 * action.
 */
package mz.futemax.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AppPrincipalJogos(
    private val vm: JogosViewModel,
    private val nav: NavHostController,
    private val estadoState: State<Estado>,
    private val favsState: State<Set<String>>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) {
        // Reading both State values here makes this composable recompose whenever the state or the
        // favourites set changes.
        EcraJogo(
            e.arguments?.getString("id") ?: "",
            estadoState.value,
            favsState.value,
            vm,
            { nav.popBackStack() }
        )
    }
}
