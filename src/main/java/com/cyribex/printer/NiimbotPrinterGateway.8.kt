package com.cyribex.printer

import android.graphics.Bitmap
import android.util.Log
import java.io.IOException

class NiimbotPrinterGateway {
    private companion object {
        private const val TAG = "NiimbotGateway"
    }

    private fun sendNiimbotPage(task: NiimbotPrintTask, output: java.io.OutputStream, packetStream: PacketStream, bitmap: Bitmap, copies: Int) {
        val quantity = copies.coerceAtLeast(1)
        when (task) {
            NiimbotPrintTask.B1 -> {
                requestAck(output, packetStream, 0x03, byteArrayOf(1))
                requestAck(
                    output,
                    packetStream,
                    0x13,
                    buildNiimbotPageSizeData(height = bitmap.height, width = bitmap.width, quantity = quantity)
                )
                streamBitmapRows(output, bitmap)
                endPrintPage(output, packetStream)
            }

            NiimbotPrintTask.D11_V1 -> {
                requestAck(output, packetStream, 0x20, byteArrayOf(1), responseOffset = 16)
                requestAck(output, packetStream, 0x03, byteArrayOf(1))
                requestAck(output, packetStream, 0x13, packNiimbotU16(bitmap.height))
                requestAck(output, packetStream, 0x15, packNiimbotU16(quantity))
                streamBitmapRows(output, bitmap)
                endPrintPage(output, packetStream)
            }

            NiimbotPrintTask.B21_V1 -> {
                repeat(quantity) {
                    requestAck(output, packetStream, 0x03, byteArrayOf(1))
                    requestAck(output, packetStream, 0x13, buildNiimbotPageSizeData(height = bitmap.height, width = bitmap.width))
                    streamBitmapRows(output, bitmap, packetStream, enableCheckLine = true)
                    endPrintPage(output, packetStream)
                }
            }

            NiimbotPrintTask.D110 -> {
                requestAck(output, packetStream, 0x20, byteArrayOf(1), responseOffset = 16)
                requestAck(output, packetStream, 0x03, byteArrayOf(1))
                requestAck(
                    output,
                    packetStream,
                    0x13,
                    buildNiimbotPageSizeData(height = bitmap.height, width = bitmap.width)
                )
                requestAck(output, packetStream, 0x15, packNiimbotU16(quantity))
                streamBitmapRows(output, bitmap)
                endPrintPage(output, packetStream)
            }

            NiimbotPrintTask.H1S, NiimbotPrintTask.AUTO -> {
                val pageSize = if (task == NiimbotPrintTask.H1S) {
                    buildNiimbotPageSize9Data(height = bitmap.height, width = bitmap.width, quantity = quantity)
                } else {
                    buildNiimbotPageSize13Data(height = bitmap.height, width = bitmap.width, quantity = quantity)
                }
                if (task == NiimbotPrintTask.H1S) {
                    requestAck(output, packetStream, 0x03, byteArrayOf(1))
                } else {
                    sendPacket(output, 0xA3, byteArrayOf(1))
                }
                requestAck(output, packetStream, 0x13, pageSize)
                streamBitmapRows(output, bitmap)
                endPrintPage(output, packetStream)
            }

            NiimbotPrintTask.D110M_V4 -> {
                val pageSize = buildNiimbotPageSize13Data(height = bitmap.height, width = bitmap.width, quantity = quantity)
                sendPacket(output, 0xA3, byteArrayOf(1))
                requestAck(output, packetStream, 0x13, pageSize)
                streamBitmapRows(output, bitmap)
                endPrintPage(output, packetStream)
            }
        }
    }

