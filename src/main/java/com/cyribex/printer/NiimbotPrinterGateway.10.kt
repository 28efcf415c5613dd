package com.cyribex.printer

import java.util.Locale
import java.util.UUID

private const val TAG = "NiimbotGateway"

// Niimbot label type value for paper with gaps.
private const val DEFAULT_LABEL_TYPE_WITH_GAPS = 1
private const val DEFAULT_DISCOVERY_WINDOW_MS = 12_000L

// Print error packet and the error codes that mean the printer has no paper.
private const val PRINT_ERROR_PACKET_TYPE = 219
private const val PRINT_ERROR_LACK_PAPER = 2
private const val PRINT_ERROR_PAPER_OUT = 8

internal val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
internal val NIIMBOT_BLE_SERVICE_UUID: UUID = UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2")

fun noPaperReason(packetType: Int, data: ByteArray): Int? {
    // 219 equals PRINT_ERROR_PACKET_TYPE, and only a one-byte payload counts. The byte is read
    // unsigned.
    if (packetType != 219 || data.size != 1) return null
    return (data[0].toInt() and 0xFF).takeIf(::isNoPaperReason)
}

fun niimbotPrinterErrorDescription(code: Int): String = when (code) {
    1 -> "cover open"
    2 -> "no paper"
    3 -> "low battery"
    4 -> "battery error"
    5 -> "cancelled by user"
    6 -> "invalid print data"
    7 -> "printer overheated"
    8 -> "paper out"
    9 -> "printer busy"
    10 -> "printer head missing"
    11 -> "temperature too low"
    12 -> "printer head loose"
    13 -> "ribbon missing"
    14 -> "wrong ribbon"
    15 -> "ribbon exhausted"
    16 -> "wrong paper"
    17 -> "paper setup failed"
    18 -> "print mode setup failed"
    19 -> "density setup failed"
    20 -> "RFID write failed"
    21 -> "margin setup failed"
    22 -> "communication error"
    23 -> "printer disconnected"
    24 -> "invalid canvas"
    25 -> "invalid rotation"
    26 -> "invalid job data"
    27 -> "abnormal paper output"
    28 -> "paper check failed"
    29 -> "RFID tag not written"
    30 -> "density unsupported"
    31 -> "print mode unsupported"
    32 -> "label material invalid"
    33 -> "label material unsupported"
    34 -> "RFID writing unsupported"
    50 -> "illegal page"
    51 -> "illegal ribbon page"
    52 -> "receive timeout"
    53 -> "non-dedicated ribbon"
    else -> "unknown printer error"
}

fun normalizeNiimbotBluetoothAddress(address: String): String {
    return address.trim().uppercase(Locale.US)
}

fun rotateNiimbotBluetoothAddress(address: String): String? {
    val parts = parseNiimbotBluetoothAddress(address) ?: return null
    // The first octet moves to third place: AA:BB:CC:DD:EE:FF becomes BB:CC:AA:DD:EE:FF.
    return listOf(parts[1], parts[2], parts[0], parts[3], parts[4], parts[5]).joinToString(":")
}

fun clearNiimbotStaticRandomPrefix(address: String): String? {
    val parts = parseNiimbotBluetoothAddress(address) ?: return null
    val first = parts[0].toInt(16)
    // The top two bits 11 mark the first octet; clearing them turns "C1" into "01". Without those
    // bits the address comes back only normalized.
    if (first and 0xC0 != 0xC0) return normalizeNiimbotBluetoothAddress(address)
    parts[0] = "%02X".format(first and 0x3F)
    return parts.joinToString(":")
}

fun normalizeNiimbotSecondRandomVariant(address: String): String? {
    val parts = parseNiimbotBluetoothAddress(address) ?: return null
    val second = parts[1].toInt(16)
    // Returns null unless the second octet has both top bits set; the cleared octet then moves to
    // the front, ahead of the old first octet.
    if (second and 0xC0 != 0xC0) return null
    return arrayOf("%02X".format(second and 0x3F), parts[0], parts[2], parts[3], parts[4], parts[5]).joinToString(":")
}

fun niimbotAddressFamilyKeys(address: String): Set<String> {
    val normalized = normalizeNiimbotBluetoothAddress(address)
    // An address that does not parse yields an empty set, not a set holding the raw string.
    parseNiimbotBluetoothAddress(normalized) ?: return emptySet()
    val variants = linkedSetOf(normalized)
    clearNiimbotStaticRandomPrefix(normalized)?.let(variants::add)
    normalizeNiimbotSecondRandomVariant(normalized)?.let(variants::add)
    rotateNiimbotBluetoothAddress(normalized)?.let { rotated ->
        variants.add(rotated)
        clearNiimbotStaticRandomPrefix(rotated)?.let(variants::add)
        normalizeNiimbotSecondRandomVariant(rotated)?.let(variants::add)
    }
    val compact = variants.map { it.replace(":", "") }
    // The result also holds the first and last six hex digits of each variant without colons, so a
    // partial match on either half finds the family.
    return variants + compact.map { it.takeLast(6) } + compact.map { it.take(6) }
}

