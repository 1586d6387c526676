/*
 * Fetches a minimum required version code from a server, caches it in private shared preferences,
 * and shows a blocking update screen when the installed code is lower. verificar does the network
 * call on the IO dispatcher and writes the result to the same preferences that guardada reads, so
 * guardada returns whatever the last successful verificar stored. precisaActualizar takes either
 * result and compares it with the installed code; for example, installed 12 against minimo 14
 * gives true, and a null requirement gives false. EcraActualizar then renders the screen that
 * opens the stored download link.
 */
package mz.futemax.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.HttpURLConnection
import java.net.URL

object Actualizacao {
    /**
     * Preference file name shared by guardada and verificar, which both use the keys "min", "nome"
     * and "url".
     */
    private const val PREFS = "actualizacao"

    /** Última versão mínima exigida, guardada localmente; null se não houver. */
    fun guardada(ctx: Context): Exigencia? {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The default 0 means nothing was stored, and any stored value of zero or below is treated
        // the same way, so guardada returns null until a positive minimum has been saved.
        val min = sp.getInt("min", 0)
        if (min <= 0) return null
        // getString may return null in the platform API, so the elvis fallbacks keep both fields
        // non-null.
        return Exigencia(min, sp.getString("nome", "") ?: "", sp.getString("url", "https://app.example") ?: "")
    }

    /** Consulta a versão mínima no servidor. null se inacessível/erro. */
    suspend fun verificar(ctx: Context): Exigencia? = withContext(Dispatchers.IO) {
        // runCatching turns any exception, such as a timeout, malformed JSON or a root that is not
        // an object, into null through getOrNull.
        runCatching {
            val c = URL("https://app.example/api/public/mobile/v1/versao").openConnection() as HttpURLConnection
            c.connectTimeout = 8000
            c.readTimeout = 8000
            c.useCaches = false
            try {
                // A non-200 response returns null straight out of withContext, so nothing is
                // written to preferences, while the finally block still disconnects.
                if (c.responseCode != 200) return@withContext null
                val root = Json.parseToJsonElement(
                    c.inputStream.bufferedReader(Charsets.UTF_8).readText()
                ).jsonObject
                // If the key is missing or its value is not an integer, such as "12a", the method
                // returns null and nothing is cached.
                val min = root["min_version_code"]?.jsonPrimitive
                    ?.intOrNull ?: return@withContext null
                // Only https links are kept; any other scheme, or a missing field, falls back to
                // the default site.
                val url = root["download_url"]?.jsonPrimitive
                    ?.contentOrNull?.takeIf { it.startsWith("https://") } ?: "https://app.example"
                val nome = root["latest_version_name"]?.jsonPrimitive
                    ?.contentOrNull ?: ""
                val ex = Exigencia(min, nome, url)
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a later guardada call sees these values.
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt("min", ex.minimo).putString("nome", ex.nome).putString("url", ex.url).apply()
                ex
            } finally {
                c.disconnect()
            }
        }.getOrNull()
    }
}

/** Verdadeiro se a versão instalada está abaixo do mínimo exigido. */
fun precisaActualizar(instalada: Int, exig: Exigencia?): Boolean =
    exig != null && instalada < exig.minimo

@Composable
fun EcraActualizar(exig: Exigencia) {
    val ctx = LocalContext.current
    BackHandler(enabled = false) { (ctx as? Activity)?.finish() }
    Column(
        modifier = Modifier.fillMaxSize().background(fundo).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(Icons.Filled.SystemUpdate, null, tint = lima, modifier = Modifier.size(64.dp))
        Spacer(Modifier.height(20.dp))
        Text("Actualização obrigatória", color = texto, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(10.dp))
        // The version name appears in parentheses only when it is not blank; for example, nome
        // "2.1" yields "... (2.1). ...".
        Text(
            "Há uma nova versão do Futemax MZ" +
                (if (exig.nome.isNotBlank()) " (${exig.nome})" else "") +
                ". Instala-a para continuar a usar a app.",
            color = cinza, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))
        // The screen has no dismiss action; this button only hands the URL to another app.
        Button(
            onClick = {
                runCatching {
                    // FLAG_ACTIVITY_NEW_TASK allows launching from a non-Activity context.
                    // runCatching swallows failures such as no app being able to handle the URI,
                    // which leaves the screen unchanged.
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(exig.url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = lima, contentColor = fundo),
            shape = RoundedCornerShape(14.dp)
        ) { Text("Actualizar agora") }
    }
}