    private fun finishNiimbotTransaction(
        task: NiimbotPrintTask,
        output: java.io.OutputStream,
        packetStream: PacketStream,
        totalLabels: Int,
    ) {
        when (task) {
            NiimbotPrintTask.D11_V1 -> {
                if (!waitForLegacyPageEvent(packetStream, expectedPage = totalLabels)) {
                    waitForPageCompletion(packetStream, output, totalLabels)
                }
            }
            NiimbotPrintTask.B21_V1 -> waitForB21Completion(packetStream, output)
            NiimbotPrintTask.D110 -> Unit
            else -> waitForPageCompletion(packetStream, output, totalLabels)
        }
        if (task != NiimbotPrintTask.B21_V1) {
            requestAckWithRecovery(
                output,
                packetStream,
                0xF3,
                byteArrayOf(1),
                maxAttempts = 3,
                initialDelayMs = 120L,
            )
        }
        if (task == NiimbotPrintTask.D110M_V4) {
            sendPacket(output, 0xDC, byteArrayOf(1))
        }
    }

    private fun abortNiimbotTransaction(task: NiimbotPrintTask, output: java.io.OutputStream) {
        runCatching {
            sendPacket(output, 0xF3, byteArrayOf(1))
            if (task == NiimbotPrintTask.D110M_V4) {
                sendPacket(output, 0xDC, byteArrayOf(1))
            }
        }.onFailure {
            Log.w(TAG, "Best-effort grouped print cleanup failed: ${it.message}")
        }
    }

    private fun endPrintPage(output: java.io.OutputStream, packetStream: PacketStream) {
        requestAckWithRecovery(
            output,
            packetStream,
            0xE3,
            byteArrayOf(1),
            maxAttempts = 4,
            initialDelayMs = 100L,
        )
    }

    private fun waitForLegacyPageEvent(packetStream: PacketStream, expectedPage: Int): Boolean {
        repeat(60) {
            packetStream.pollPackets(timeoutMs = 200).forEach { packet ->
                throwIfPrinterError(0xE3, packet)
                if (packet.type == 0xE0 && packet.data.size >= 2) {
                    val reportedPage = (((packet.data[0].toInt() and 0xFF) shl 8) or (packet.data[1].toInt() and 0xFF))
                    if (reportedPage >= expectedPage) {
                        return true
                    }
                }
            }
            Thread.sleep(100)
        }
        Log.w(TAG, "Timed out waiting for legacy page event page=$expectedPage")
        return false
    }

    private fun waitForPageCompletion(
        packetStream: PacketStream,
        output: java.io.OutputStream,
        expectedPage: Int,
    ) {
        repeat(60) {
            transceive(output, packetStream, 0xA3, byteArrayOf(1), responseOffset = 16)?.let { packet ->
                if (packet.data.size >= 4) {
                    val reportedPage = ((packet.data[0].toInt() and 0xFF) shl 8) or (packet.data[1].toInt() and 0xFF)
                    if (packet.data.size == 10) {
                        val errorCode = packet.data[6].toInt() and 0xFF
                        if (errorCode != 0) {
                            throwPrinterErrorReason(0xA3, errorCode, reason = "status_error")
                        }
                    }
                    if (reportedPage >= expectedPage) {
                        return
                    }
                }
            }
            Thread.sleep(100)
        }
        throw IOException("Timed out waiting for print status page=$expectedPage")
    }

    private fun waitForB21Completion(packetStream: PacketStream, output: java.io.OutputStream) {
        repeat(120) {
            val status = transceive(output, packetStream, 0xF3, byteArrayOf(1))?.data?.firstOrNull()?.let { it.toInt() and 0xFF }
            if (status == 1) return
            Thread.sleep(100)
        }
        throw IOException("Timed out waiting for B21 print completion")
    }

