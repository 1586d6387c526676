/*
 * Stand-in for the app's own server (https://app.example), which can't be had here: a small HTTPS server on
 * 127.0.0.1:443 for the JVM that runs the app (tests and the start), where stubs/hosts maps app.example to this
 * machine and the trust store made by stubs/certificado.sh trusts its certificate. It serves what it holds, read
 * from stubs/dados.json or set by a test's own call, and answers 404 for what it doesn't hold:
 *   GET /api/public/mobile/v1/versao  -> the version requirement it holds
 *   GET /api/public/mobile/v1/jogos   -> {version, generated_at = now, jogos}; "start_utc": "+90m" is 90 minutes from now
 *   GET <player page>?m=json          -> {"direct_url": …} of the player it holds for that page
 * The video host (veecine.com, mapped to this machine too) gets, for each direct link it holds (those of the data
 * file, or added by a test), the HLS stream that VideoFalso makes: GET <link path> -> the playlist,
 * GET <link folder>/segN.ts -> its MPEG-TS segments.
 */
package mz.futemax.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ServidorFalso {
    private val SENHA = "futemax".toCharArray()
    private val RELATIVO = Regex("(\"start_utc\"\\s*:\\s*\")([+-]\\d+)m\"")
    private val SEGMENTO = Regex("(.*)/seg(\\d+)\\.ts")

    /** Corpo JSON da exigência de versão; null: 404. */
    @Volatile var versao: String? = null

    /** A lista `jogos` do catálogo, em JSON, tal como guardada; null: 404. */
    @Volatile var jogos: String? = null

    /** Página do leitor (caminho) -> direct_url. */
    val leitores = ConcurrentHashMap<String, String>()

    /** Links directos cujas emissões o anfitrião de vídeo tem. */
    val videos: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Pedidos recebidos (caminho e query), pela ordem. */
    val pedidos = CopyOnWriteArrayList<String>()

    private var servidor: HttpsServer? = null

    @Synchronized
    fun iniciar() {
        if (servidor != null) return
        val chave = File(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("servidor.p12")
        val ks = KeyStore.getInstance("PKCS12").apply { chave.inputStream().use { load(it, SENHA) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, SENHA) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        servidor = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { responder(it) }
            start()
        }
    }

    /** Desliga o servidor: as ligações passam a ser recusadas, como sem rede. */
    @Synchronized
    fun parar() {
        servidor?.stop(0)
        servidor = null
    }

    /** Passa a servir o que o ficheiro de dados tem: `versao`, `jogos` e `leitores`, e as emissões destes. */
    fun carregar(dados: File) {
        val d = Json.parseToJsonElement(dados.readText()).jsonObject
        versao = d["versao"]?.toString()
        jogos = d["jogos"]?.toString()
        leitores.clear()
        d["leitores"]?.jsonObject?.forEach { (pagina, link) -> leitores[pagina] = link.jsonPrimitive.content }
        videos.clear()
        videos += leitores.values
        pedidos.clear()
    }

    private fun responder(t: HttpExchange) {
        val uri = t.requestURI
        pedidos += uri.toString()
        val resposta = if (t.requestHeaders.getFirst("Host")?.substringBefore(':') == "veecine.com") {
            video(uri.path)
        } else {
            json(uri)?.let { "application/json; charset=utf-8" to it.toByteArray() }
        }
        val (tipo, bytes) = resposta ?: ("application/json; charset=utf-8" to "{\"error\":\"not found\"}".toByteArray())
        t.responseHeaders.add("Content-Type", tipo)
        t.sendResponseHeaders(if (resposta == null) 404 else 200, bytes.size.toLong())
        t.responseBody.use { it.write(bytes) }
    }

    private fun json(uri: URI): String? = when {
        uri.path == "/api/public/mobile/v1/versao" -> versao
        uri.path == "/api/public/mobile/v1/jogos" -> jogos?.let { lista ->
            val agora = Instant.now().truncatedTo(ChronoUnit.SECONDS)
            val js = RELATIVO.replace(lista) { m ->
                m.groupValues[1] + agora.plus(Duration.ofMinutes(m.groupValues[2].toLong())) + "\""
            }
            "{\"version\":1,\"generated_at\":\"$agora\",\"jogos\":$js}"
        }
        "m=json" in uri.query.orEmpty().split('&') ->
            leitores[uri.path]?.let { JsonObject(mapOf("direct_url" to JsonPrimitive(it))).toString() }
        else -> null
    }

    /** No anfitrião de vídeo, só as listas dos links que tem e os seus segmentos. */
    private fun video(caminho: String): Pair<String, ByteArray>? {
        val listas = videos.map { URI(it) }.filter { it.host == "veecine.com" }.map { it.path }
        if (caminho in listas) return "application/vnd.apple.mpegurl" to VideoFalso.lista().toByteArray()
        val m = SEGMENTO.matchEntire(caminho) ?: return null
        val n = m.groupValues[2].toInt()
        if (n >= VideoFalso.SEGMENTOS || listas.none { it.substringBeforeLast('/') == m.groupValues[1] }) return null
        return "video/mp2t" to VideoFalso.segmento(n)
    }
}
