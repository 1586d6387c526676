package mz.futemax.app

import android.content.Context
import androidx.compose.runtime.MutableState

// Only overwrites the state when the update check returns a requirement.
internal suspend fun verificarExigencia(ctx: Context, exig: MutableState<Exigencia?>) {
    // A null result keeps any earlier requirement rather than clearing it.
    Actualizacao.verificar(ctx)?.let { exig.value = it }
}
