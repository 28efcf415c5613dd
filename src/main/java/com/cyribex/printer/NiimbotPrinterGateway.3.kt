package com.cyribex.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class NiimbotPrinterGateway(private val appContext: Context) {
    /**
     * Gathers bonded and nearby Niimbot printers over classic and BLE discovery.
     */
    suspend fun scanNearbyNiimbotDevices(scanWindowMs: Long): Result<List<BluetoothPrinterDevice>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                    ?: throw IOException("Bluetooth adapter unavailable")
                if (!adapter.isEnabled) {
                    throw IOException("Bluetooth is disabled")
                }

                // Discovered entries are written from receiver and BLE callbacks and read here
                // after the scan, so every access to discovered goes through this lock.
                val mutex = Any()

                val bondedDevices = adapter.bondedDevices.orEmpty()
                val bondedNamesByAddress = bondedDevices.associate { device ->
                    normalizeAddress(device.address.orEmpty()) to device.name.orEmpty().trim()
                }
                val bondedAddresses = bondedNamesByAddress.keys
                val knownNiimbotBondedAddresses = bondedNamesByAddress
                    .filterValues(::isNiimbotDeviceName)
                    .keys
                val discovered = LinkedHashMap<String, DiscoveryCandidate>()

                fun addIf(
                    address: String?,
                    fromBleScan: Boolean,
                    hasNiimbotFingerprint: Boolean,
                    vararg names: String?
                ) {
                    val rawAddress = normalizeAddress(address.orEmpty())
                    // Sightings without a usable address are dropped, since the address is the map
                    // key.
                    if (rawAddress.isBlank()) return
                    val preferredAddress = resolvePreferredConnectAddress(
                        rawAddress = rawAddress,
                        fromBleScan = fromBleScan,
                        bondedAddresses = bondedAddresses
                    )

                    // Name precedence is a Niimbot-looking advertised name, then the bonded name
                    // under either address form, then the name already recorded for this address.
                    // This keeps a later unnamed sighting from blanking an earlier name.
                    val name =
                        names.mapNotNull { it?.trim() }
                            .firstOrNull { candidate -> isNiimbotDeviceName(candidate) }
                            ?: bondedNamesByAddress[preferredAddress]
                            ?: bondedNamesByAddress[rawAddress]
                            ?: synchronized(mutex) { discovered[preferredAddress]?.name }
                            ?: ""
                    // A bonded device whose bonded name looks like Niimbot is accepted even when
                    // this sighting carries no name or fingerprint.
                    val isKnownBonded = preferredAddress in knownNiimbotBondedAddresses || rawAddress in knownNiimbotBondedAddresses
                    val isNiimbotCandidate = isNiimbotDeviceName(name) || hasNiimbotFingerprint || isKnownBonded
                    if (!isNiimbotCandidate) return

                    synchronized(mutex) {
                        // Entries are keyed by the preferred address, so repeated sightings
                        // replace the entry and the latest fingerprint and source win.
                        discovered[preferredAddress] = DiscoveryCandidate(
                            name = name.ifBlank { "NIIMBOT" },
                            address = preferredAddress,
                            rawAddress = rawAddress,
                            hasNiimbotFingerprint = hasNiimbotFingerprint,
                            fromBleScan = fromBleScan
                        )
                    }
                }

                // Only bonded non-LE devices with a Niimbot name are seeded before scanning.
                // Bonded LE devices must show up in the BLE scan.
                bondedDevices
                    .filter { it.type != BluetoothDevice.DEVICE_TYPE_LE && isNiimbotDeviceName(it.name.orEmpty()) }
                    .forEach { device ->
                        addIf(
                            device.address,
                            false,
                            false,
                            device.name
                        )
                    }

                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        when (intent?.action) {
                            BluetoothDevice.ACTION_FOUND -> {
                                // From TIRAMISU on, the typed getParcelableExtra overload is used;
                                // older releases only have the deprecated form.
                                val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                                } else {
                                    @Suppress("DEPRECATION")
                                    intent?.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                                } ?: return
                                addIf(
                                    device.address,
                                    false,
                                    false,
                                    device.name
                                )
                            }
                        }
                    }
                }
                registerReceiverCompat(receiver, IntentFilter(BluetoothDevice.ACTION_FOUND))

                val bleScanner = adapter.bluetoothLeScanner
                val bleCallback = object : ScanCallback() {
                    fun tryAdd(result: ScanResult?) {
                        val device = result?.device ?: return
                        val record = result.scanRecord
                        val advertisedName = record?.deviceName
                        val serviceUuids = record?.serviceUuids.orEmpty()
                        val hasKnownService = serviceUuids.any { parcel ->
                            val uuid = parcel.uuid
                            uuid == NiimbotBleTransport.NIIMBOT_SERVICE || uuid == NiimbotBleTransport.BLE_VENDOR_SERVICE
                        }
                        val hasNiimbotManufacturer = record?.manufacturerSpecificData?.let { sparse ->
                            (0 until sparse.size()).any { index ->
                                val bytes = sparse.valueAt(index) ?: return@any false
                                val id = sparse.keyAt(index)
                                // Manufacturer data is read as text only up to the first zero
                                // byte. Undecodable bytes give an empty string rather than failing
                                // the result.
                                val textBytes = bytes.takeWhile { it.toInt() != 0 }.toByteArray()
                                val text = runCatching { String(textBytes, Charsets.UTF_8) }
                                    .getOrNull()
                                    ?.trim()
                                    .orEmpty()
                                (id == 0x0070 || text.contains("NIIMBOT", ignoreCase = true))
                            }
                        } ?: false
                        val hasNiimbotFingerprint = hasKnownService || hasNiimbotManufacturer
                        addIf(
                            device.address,
                            true,
                            hasNiimbotFingerprint,
                            advertisedName,
                            device.name
                        )
                    }

                    override fun onScanResult(callbackType: Int, result: ScanResult?) {
                        tryAdd(result)
                    }

                    override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                        results.orEmpty().forEach { tryAdd(it) }
                    }
                }
                var bleScanStarted = false
                var classicDiscoveryStarted = false
                try {
                    if (bleScanner != null) {
                        val settings = ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build()
                        runCatching {
                            // The empty filter list scans every device; Niimbot matching happens
                            // in tryAdd.
                            bleScanner.startScan(emptyList(), settings, bleCallback)
                            bleScanStarted = true
                        }.onFailure { error ->
                            Log.w("NiimbotGateway", "BLE scan could not start: ${error.message}")
                        }
                    }
                    // Any running discovery is cancelled first so a fresh one starts. A failure
                    // here is only logged, because a BLE scan alone is enough.
                    runCatching {
                        adapter.cancelDiscovery()
                        classicDiscoveryStarted = adapter.startDiscovery()
                    }.onFailure { error ->
                        Log.w("NiimbotGateway", "Classic scan could not start: ${error.message}")
                    }
                    // The scan fails only when neither BLE nor classic discovery could start.
                    if (!bleScanStarted && !classicDiscoveryStarted) {
                        throw IOException("Android could not start Bluetooth discovery")
                    }

                    // The window is clamped to 4 to 20 seconds, so a request of 1000 ms still
                    // scans for 4000 ms and 60000 ms is cut to 20000 ms.
                    delay(scanWindowMs.coerceIn(4_000, 20_000))
                } finally {
                    runCatching { adapter.cancelDiscovery() }
                    if (bleScanStarted && bleScanner != null) {
                        runCatching { bleScanner.stopScan(bleCallback) }
                    }
                    runCatching { appContext.unregisterReceiver(receiver) }
                }

                // Take a snapshot under the lock, because a late callback may still write after
                // the scans stop.
                val candidates = synchronized(mutex) { discovered.values.toList() }
                collapseProtocolVariants(candidates, bondedAddresses).sortedBy { it.name }
            }.onFailure { error ->
                // Cancellation must reach the caller instead of being wrapped in the result.
                if (error is CancellationException) throw error
            }
        }

    private companion object
}
