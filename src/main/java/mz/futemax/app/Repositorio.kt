package mz.futemax.app

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Catálogo de jogos: o do servidor e a cópia local da última resposta boa. */
class Repositorio(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("catalogo", Context.MODE_PRIVATE)

    /** Busca o catálogo no servidor e guarda-o como cópia local. Sem ligação ou sem 200: IOException. */
    suspend fun remoto(): Catalogo = withContext(Dispatchers.IO) {
        val c = URL("https://app.example/api/public/mobile/v1/jogos").openConnection() as HttpURLConnection
        c.connectTimeout = 8000
        c.readTimeout = 8000
        c.useCaches = false
        try {
            if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
            val corpo = c.inputStream.bufferedReader(Charsets.UTF_8).readText()
            // Só um corpo que descodifica substitui a cópia guardada.
            json.decodeFromString<Catalogo>(corpo).also {
                prefs.edit().putString("corpo", corpo).putLong("guardado_em", System.currentTimeMillis()).apply()
            }
        } finally {
            c.disconnect()
        }
    }

    /** A cópia local e quando foi guardada (epoch millis). */
    suspend fun local(): Pair<Catalogo, Long>? = withContext(Dispatchers.IO) {
        localSync()?.let { it to prefs.getLong("guardado_em", 0L) }
    }

    fun localSync(): Catalogo? = prefs.getString("corpo", null)
        ?.let { runCatching { json.decodeFromString<Catalogo>(it) }.getOrNull() }
}