    private fun streamBitmapRows(
        output: java.io.OutputStream,
        bitmap: Bitmap,
        packetStream: PacketStream? = null,
        enableCheckLine: Boolean = false,
    ) {
        var y = 0
        while (y < bitmap.height) {
            val row = packRow(bitmap, y)
            var repeats = 1
            while (
                y + repeats < bitmap.height &&
                repeats < 255 &&
                (!enableCheckLine || (y + repeats) % 200 != 0) &&
                packRow(bitmap, y + repeats).contentEquals(row)
            ) {
                repeats++
            }

            // Blank rows go as a repeat count, sparse rows as pixel indexes, dense rows as raw bits.
            val blackCount = row.sumOf { (it.toInt() and 0xFF).countOneBits() }
            when {
                blackCount == 0 -> {
                    sendPacket(output, 0x84, packNiimbotU16(y) + byteArrayOf(repeats.toByte()))
                }
                blackCount <= 6 -> {
                    val positions = buildList<Byte> {
                        row.forEachIndexed { index, byte ->
                            val value = byte.toInt() and 0xFF
                            repeat(8) { bit ->
                                if ((value and (1 shl (7 - bit))) != 0) {
                                    addAll(packNiimbotU16(index * 8 + bit).toList())
                                }
                            }
                        }
                    }.toByteArray()
                    sendPacket(output, 0x83, packNiimbotU16(y) + byteArrayOf() + positions)
                }
                else -> {
                    sendPacket(output, 0x85, packNiimbotU16(y) + byteArrayOf() + row)
                }
            }

            // Every 200 rows the printer has to acknowledge a check line.
            val lastRow = y + repeats - 1
            if (enableCheckLine && lastRow % 200 == 199) {
                checkNotNull(packetStream)
                requestAck(output, packetStream, 0x86, packNiimbotU16(lastRow) + byteArrayOf(), responseOffset = 77)
            }
            y += repeats
        }
    }

    private fun printK3Cpcl(
        output: java.io.OutputStream,
        bitmap: Bitmap,
        density: Int,
        dpi: Int,
        copies: Int,
    ) {
        val bytesPerRow = (bitmap.width + 7) / 8
        val tone = density.coerceIn(1, 5) * 20
        val raster = ByteArray(bytesPerRow * bitmap.height)
        var blackPixels = 0
        repeat(bitmap.height) { y ->
            val row = packRow(bitmap, y)
            row.copyInto(raster, y * bytesPerRow)
            blackPixels += row.sumOf { (it.toInt() and 0xFF).countOneBits() }
        }

        if (blackPixels == 0) {
            throw IOException("Rendered K3 bitmap contains no black pixels")
        }

        val header = buildK3CpclHeader(
            widthPx = bitmap.width,
            heightPx = bitmap.height,
            dpi = dpi,
            tone = tone,
            bytesPerRow = bytesPerRow,
            copies = copies,
        )
        output.write(header.toByteArray(Charsets.US_ASCII))

        val chunkSize = bytesPerRow * 16
        var offset = 0
        while (offset < raster.size) {
            val length = minOf(chunkSize, raster.size - offset)
            output.write(raster, offset, length)
            output.flush()
            Thread.sleep(10)
            offset += length
        }
        output.write("\r\nFORM\r\nPRINT\r\n".toByteArray(Charsets.US_ASCII))
        output.flush()

        Thread.sleep(copies.coerceAtLeast(1) * 800L)
        Log.i(
            TAG,
            "K3 CPCL CG bitmap sent size=${bitmap.width}${bitmap.height} " +
                "bytesPerRow=$bytesPerRow blackPixels=$blackPixels tone=$tone copies=${copies.coerceAtLeast(1)}",
        )
    }

    private fun readRfidInfo(output: java.io.OutputStream, packetStream: PacketStream, command: Int): PaperRfidInfo {
        val packet = transceive(output, packetStream, command, byteArrayOf(1))
            ?: throw IOException("No RFID response from printer")
        return decodeRfidInfo(packet.data)
    }

    private fun decodeRfidInfo(data: ByteArray): PaperRfidInfo {
        if (data.size == 1) {
            return PaperRfidInfo(false, "", "", "", -1, -1, 0, null)
        }
        val reader = SequentialDataReader(data)
        val uuid = reader.readBytes(8).toHex()
        val barcode = reader.readVString()
        val serial = reader.readVString()
        val totalPaper = reader.readU16()
        val usedPaper = reader.readU16()
        val labelType = reader.readU8()
        val paperType = if (reader.canRead(2)) reader.readU16() else null
        return PaperRfidInfo(true, uuid, barcode, serial, totalPaper, usedPaper, labelType, paperType)
    }

