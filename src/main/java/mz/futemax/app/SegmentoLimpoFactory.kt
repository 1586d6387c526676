package mz.futemax.app

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

private const val SYNC = 0x47.toByte()
private const val PACOTE = 188

/**
 * Limpa segmentos MPEG-TS que chegam com lixo à frente (um cabeçalho de imagem, por exemplo):
 * corta tudo antes do primeiro byte de sincronia 0x47 que se repete 188 bytes depois.
 * Listas HLS (#EXTM3U), segmentos que já começam em 0x47 e o resto passam intactos.
 */
@OptIn(UnstableApi::class)
class SegmentoLimpoFactory(private val http: DataSource.Factory) : DataSource.Factory {
    override fun createDataSource(): DataSource = SegmentoLimpo(http.createDataSource())
}

@OptIn(UnstableApi::class)
private class SegmentoLimpo(private val fonte: DataSource) : DataSource {
    // Bytes lidos à frente em open(), já sem o lixo, entregues antes do resto.
    private var inicio = ByteArray(0)
    private var entregues = 0

    override fun open(dataSpec: DataSpec): Long {
        val tamanho = fonte.open(dataSpec)
        val buf = ByteArray(256 * 1024)
        var lidos = 0
        var corte = 0
        var visto = 0
        // Só o princípio de um recurso pode trazer lixo; a procura fica pelos primeiros 256 KB.
        if (dataSpec.position == 0L) while (lidos < buf.size) {
            val n = fonte.read(buf, lidos, buf.size - lidos)
            if (n == C.RESULT_END_OF_INPUT) break
            lidos += n
            if (buf[0] == SYNC || lidos >= 7 && String(buf, 0, 7, Charsets.US_ASCII) == "#EXTM3U") break
            val i = (visto until lidos - PACOTE).firstOrNull { buf[it] == SYNC && buf[it + PACOTE] == SYNC }
            if (i != null) { corte = i; break }
            visto = maxOf(visto, lidos - PACOTE)
        }
        inicio = buf.copyOfRange(corte, lidos)
        entregues = 0
        return if (tamanho == C.LENGTH_UNSET.toLong()) tamanho else tamanho - corte
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (entregues == inicio.size) return fonte.read(buffer, offset, length)
        val n = minOf(length, inicio.size - entregues)
        System.arraycopy(inicio, entregues, buffer, offset, n)
        entregues += n
        return n
    }

    override fun getUri(): Uri? = fonte.uri

    override fun addTransferListener(transferListener: TransferListener) = fonte.addTransferListener(transferListener)

    override fun close() {
        inicio = ByteArray(0)
        fonte.close()
    }
}
