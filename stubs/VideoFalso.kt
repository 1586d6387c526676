/*
 * Stand-in for the video host (https://veecine.com), which can't be had here: the streams that ServidorFalso serves
 * for the direct links it holds. Each is a small VOD HLS stream of one elementary stream, silent AAC-LC in ADTS
 * frames inside MPEG-TS (PAT, PMT with stream type 0x0F, one PES with a PTS per segment), made here on request.
 * Each segment carries a few junk bytes in front of its first packet, as the app expects of this host.
 */
package mz.futemax.stubs

import java.io.ByteArrayOutputStream

object VideoFalso {
    const val SEGMENTOS = 30
    private const val TRAMAS = 32 // tramas AAC de 1024 amostras a 16 kHz por segmento: 2,048 s
    private const val TICKS_TRAMA = 1024 * 90_000 / 16_000
    private const val PID_PMT = 0x1000
    private const val PID_AUDIO = 0x100
    private val SEM_DESCRITORES = byteArrayOf(0xF0.toByte(), 0x00)
    private val LIXO = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

    // Um bloco AAC-LC mono em silêncio: SCE sem bandas (max_sfb 0), seguido de END.
    private val SILENCIO = byteArrayOf(0x00, 0x00, 0x00, 0x07)

    /** A lista de reprodução: segmentos seg0.ts … ao lado da lista, e fim (VOD). */
    fun lista(): String = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n")
        repeat(SEGMENTOS) { append("#EXTINF:2.048,\nseg$it.ts\n") }
        append("#EXT-X-ENDLIST\n")
    }

    /** O segmento n: lixo, PAT, PMT e os pacotes de um PES com as tramas ADTS, a PTS contínua. */
    fun segmento(n: Int): ByteArray {
        val tramas = ByteArrayOutputStream()
        repeat(TRAMAS) { tramas.write(adts(SILENCIO)) }
        val pes = pes(n * TRAMAS * TICKS_TRAMA, tramas.toByteArray())
        val out = ByteArrayOutputStream()
        out.write(LIXO)
        // PAT: o programa 1 na PID_PMT. PMT: sem PCR (0x1FFF) e uma emissão AAC em ADTS (0x0F) na PID_AUDIO.
        out.write(pacote(0, n, byteArrayOf(0) + seccao(0x00, 1, byteArrayOf(0, 1) + pid(PID_PMT))))
        val pmt = pid(0x1FFF) + SEM_DESCRITORES + byteArrayOf(0x0F) + pid(PID_AUDIO) + SEM_DESCRITORES
        out.write(pacote(PID_PMT, n, byteArrayOf(0) + seccao(0x02, 1, pmt)))
        val pacotes = (pes.size + 183) / 184
        for (i in 0 until pacotes) {
            val carga = pes.copyOfRange(i * 184, minOf(pes.size, (i + 1) * 184))
            out.write(pacote(PID_AUDIO, n * pacotes + i, carga, inicio = i == 0))
        }
        return out.toByteArray()
    }

    private fun pid(pid: Int) = byteArrayOf((0xE0 or (pid shr 8)).toByte(), pid.toByte())

    private fun adts(bloco: ByteArray): ByteArray {
        val tam = 7 + bloco.size
        // MPEG-4, sem CRC; perfil LC, 16 kHz (índice 8), mono; plenitude do buffer 0x7FF (débito variável).
        return byteArrayOf(
            0xFF.toByte(), 0xF1.toByte(), 0x60, (0x40 or (tam shr 11)).toByte(),
            (tam shr 3).toByte(), ((tam and 7) shl 5 or 0x1F).toByte(), 0xFC.toByte(),
        ) + bloco
    }

    private fun pes(pts: Int, carga: ByteArray): ByteArray {
        val tam = 8 + carga.size
        return byteArrayOf(
            0, 0, 1, 0xC0.toByte(), (tam shr 8).toByte(), tam.toByte(), 0x80.toByte(), 0x80.toByte(), 5,
            (0x21 or (pts shr 29 and 0x0E)).toByte(), (pts shr 22).toByte(),
            (0x01 or (pts shr 14 and 0xFE)).toByte(), (pts shr 7).toByte(),
            (0x01 or (pts shl 1 and 0xFE)).toByte(),
        ) + carga
    }

    /** Uma secção PSI (PAT ou PMT) com o CRC-32 do MPEG-2. */
    private fun seccao(tabela: Int, id: Int, corpo: ByteArray): ByteArray {
        val tam = 5 + corpo.size + 4
        val s = byteArrayOf(
            tabela.toByte(), (0xB0 or (tam shr 8)).toByte(), tam.toByte(), (id shr 8).toByte(), id.toByte(),
            0xC1.toByte(), 0, 0,
        ) + corpo
        val c = crc(s)
        return s + byteArrayOf((c ushr 24).toByte(), (c ushr 16).toByte(), (c ushr 8).toByte(), c.toByte())
    }

    // Polinómio 0x04C11DB7, valor inicial 0xFFFFFFFF, sem reflexão nem XOR final.
    private fun crc(bytes: ByteArray): Int {
        var c = -1
        for (b in bytes) {
            c = c xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { c = if (c < 0) (c shl 1) xor 0x04C11DB7 else c shl 1 }
        }
        return c
    }

    /** Um pacote de 188 bytes; uma carga curta é completada com enchimento no campo de adaptação. */
    private fun pacote(pid: Int, contador: Int, carga: ByteArray, inicio: Boolean = true): ByteArray {
        val p = ByteArrayOutputStream(188)
        p.write(0x47)
        p.write((if (inicio) 0x40 else 0) or (pid shr 8))
        p.write(pid and 0xFF)
        val livre = 184 - carga.size
        if (livre == 0) {
            p.write(0x10 or (contador and 0x0F))
        } else {
            p.write(0x30 or (contador and 0x0F))
            p.write(livre - 1)
            if (livre > 1) {
                p.write(0x00)
                repeat(livre - 2) { p.write(0xFF) }
            }
        }
        p.write(carga)
        return p.toByteArray()
    }
}
