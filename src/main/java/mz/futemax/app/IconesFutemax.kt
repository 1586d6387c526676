package mz.futemax.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack

/** Ícones partilhados pelos ecrãs. */
object IconesFutemax {
    val seta = Icons.AutoMirrored.Filled.ArrowBack
}
