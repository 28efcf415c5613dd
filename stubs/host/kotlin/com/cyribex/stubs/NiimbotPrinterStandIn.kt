// Stand-in for a Niimbot label printer: answers, over an InputStream/OutputStream pair, the frames
// the app's printer gateway sends, and decodes the rows it receives into pages a test reads back.
package com.cyribex.stubs

import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList

class NiimbotPrinterStandIn(
    /** Reported for printer info key 8; 0x1000 is a B1. */
    @Volatile var modelId: Int = 0x1000,
    /** The paper roll's RFID tag, or null for none. */
    @Volatile var paperTag: PaperTag? = null,
    /** Answers the print start with the no-paper error, and reports no tag. */
    @Volatile var noPaper: Boolean = false,
    /** major * 100 + minor, reported in the status data (205 gives protocol 3). */
    @Volatile var firmwareVersion: Int = 205,
    /** Reported for printer info key 3. */
    @Volatile var labelType: Int = 1,
) {
    class PaperTag(
        val uuid: ByteArray,
        val barCode: String,
        val serialNumber: String,
        val totalPaper: Int,
        val usedPaper: Int,
        val labelType: Int,
        val capacity: Int? = null,
    )

    /** One page as printed: its size, its copies and the dark pixels of the rows received. */
    data class Page(val width: Int, val height: Int, val copies: Int, val darkPixels: Int)

    val pages: MutableList<Page> = CopyOnWriteArrayList()

    /**
     * Answers frames from requests on replies until isOpen turns false. It reads only what is
     * available, so it never blocks on a stream that stays open.
     */
    fun serve(requests: InputStream, replies: OutputStream, isOpen: () -> Boolean) {
        val session = Session(replies)
        var pending = ByteArray(0)
        while (isOpen()) {
            val available = requests.available()
            if (available <= 0) {
                Thread.sleep(2)
                continue
            }
            val chunk = ByteArray(available)
            pending += chunk.copyOf(requests.read(chunk).coerceAtLeast(0))
            pending = session.takeFrames(pending)
        }
    }

    private inner class Session(private val replies: OutputStream) {
        private var rows: Int? = null
        private var cols: Int? = null
        private var copies: Int? = null
        private var quantity: Int? = null
        private var rowBytes = 0
        private var darkPixels = 0
        private var jobLabels = 0

        /** Handles every whole frame (55 55 type len data checksum AA AA) and returns the rest. */
        fun takeFrames(buffer: ByteArray): ByteArray {
            var start = 0
            while (true) {
                while (start + 1 < buffer.size && !(buffer[start] == MARK && buffer[start + 1] == MARK)) start++
                if (buffer.size - start < 7) break
                val type = buffer[start + 2].toInt() and 0xFF
                val length = buffer[start + 3].toInt() and 0xFF
                val end = start + length + 7
                if (buffer.size < end) break
                val data = buffer.copyOfRange(start + 4, start + 4 + length)
                val checksum = data.fold(type xor length) { sum, byte -> sum xor (byte.toInt() and 0xFF) }
                if (checksum == (buffer[end - 3].toInt() and 0xFF) && buffer[end - 2] == END && buffer[end - 1] == END) {
                    handle(type, data)
                    start = end
                } else {
                    start += 2
                }
            }
            return buffer.copyOfRange(start, buffer.size)
        }

        private fun handle(type: Int, data: ByteArray) {
            when (type) {
                0xC1 -> reply(0xC2, byteArrayOf(1))
                0x40 -> when (val key = data.firstOrNull()?.toInt() ?: 0) {
                    8 -> reply(0x48, u16(modelId))
                    3 -> reply(0x43, byteArrayOf(labelType.toByte()))
                    else -> reply(0x40 + key, byteArrayOf(0))
                }
                0xA5 -> reply(0xB5, ByteArray(13).also {
                    it[11] = (firmwareVersion / 100).toByte()
                    it[12] = (firmwareVersion % 100).toByte()
                })
                0x1A, 0x1C -> reply(type + 1, rfid())
                0x01 -> if (noPaper) {
                    reply(0xDB, byteArrayOf(NO_PAPER))
                } else {
                    jobLabels = 0
                    reply(0x02, byteArrayOf(1))
                }
                0x13 -> {
                    rows = u16At(data, 0)
                    cols = if (data.size >= 4) u16At(data, 2) else null
                    copies = if (data.size >= 6) u16At(data, 4) else null
                    reply(0x14, byteArrayOf(1))
                }
                0x15 -> {
                    quantity = u16At(data, 0)
                    reply(0x16, byteArrayOf(1))
                }
                // Indexed row: y, then one u16 per dark pixel.
                0x83 -> darkPixels += (data.size - 2) / 2
                // Bitmap row: y, then the row's bits.
                0x85 -> {
                    rowBytes = maxOf(rowBytes, data.size - 2)
                    darkPixels += (2 until data.size).sumOf { (data[it].toInt() and 0xFF).countOneBits() }
                }
                0xE3 -> {
                    val labels = copies ?: quantity ?: 1
                    pages += Page(cols ?: rowBytes * 8, rows ?: 0, labels, darkPixels)
                    jobLabels += labels
                    rows = null
                    cols = null
                    copies = null
                    quantity = null
                    rowBytes = 0
                    darkPixels = 0
                    reply(0xE4, byteArrayOf(1))
                }
                // Print status counts the labels printed since the print start.
                0xA3 -> reply(0xB3, u16(jobLabels) + byteArrayOf(0, 0))
                0x21, 0x23, 0x20 -> reply(type + 16, byteArrayOf(1))
                0x03, 0xF3 -> reply(type + 1, byteArrayOf(1))
                0x86 -> reply(0xD3, byteArrayOf(1))
                // 0x84 (blank rows) and 0xDC (heartbeat) get no answer.
            }
        }

        private fun rfid(): ByteArray {
            val tag = paperTag?.takeIf { !noPaper } ?: return byteArrayOf(0)
            return tag.uuid + text(tag.barCode) + text(tag.serialNumber) + u16(tag.totalPaper) +
                u16(tag.usedPaper) + byteArrayOf(tag.labelType.toByte()) + (tag.capacity?.let(::u16) ?: ByteArray(0))
        }

        private fun reply(type: Int, data: ByteArray) {
            val checksum = data.fold(type xor data.size) { sum, byte -> sum xor (byte.toInt() and 0xFF) }
            replies.write(byteArrayOf(MARK, MARK, type.toByte(), data.size.toByte()) + data + byteArrayOf(checksum.toByte(), END, END))
            replies.flush()
        }
    }

    private companion object {
        const val MARK = 0x55.toByte()
        const val END = 0xAA.toByte()
        const val NO_PAPER: Byte = 2

        fun u16(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())

        fun u16At(data: ByteArray, offset: Int) =
            ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)

        fun text(value: String) = value.toByteArray().let { byteArrayOf(it.size.toByte()) + it }
    }
}
