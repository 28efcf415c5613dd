package com.cyribex.printer

import android.graphics.Bitmap
import android.graphics.Matrix
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class NiimbotPrinterGateway {

    private fun sendPacket(output: OutputStream, command: Int, data: ByteArray, connectPrefix: Boolean = false) {
        // The command is masked to one byte because the frame has only one byte for the type.
        val packet = NiimbotPacket(type = command and 0xFF, data = data).toBytes(connectPrefix = connectPrefix)
        output.write(packet)
        output.flush()
    }

    private fun prepareBitmap(source: Bitmap, maxWidthPx: Int, direction: NiimbotPrintDirection): Bitmap {
        // Rotate wide images that would fit the print width once turned.
        val oriented = if (direction == NiimbotPrintDirection.LEFT && source.width > maxWidthPx && source.height <= maxWidthPx) {
            val matrix = Matrix().apply { postRotate(90f) }
            Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        } else {
            source
        }
        if (oriented.width <= maxWidthPx) return oriented

        val ratio = maxWidthPx.toFloat() / oriented.width.toFloat()
        // Scaling keeps the aspect ratio. For example, 800x400 at a maximum of 384 gives a ratio
        // of 0.48 and a height of 192. The floor of 1 keeps a very flat image from scaling to zero
        // height.
        val targetHeight = (oriented.height * ratio).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(oriented, maxWidthPx, targetHeight, true)
        // Only the rotated copy made here is recycled. The caller's source bitmap is never
        // recycled.
        if (oriented !== source && !oriented.isRecycled) {
            oriented.recycle()
        }
        return scaled
    }

    private fun isK3Family(model: String): Boolean {
        return setOf("K3", "K3_W").contains(NiimbotModelCatalog.normalizeModel(model))
    }

    private fun toHex(bytes: ByteArray): String {
        // The mask stops sign extension, so the byte -1 prints as "FF".
        return bytes.joinToString(separator = "") { b -> "%02X".format(b.toInt() and 0xFF) }
    }

    private data class AcquiredTransport(
        val connection: PrinterTransportConnection,
        val reusable: Boolean,
        val reused: Boolean
    )

    private data class DiscoveryCandidate(
        val name: String,
        val address: String,
        val rawAddress: String,
        val hasNiimbotFingerprint: Boolean,
        val fromBleScan: Boolean
    )

    private data class CommandException(
        val command: Int,
        val detailCode: Int?,
        val reason: String
    ) : IOException(
        buildString {
            /**
             * Hex here has no zero padding, so command 0x3 prints as "0x3".
             */
            val commandHex = "0x" + command.toString(16)
            val detailHex = detailCode?.let { "0x" + it.toString(16) } ?: "n/a"
            append("Printer command ").append(commandHex).append(" failed (")
            append(reason).append(", detail=").append(detailHex).append(")")
        }
    )

    data class NiimbotPacket(
        val type: Int,
        val data: ByteArray
    ) {
        fun toBytes(connectPrefix: Boolean = false): ByteArray = encodeNiimbotPacket(type, data, connectPrefix)

        companion object {
            // Frame layout: 0x55 0x55, type, length, data, checksum, 0xAA 0xAA.
            fun fromBytes(bytes: ByteArray): NiimbotPacket {
                if (bytes.size < 7) throw IllegalArgumentException("Packet too short")
                if (bytes[0] != 0x55.toByte() || bytes[1] != 0x55.toByte()) throw IllegalArgumentException("Invalid packet start")
                if (bytes[bytes.size - 2] != 0xAA.toByte() || bytes[bytes.size - 1] != 0xAA.toByte()) throw IllegalArgumentException("Invalid packet end")

                val type = bytes[2].toInt() and 0xFF
                val len = bytes[3].toInt() and 0xFF
                // A frame is two start bytes, type, length, data, checksum and two end bytes, so
                // its size is len + 7. A 2-byte payload makes a 9-byte frame.
                if (bytes.size != len + 7) throw IllegalArgumentException("Invalid packet length")

                val data = bytes.copyOfRange(4, 4 + len)
                // The checksum is the XOR of type, length and every data byte. The start and end
                // markers are not included.
                var checksum = type xor len
                for (b in data) {
                    checksum = checksum xor (b.toInt() and 0xFF)
                }
                val expectedChecksum = checksum and 0xFF
                val actualChecksum = bytes[4 + len].toInt() and 0xFF
                if (expectedChecksum != actualChecksum) {
                    throw IllegalArgumentException("Invalid checksum")
                }

                return NiimbotPacket(type, data)
            }
        }
    }

    class PacketStream(private val input: InputStream) {
        private var buffer = ByteArray(0)

        /**
         * This returns as soon as at least one packet parses, so one call may return before the
         * timeout. When no input is waiting, it sleeps 20 ms between checks. A failing available()
         * is treated the same as no input.
         */
        fun pollPackets(timeoutMs: Long): List<NiimbotPacket> {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                val packets = extractPackets()
                if (packets.isNotEmpty()) {
                    return packets
                }

                val available = runCatching { input.available() }.getOrDefault(0)
                if (available <= 0) {
                    Thread.sleep(20)
                    continue
                }

                val tmp = ByteArray(minOf(available, 1024))
                val read = input.read(tmp)
                if (read > 0) {
                    append(tmp, read)
                }
            }
            // Bytes read in the last loop pass still get parsed once the deadline has passed.
            return extractPackets()
        }

        private fun append(chunk: ByteArray, size: Int) {
            val next = ByteArray(buffer.size + size)
            System.arraycopy(buffer, 0, next, 0, buffer.size)
            System.arraycopy(chunk, 0, next, buffer.size, size)
            buffer = next
        }

        /**
         * Every frame that is fully received gets consumed here, even when parsing it fails. A bad
         * checksum or bad end marker drops that frame silently, and reading carries on after its
         * declared length.
         */
        private fun extractPackets(): List<NiimbotPacket> {
            val out = mutableListOf<NiimbotPacket>()
            while (buffer.size >= 7) {
                val start = findStartIndex(buffer)
                // If there is no 0x55 0x55 pair anywhere, the whole buffer is thrown away.
                if (start < 0) {
                    buffer = ByteArray(0)
                    break
                }
                // Bytes before the start marker are dropped so that the header is always read from
                // index 0.
                if (start > 0) {
                    buffer = buffer.copyOfRange(start, buffer.size)
                }
                if (buffer.size < 7) break
                val len = buffer[3].toInt() and 0xFF
                val packetLen = len + 7
                // If the frame is still incomplete, the bytes stay buffered until a later read
                // fills it in.
                if (buffer.size < packetLen) break

                val packetBytes = buffer.copyOfRange(0, packetLen)
                buffer = buffer.copyOfRange(packetLen, buffer.size)
                runCatching { NiimbotPacket.fromBytes(packetBytes) }
                    .onSuccess { out.add(it) }
            }
            return out
        }

        private fun findStartIndex(bytes: ByteArray): Int {
            for (i in 0 until bytes.size - 1) {
                if (bytes[i] == 0x55.toByte() && bytes[i + 1] == 0x55.toByte()) {
                    return i
                }
            }
            return -1
        }
    }

    private class SequentialDataReader(private val data: ByteArray) {
        private var offset = 0

        fun canRead(count: Int): Boolean = offset + count <= data.size

        fun readBytes(length: Int): ByteArray {
            require(canRead(length)) { "Insufficient data for readBytes($length)" }
            val out = data.copyOfRange(offset, offset + length)
            offset += length
            return out
        }

        fun readU8(): Int {
            require(canRead(1)) { "Insufficient data for readU8" }
            val v = data[offset].toInt() and 0xFF
            offset += 1
            return v
        }

        /**
         * This reads big-endian, so the bytes 0x01 0x02 read as 258.
         */
        fun readU16(): Int {
            val high = readU8()
            val low = readU8()
            return (high shl 8) or low
        }

        /**
         * The string has a one-byte length prefix. Surrounding whitespace and NUL padding are
         * stripped from it.
         */
        fun readVString(): String {
            val len = readU8()
            if (len == 0) return ""
            val bytes = readBytes(len)
            return bytes.toString(Charsets.UTF_8).trim().trim('\u0000')
        }
    }

    private object RequestCode {
        const val CONNECT = 0xC1
        const val HEARTBEAT = 0xDC

        const val PRINTER_INFO = 0x40
        const val SET_LABEL_TYPE = 0x23
        const val SET_DENSITY = 0x21
        const val SET_PAGE_SIZE = 0x13

        const val PAGE_START = 0x03
        const val START_PRINT = 0x01
        const val PRINT_END = 0xF3
        const val PRINT_STATUS = 0xA3

        const val PAGE_END = 0xE3
        const val PRINT_QUANTITY = 0x15

        const val PRINT_CLEAR = 0x20
        const val BITMAP_ROW = 0x85
        const val BITMAP_ROW_INDEXED = 0x83
        const val PRINTER_CHECK_LINE = 0x86
        const val EMPTY_ROW = 0x84

        const val RFID_INFO = 0x1A
        const val RFID_INFO_2 = 0x1C
        const val PRINTER_STATUS_DATA = 0xA5
    }
}
