/*
 * Holds one navigation tab as route, display name and icon.
 */
package mz.futemax.app

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Tab(val rota: String, val nome: String, val icone: ImageVector)