    private fun packRow(bitmap: Bitmap, y: Int): ByteArray {
        val output = ByteArray((bitmap.width + 7) / 8)
        repeat(bitmap.width) { x ->
            val pixel = bitmap.getPixel(x, y)
            val luminance = ((pixel shr 16 and 0xFF) * 30 + (pixel shr 8 and 0xFF) * 59 + (pixel and 0xFF) * 11) / 100
            if (luminance < 160) {
                val byteIndex = x / 8
                output[byteIndex] = (output[byteIndex].toInt() or (0x80 shr (x % 8))).toByte()
            }
        }
        return output
    }

    private fun requestAck(
        output: java.io.OutputStream,
        packetStream: PacketStream,
        command: Int,
        data: ByteArray,
        responseOffset: Int = 1,
    ) {
        val packet = transceive(output, packetStream, command, data, responseOffset)
            ?: throw CommandException(command, null, "no_response")
        if (packet.data.isNotEmpty() && packet.data[0].toInt() == 0) {
            throw CommandException(command, 0, "rejected")
        }
    }

    private fun requestAckWithRecovery(
        output: java.io.OutputStream,
        packetStream: PacketStream,
        command: Int,
        data: ByteArray,
        responseOffset: Int = 1,
        maxAttempts: Int = 3,
        initialDelayMs: Long = 80L,
        suppressFailure: Boolean = false,
    ) {
        var lastError: Throwable? = null
        var delayMs = initialDelayMs
        repeat(maxAttempts.coerceAtLeast(1)) { attempt ->
            try {
                requestAck(output, packetStream, command, data, responseOffset)
                return
            } catch (error: Throwable) {
                lastError = error
                val shouldRetry = attempt < maxAttempts - 1
                if (shouldRetry) {
                    Log.w(
                        TAG,
                        "Command 0x${command.toString(16)} attempt ${attempt + 1} failed: ${error.message}. " +
                            "Retrying in $delayMs",
                    )
                    runCatching { Thread.sleep(delayMs) }
                    delayMs = (delayMs * 2).coerceAtMost(500L)
                }
            }
        }
        if (suppressFailure) {
            Log.w(
                TAG,
                "Command 0x${command.toString(16)} failed after retries and was suppressed: ${lastError?.message}",
            )
            return
        }
        throw lastError ?: CommandException(command, null, "unknown_failure")
    }

    private fun transceive(
        output: java.io.OutputStream,
        packetStream: PacketStream,
        command: Int,
        data: ByteArray,
        responseOffset: Int = 1,
        connectPrefix: Boolean = false,
    ): NiimbotPacket? {
        val expectedType = (command + responseOffset) and 0xFF
        sendPacket(output, command, data, connectPrefix)
        repeat(6) {
            packetStream.pollPackets(timeoutMs = 200).forEach { packet ->
                throwIfPrinterError(command, packet)
                if (packet.type == expectedType) {
                    return packet
                }
            }
        }
        return null
    }

    private fun throwIfPrinterError(command: Int, packet: NiimbotPacket) {
        noPaperReason(packet.type, packet.data)?.let {
            throw PrinterNoPaperException(it)
        }
        when (packet.type) {
            0x00 -> throw CommandException(command, 0, "device_reject")
            0xDB -> throwPrinterErrorReason(command, packet.data.firstOrNull()?.let { it.toInt() and 0xFF }, reason = "device_error")
        }
    }

    private fun throwPrinterErrorReason(command: Int, reasonCode: Int?, reason: String): Nothing {
        if (reasonCode != null && isNoPaperReason(reasonCode)) {
            throw PrinterNoPaperException(reasonCode)
        }
        val details = reasonCode?.let { niimbotPrinterErrorDescription(it) }
        val reasonText = listOfNotNull(reason, details).joinToString(": ")
        throw CommandException(command, reasonCode, reasonText)
    }

}
