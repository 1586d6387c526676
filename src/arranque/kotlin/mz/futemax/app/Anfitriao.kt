package mz.futemax.app

import androidx.startup.InitializationProvider
import java.io.File
import mz.futemax.stubs.ServidorFalso
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * O papel do anfitrião (aqui o Robolectric): o servidor substituto de stubs/ com stubs/dados.json, e o
 * fornecedor de arranque do manifesto, que o Robolectric 4.18 não cria (o WorkManager arranca como num
 * aparelho). Os campos estáticos sobrevivem de um teste para o outro: esquecem-se primeiro os singletons.
 */
class Anfitriao : ExternalResource() {
    override fun before() {
        ServidorFalso.iniciar()
        ServidorFalso.carregar(File("stubs/dados.json"))
        for ((cls, campo) in listOf(
            "androidx.startup.AppInitializer" to "sInstance",
            "androidx.work.impl.WorkManagerImpl" to "sDefaultInstance",
            "androidx.work.impl.WorkManagerImpl" to "sDelegatedInstance",
            // Guarda a Application do primeiro teste e dá-a aos ViewModels dos seguintes.
            "androidx.lifecycle.ViewModelProvider\$AndroidViewModelFactory" to "_instance",
        )) Class.forName(cls).getDeclaredField(campo).apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }
}
