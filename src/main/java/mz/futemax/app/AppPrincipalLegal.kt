/*
 * Renders the legal screen for a navigation destination and gives it a callback that pops the back
 * stack to go back.
 */
package mz.futemax.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AppPrincipalLegal(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        EcraLegal({ nav.popBackStack() })
    }
}