internal fun parseNiimbotBluetoothAddress(address: String): MutableList<String>? {
    val parts = normalizeNiimbotBluetoothAddress(address).split(":").toMutableList()
    if (parts.size != 6) return null
    if (parts.any { it.length != 2 || it.toIntOrNull(16) == null }) return null
    return parts
}

internal fun isNoPaperReason(reason: Int): Boolean {
    return reason == 2 || reason == 8
}

fun printTransactionSequence(copyCounts: List<Int>): Sequence<PrintTransactionPosition> =
    copyCounts.asSequence().mapIndexed { index, copies ->
        PrintTransactionPosition(index, copies.coerceAtLeast(1))
    }

fun groupedPrintPlan(copyCounts: List<Int>): GroupedPrintPlan =
    printTransactionSequence(copyCounts).toList().let { positions ->
        GroupedPrintPlan(positions, positions.sumOf { it.copies })
    }

fun niimbotWaitsAfterEachPage(task: NiimbotPrintTask): Boolean = task == NiimbotPrintTask.D110

fun buildNiimbotPrintStartData(totalPages: Int, payloadSize: Int): ByteArray {
    // Only 7- or 9-byte payloads are allowed. The page count goes big-endian into the first two
    // bytes, and the rest stay zero; 300 pages gives 0x01 0x2C.
    require(payloadSize == 7 || payloadSize == 9)
    val pages = totalPages.coerceAtLeast(1)
    return ByteArray(payloadSize).also {
        it[0] = (pages shr 8 and 0xFF).toByte()
        it[1] = (pages and 0xFF).toByte()
    }
}

/**
 * Big-endian; bits above 16 are dropped.
 */
fun packNiimbotU16(value: Int): ByteArray =
    byteArrayOf((value shr 8 and 0xFF).toByte(), (value and 0xFF).toByte())

fun buildNiimbotPageSizeData(rows: Int, cols: Int, copies: Int? = null): ByteArray =
    packNiimbotU16(rows) + packNiimbotU16(cols) + (copies?.let(::packNiimbotU16) ?: ByteArray(0))

fun buildNiimbotPageSize9Data(rows: Int, cols: Int, copies: Int): ByteArray =
    buildNiimbotPageSizeData(rows, cols, copies) + byteArrayOf(0, 0, 0)

fun buildNiimbotPageSize13Data(rows: Int, cols: Int, copies: Int): ByteArray =
    buildNiimbotPageSizeData(rows, cols, copies) + byteArrayOf(0, 0, 0, 0, 0, 0, 0)

// Frame layout: [0x03]? 0x55 0x55 command length data... checksum 0xAA 0xAA
fun encodeNiimbotPacket(command: Int, data: ByteArray, connectPrefix: Boolean = false): ByteArray {
    // The length travels in one byte, so anything over 255 bytes is rejected rather than wrapped.
    require(data.size <= 255) { "Packet data too large: ${data.size}" }
    // Checksum is the XOR of the command, the length and every data byte. For command 0x01 and
    // data [0x02]: 0x01 xor 0x01 xor 0x02 = 0x02.
    var checksum = (command and 0xFF) xor data.size
    for (b in data) {
        checksum = checksum xor (b.toInt() and 0xFF)
    }
    val prefixSize = if (connectPrefix) 1 else 0
    // Seven framing bytes: two 0x55 headers, command, length, checksum and two 0xAA trailers, plus
    // the optional 0x03 prefix.
    val packet = ByteArray(data.size + 7 + prefixSize)
    var offset = 0
    if (connectPrefix) {
        packet[offset++] = 3
    }
    packet[offset] = 0x55
    packet[offset + 1] = 0x55
    packet[offset + 2] = (command and 0xFF).toByte()
    packet[offset + 3] = data.size.toByte()
    System.arraycopy(data, 0, packet, offset + 4, data.size)
    packet[offset + 4 + data.size] = (checksum and 0xFF).toByte()
    packet[offset + 5 + data.size] = 0xAA.toByte()
    packet[offset + 6 + data.size] = 0xAA.toByte()
    return packet
}

fun buildK3CpclHeader(widthPx: Int, heightPx: Int, dpi: Int, tone: Int, bytesPerRow: Int, copies: Int): String {
    require(widthPx > 0 && heightPx > 0)
    // Rows pack eight pixels per byte, rounded up: 203 px needs 26 bytes.
    require(bytesPerRow == (widthPx + 7) / 8)
    val resolution = dpi.coerceIn(100, 600)
    val quantity = copies.coerceAtLeast(1)
    return buildString {
        append("! 0 $resolution $resolution $heightPx $quantity\r\n")
        append("PAGE-WIDTH $widthPx\r\n")
        append("PAGE-HEIGHT $heightPx\r\n")
        append("TONE $tone\r\n")
        append("SPEED 3\r\n")
        // The trailing space is kept so that the bitmap bytes can follow directly after this
        // header.
        append("CG $bytesPerRow $heightPx 0 0 ")
    }
}
