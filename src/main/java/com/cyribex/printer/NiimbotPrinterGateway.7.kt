package com.cyribex.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import com.cyribex.model.PrinterProfile
import com.cyribex.model.PrinterTransportKind
import java.io.IOException
import java.io.OutputStream
import java.util.Locale

class NiimbotPrinterGateway(
    private val appContext: Context,
    private val usbTransport: UsbPrinterTransport,
    private val bleTransport: BlePrinterTransport,
    private val bluetoothConnectionCache: PrinterConnectionCache
) {
    fun closePrinterConnection(address: String? = null) {
        // "USB" in any case names the USB endpoint, which this cache does not hold.
        if (address.equals("USB", ignoreCase = true)) {
            return
        }
        bluetoothConnectionCache.close(address?.let(::normalizeAddress))
    }

    private suspend fun openPrinterTransport(profile: PrinterProfile): PrinterTransportConnection {
        // The "USB" address is honored even if the profile kind says otherwise.
        val requiresUsbTransport = profile.transportKind == PrinterTransportKind.USB ||
            profile.macAddress.equals("USB", ignoreCase = true)
        if (requiresUsbTransport) {
            val transportConnection = usbTransport.open()
                ?: throw IOException("No compatible USB printer is connected")
            return transportConnection
        }
        // BLE goes to its own transport without the adapter lookup or bond checks below.
        if (profile.transportKind == PrinterTransportKind.BLUETOOTH_LE) {
            return bleTransport.open(profile.macAddress)
        }

        val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw IOException("Bluetooth adapter unavailable")
        val device = adapter.getRemoteDevice(profile.macAddress)
        // An LE-only device has no RFCOMM service, so the SPP socket below could not connect.
        if (device.type == BluetoothDevice.DEVICE_TYPE_LE) {
            throw IOException("This paired endpoint is Bluetooth LE only. Pair the printer's Bluetooth Classic endpoint in Android settings.")
        }
        if (device.bondState != BluetoothDevice.BOND_BONDED) {
            throw IOException("Printer is not paired. Pair it in Android Bluetooth settings, then refresh paired printers.")
        }
        val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
        socket.connect()
        return PrinterTransportConnection(
            input = socket.inputStream,
            output = socket.outputStream,
            logLabel = "Bluetooth ${device.address}",
            onClose = {
                socket.close()
            }
        )
    }

    private fun isNiimbotDeviceName(rawName: String): Boolean {
        val name = rawName.trim()
        if (name.isBlank()) return false
        val normalized = name.uppercase(Locale.US)
        if (normalized.contains("NIIMBOT")) return true
        return NiimbotModelCatalog.detectModelFromDeviceName(name) != null
    }

    private fun normalizeAddress(rawAddress: String): String {
        return normalizeNiimbotBluetoothAddress(rawAddress)
    }

    private fun collapseProtocolVariants(
        candidates: List<DiscoveryCandidate>,
        bondedAddresses: Set<String>
    ): List<BluetoothPrinterDevice> {
        val groups = mutableListOf<MutableList<DiscoveryCandidate>>()
        // Blank addresses are dropped. A candidate joins only the first group with a matching
        // member; groups are never merged afterwards.
        candidates.filterNot { it.address.isBlank() }.forEach { candidate ->
            val group = groups.firstOrNull { existing ->
                existing.any { member -> areProtocolVariants(member, candidate) }
            }
            if (group == null) {
                groups += mutableListOf(candidate)
            } else {
                group += candidate
            }
        }

        return groups.mapNotNull { group ->
            group.maxByOrNull { candidate ->
                connectableEndpointScore(candidate, bondedAddresses)
            }
        }.map { candidate ->
            val bonded = candidate.fromBleScan && !bondedAddresses.contains(candidate.address)
            BluetoothPrinterDevice(
                name = candidate.name.ifBlank { "NIIMBOT" },
                address = if (bonded) candidate.rawAddress else candidate.address,
                bonded = bonded || bondedAddresses.contains(candidate.address),
                transportKind = if (bonded) PrinterTransportKind.BLUETOOTH_LE else PrinterTransportKind.BLUETOOTH_CLASSIC
            )
        }.distinctBy { normalizeAddress(it.address) }
    }

    private fun areProtocolVariants(
        first: DiscoveryCandidate,
        second: DiscoveryCandidate
    ): Boolean {
        val firstKeys = addressFamilyKeys(first.address) + addressFamilyKeys(first.rawAddress)
        val secondKeys = addressFamilyKeys(second.address) + addressFamilyKeys(second.rawAddress)
        if (firstKeys.intersect(secondKeys).isNotEmpty()) {
            return true
        }

        val firstName = normalizeDeviceIdentityName(first.name)
        val secondName = normalizeDeviceIdentityName(second.name)
        // Names that do not look like this printer normalize to blank, so they never match each
        // other.
        return firstName.isNotBlank() && firstName == secondName
    }

    private fun connectableEndpointScore(
        candidate: DiscoveryCandidate,
        bondedAddresses: Set<String>
    ): Int {
        val normalizedAddress = normalizeAddress(candidate.address)
        var score = 0
        if (bondedAddresses.contains(normalizedAddress)) score += 10000
        if (!candidate.fromBleScan) score += 2000
        if (!isRandomStaticAddress(normalizedAddress)) score += 1000
        if (candidate.hasNiimbotFingerprint) score += 500
        if (isNiimbotDeviceName(candidate.name)) score += 300
        if (candidate.name.isNotBlank()) score += 100
        // Together with the +1000 above, a random static address scores 3000 below an otherwise
        // identical public one. Example: bonded Classic public named candidate
        // 10000+2000+1000+300+100 = 13400.
        if (isRandomStaticAddress(normalizedAddress)) score -= 2000
        return score
    }

    private fun normalizeDeviceIdentityName(rawName: String): String {
        // Whitespace is removed, so " b1 ab " becomes "B1AB".
        val normalized = rawName.trim().uppercase(Locale.US).replace(Regex("\\s+"), "")
        return if (isNiimbotDeviceName(normalized)) normalized else ""
    }

    private fun addressFamilyKeys(address: String): Set<String> {
        return niimbotAddressFamilyKeys(address)
    }

    private fun resolvePreferredConnectAddress(
        rawAddress: String,
        fromBleScan: Boolean,
        bondedAddresses: Set<String>
    ): String {
        val normalized = normalizeAddress(rawAddress)
        val rotated = rotateFirstThreeOctets(normalized)
        val direct = clearStaticRandomPrefix(normalized)
        val rotatedDirect = rotated?.let { clearStaticRandomPrefix(it) }
        val normalizedSecond = normalizeSecondRandomVariant(normalized)
        val normalizedRotated = rotated?.let { normalizeSecondRandomVariant(it) }
        // The set drops variants that equal an earlier candidate.
        val candidates = linkedSetOf(normalized)
        direct?.let { candidates += it }
        normalizedSecond?.let { candidates += it }
        // Rotated variants are only considered for addresses seen in a BLE scan.
        if (fromBleScan) {
            rotated?.let { candidates += it }
            rotatedDirect?.let { candidates += it }
            normalizedRotated?.let { candidates += it }
        }
        // maxByOrNull keeps the first highest score, and the linked set keeps insertion order, so
        // ties fall to the plain normalized address.
        return candidates.maxByOrNull { candidate ->
            var score = 0
            if (bondedAddresses.contains(candidate)) score += 1000
            if (!isRandomStaticAddress(candidate)) score += 250
            if (candidate == normalized) score += 30
            if (candidate == rotated) score += 220
            if (candidate == direct && candidate != normalized) score += 320
            if (candidate == rotatedDirect && candidate != rotated) score += 180
            // Example: a distinct, non-random second variant scores 620+250 = 870, beating the
            // unchanged public address at 30+250 = 280 unless bonding changes the totals.
            if (candidate == normalizedSecond && candidate != normalized) score += 620
            if (candidate == normalizedRotated && candidate != rotated) score += 300
            if (isRandomStaticAddress(candidate)) score -= 220
            score
        } ?: normalized
    }

    private fun isRandomStaticAddress(address: String): Boolean {
        val parts = parseAddressOctets(address) ?: return false
        // A first octet with both top bits set marks a random static address: C1 & C0 = C0 is
        // true, 41 & C0 = 00 is false. Unparseable addresses count as not random.
        return (parts[0].toInt(16) and 0xC0) == 0xC0
    }

    private fun clearStaticRandomPrefix(address: String): String? {
        return clearNiimbotStaticRandomPrefix(address)
    }

    private fun normalizeSecondRandomVariant(address: String): String? {
        return normalizeNiimbotSecondRandomVariant(address)
    }

    private fun rotateFirstThreeOctets(address: String): String? {
        return rotateNiimbotBluetoothAddress(address)
    }

    private fun parseAddressOctets(address: String): List<String>? {
        return parseNiimbotBluetoothAddress(address)
    }

    private fun Intent.extractBluetoothDevice(): BluetoothDevice? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }
    }

    private fun registerReceiverCompat(receiver: BroadcastReceiver, filter: IntentFilter) {
        // The receiver is exported so system Bluetooth broadcasts can reach it.
        ContextCompat.registerReceiver(appContext, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    private fun beginNiimbotTransaction(
        task: NiimbotPrintTask,
        output: OutputStream,
        packetStream: PacketStream,
        totalLabels: Int,
        density: Int,
        labelType: Int,
        onTransactionOpening: () -> Unit
    ) {
        // Density and then label type are each retried before the start request, up to 5 and 4
        // attempts, starting 120 ms apart.
        requestAckWithRecovery(
            output = output,
            packetStream = packetStream,
            command = 33,
            data = byteArrayOf(density.toByte()),
            responseOffset = 16,
            maxAttempts = 5,
            initialDelayMs = 120L,
            suppressFailure = false
        )
        requestAckWithRecovery(
            output = output,
            packetStream = packetStream,
            command = 35,
            data = byteArrayOf(labelType.toByte()),
            responseOffset = 16,
            maxAttempts = 4,
            initialDelayMs = 120L,
            suppressFailure = false
        )
        // Runs only once both settings requests have returned, and before the start request.
        onTransactionOpening()

        // D110, D11_V1 and B21_V1 send a single byte 1; the other tasks send the label count in
        // their own layout.
        when (task) {
            NiimbotPrintTask.D110 -> {
                requestAck(
                    output,
                    packetStream,
                    1,
                    byteArrayOf(1)
                )
            }

            NiimbotPrintTask.D110M_V4, NiimbotPrintTask.AUTO -> {
                requestAck(
                    output,
                    packetStream,
                    1,
                    buildNiimbotPrintStartData(totalLabels, 9)
                )
            }

            NiimbotPrintTask.D11_V1 -> {
                requestAck(
                    output,
                    packetStream,
                    1,
                    byteArrayOf(1)
                )
            }

            NiimbotPrintTask.B1 -> {
                requestAck(
                    output,
                    packetStream,
                    1,
                    buildNiimbotPrintStartData(totalLabels, 7)
                )
            }

            NiimbotPrintTask.B21_V1 -> {
                requestAck(
                    output,
                    packetStream,
                    1,
                    byteArrayOf(1)
                )
            }

            NiimbotPrintTask.H1S -> {
                requestAck(
                    output,
                    packetStream,
                    1,
                    packNiimbotU16(totalLabels)
                )
            }
        }
    }
}
