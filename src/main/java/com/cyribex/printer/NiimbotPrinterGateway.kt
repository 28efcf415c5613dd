/*
 * Drives label printers over USB, classic Bluetooth RFCOMM or Bluetooth LE. It pairs and discovers
 * devices, probes the printer's identity, reads paper RFID tags and prints bitmaps. The print,
 * test and RFID entry points switch to Dispatchers.IO, take transportMutex and then acquire a
 * transport, so only one of them talks to a printer at a time. Bluetooth connections are cached
 * per address and reused, while USB connections are opened and closed for each operation. A print
 * resolves model, task, density and label type, then either streams a CPCL raster (K3 family on
 * USB) or runs a framed packet transaction: begin, one page per plan entry, finish, and abort on
 * failure.
 */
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
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.cyribex.model.PrinterLabelTypeMode
import com.cyribex.model.PrinterProfile
import com.cyribex.model.PrinterTaskMode
import com.cyribex.model.PrinterTransportKind
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * The connection cache lives in the gateway instance, so a cached Bluetooth connection is only
 * reused by calls made on this same instance.
 */
class NiimbotPrinterGateway(
    private val appContext: Context
) {
    private val usbTransport = UsbPrinterTransport(appContext)
    private val bleTransport = BlePrinterTransport(appContext)
    // Serializes printer operations that acquire a transport.
    private val transportMutex = Mutex()
    /**
     * Keyed by the trimmed, upper-cased address. acquirePrinterTransport fills it with freshly
     * opened Bluetooth connections, and invalidateFailedTransport drops a connection from it after
     * any error.
     */
    private val bluetoothConnectionCache = PrinterConnectionCache()

    /**
     * Bonds with a classic or dual-mode device and waits up to BLUETOOTH_PAIR_TIMEOUT_MS (45 s)
     * for the bond broadcast. A device that is already bonded succeeds at once. Failures come back
     * as a failed Result, while cancellation is rethrown by onFailure.
     */
    suspend fun pairBluetoothDevice(address: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val adapter = BluetoothAdapter.getDefaultAdapter()
                ?: throw IOException("Bluetooth adapter unavailable")
            if (!adapter.isEnabled) throw IOException("Bluetooth is disabled")

            val device = adapter.getRemoteDevice(address)
            // LE-only endpoints are refused here because the classic path in openPrinterTransport
            // would reject them as well.
            if (device.type == BluetoothDevice.DEVICE_TYPE_LE) {
                throw IOException("The discovered endpoint is Bluetooth LE only")
            }

            when (device.bondState) {
                BluetoothDevice.BOND_BONDED -> Unit
                else -> {
                    // The receiver completes this deferred from the broadcast thread, and the
                    // coroutine below waits on it with a timeout.
                    val completion = CompletableDeferred<Unit>()
                    val receiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context?, intent: Intent?) {
                            if (intent?.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
                            val changedDevice = extractBluetoothDevice(intent) ?: return
                            // Bond broadcasts for every device arrive here, so anything with a
                            // different address is ignored. The comparison ignores case.
                            if (!changedDevice.address.equals(device.address, ignoreCase = true)) return

                            val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Int.MIN_VALUE)
                            val previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Int.MIN_VALUE)
                            when (bondState) {
                                BluetoothDevice.BOND_BONDED -> completion.complete(Unit)
                                // BOND_NONE only ends the wait when it follows BOND_BONDING. Any
                                // other BOND_NONE, including one whose previous state is missing
                                // and reads as Int.MIN_VALUE, is ignored, and the wait continues
                                // until the timeout.
                                BluetoothDevice.BOND_NONE -> if (previousBondState == BluetoothDevice.BOND_BONDING) {
                                    completion.completeExceptionally(IOException("Bluetooth pairing was cancelled or rejected"))
                                }
                            }
                        }
                    }

                    // The receiver is registered before createBond, so a fast bond transition is
                    // not missed. The finally block unregisters it on success, failure, timeout
                    // and cancellation.
                    registerReceiverCompat(receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
                    try {
                        val started = device.createBond()
                        if (!started) throw IOException("Android could not start Bluetooth pairing")
                        try {
                            withTimeout(BLUETOOTH_PAIR_TIMEOUT_MS) { completion.await() }
                        } catch (error: TimeoutCancellationException) {
                            // TimeoutCancellationException is a CancellationException, which
                            // onFailure would rethrow as cancellation. Turning it into an
                            // IOException makes a timeout an ordinary failed Result.
                            throw IOException("Bluetooth pairing timed out")
                        }
                    } finally {
                        runCatching { appContext.unregisterReceiver(receiver) }
                    }
                }
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
        }
    }

    /**
     * Prints all jobs in one grouped transaction. onLabelPrinted gets the running label total
     * after each job, so jobs with 2 and 3 copies report 2 and then 5. The callback runs on the IO
     * dispatcher.
     */
    suspend fun printBitmaps(
        profile: PrinterProfile,
        jobs: List<BitmapPrintJob>,
        onLabelPrinted: (completedCopies: Int) -> Unit = {}
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // An empty job list returns success without taking the lock or opening a transport.
            if (jobs.isEmpty()) return@runCatching
            transportMutex.withLock {
                printBitmapsWithReusableTransport(profile, jobs, onLabelPrinted)
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // Only non-cancellation failures reach this log line. The error also stays in the
            // returned Result.
            Log.e(TAG, "Print failed: ${error.message}", error)
        }
    }

    fun isBluetoothAvailable(): Boolean = BluetoothAdapter.getDefaultAdapter() != null

    /**
     * Any exception from querying the adapter counts as disabled.
     */
    fun isBluetoothEnabled(): Boolean =
        runCatching { BluetoothAdapter.getDefaultAdapter()?.isEnabled == true }.getOrDefault(false)

    // Paired classic-Bluetooth Niimbot printers, one entry per address, sorted by name.
    fun getBondedDevices(): List<BluetoothPrinterDevice> {
        // Without an adapter the list is empty rather than an error.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
        val bonded = adapter.bondedDevices.orEmpty()
        // LE-only bonds are dropped because the classic transport cannot open them. Blank
        // addresses are removed before deduplication, and for each address the first device wins.
        return bonded
            .filter { it.type != BluetoothDevice.DEVICE_TYPE_LE && isNiimbotDeviceName(it.name.orEmpty()) }
            .map { device ->
                BluetoothPrinterDevice(
                    name = device.name ?: "Unknown Device",
                    address = device.address.orEmpty(),
                    isPaired = true,
                    transportKind = PrinterTransportKind.BLUETOOTH_CLASSIC
                )
            }
            .filter { it.address.isNotBlank() }
            .distinctBy { normalizeAddress(it.address) }
            .sortedBy { it.name }
    }

    /**
     * Gathers bonded and nearby Niimbot printers over classic and BLE discovery.
     */
    suspend fun scanNearbyNiimbotDevices(scanWindowMs: Long): Result<List<BluetoothPrinterDevice>> =
        withContext(Dispatchers.IO) {
            // Classic discovery and a BLE scan run side by side for one clamped window. Bonded
            // printers are seeded first, so they appear even when out of range. Every sighting is
            // merged by ScanNearbyDevicesHelper, and the candidates are then collapsed so that
            // address variants of one printer yield a single entry.
            runCatching {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                    ?: throw IOException("Bluetooth adapter unavailable")
                if (!adapter.isEnabled) {
                    throw IOException("Bluetooth is disabled")
                }

                // Shared with ScanNearbyDevicesHelper together with discovered. The broadcast
                // receiver and the scan callback add entries from threads other than this
                // coroutine, and the final snapshot reads the map under the same lock.
                val lock = Any()

                val bondedDevices = adapter.bondedDevices.orEmpty()
                // Addresses are normalized and names trimmed. If two bonded devices normalize to
                // the same address, associate keeps the last one's name.
                val bondedNamesByAddress = bondedDevices.associate { device ->
                    normalizeAddress(device.address.orEmpty()) to device.name.orEmpty().trim()
                }
                val bondedAddresses = bondedNamesByAddress.keys
                // The subset of bonded addresses whose stored name passes isNiimbotDeviceName.
                val knownNiimbotBondedAddresses = bondedNamesByAddress
                    .filterValues(::isNiimbotDeviceName)
                    .keys
                // Insertion order of first sightings is kept, although the result is sorted by
                // name at the end.
                val discovered = LinkedHashMap<String, DiscoveryCandidate>()

                // Every sighting, from the bonded seed, classic discovery or the BLE scan, goes
                // through the same helper as BleScanCallback and ClassicScanReceiver.
                fun addCandidate(
                    address: String?,
                    fromBleScan: Boolean,
                    hasNiimbotFingerprint: Boolean,
                    scanRecordName: String?,
                    rawName: String?
                ) = ScanNearbyDevicesHelper.tryAddCandidate(
                    gateway = this@NiimbotPrinterGateway,
                    bondedAddresses = bondedAddresses,
                    bondedNamesByAddress = bondedNamesByAddress,
                    lock = lock,
                    knownNiimbotBondedAddresses = knownNiimbotBondedAddresses,
                    discovered = discovered,
                    address = address,
                    isLe = fromBleScan,
                    hasNiimbotService = hasNiimbotFingerprint,
                    scanRecordName = scanRecordName,
                    rawName = rawName,
                )

                // Uses the same filter as getBondedDevices: classic or dual-mode bonds with a
                // recognized name, with no scan fingerprint.
                bondedDevices
                    .filter { it.type != BluetoothDevice.DEVICE_TYPE_LE && isNiimbotDeviceName(it.name.orEmpty()) }
                    .forEach { device ->
                        addCandidate(
                            device.address,
                            false,
                            false,
                            null,
                            device.name
                        )
                    }

                // Classic inquiry results arrive as ACTION_FOUND broadcasts. They are added with
                // no fingerprint, so the name and bonded data decide the match.
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        when (intent?.action) {
                            BluetoothDevice.ACTION_FOUND -> {
                                // API 33 and later use the typed getParcelableExtra, and older
                                // versions the deprecated untyped call. A broadcast without a
                                // device is skipped.
                                val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                                } else {
                                    @Suppress("DEPRECATION")
                                    intent?.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                                } ?: return
                                addCandidate(
                                    device.address,
                                    false,
                                    false,
                                    null,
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
                        // An advertised service UUID equal to NIIMBOT_BLE_SERVICE_UUID counts as a
                        // fingerprint.
                        val hasKnownService = serviceUuids.any { parcel ->
                            parcel.uuid == NIIMBOT_BLE_SERVICE_UUID
                        }
                        // A manufacturer entry matches when its key equals 0x0070, or when its
                        // bytes up to the first zero byte decode as UTF-8 text containing NIIMBOT
                        // in any case. For example, bytes spelling "Niimbot" followed by 0 and
                        // more bytes match by text.
                        val hasNiimbotManufacturer = record?.manufacturerSpecificData?.let { sparse ->
                            (0 until sparse.size()).any { index ->
                                val bytes = sparse.valueAt(index) ?: return@any false
                                val id = sparse.keyAt(index)
                                val textBytes = bytes.takeWhile { it.toInt() != 0 }.toByteArray()
                                val text = runCatching { String(textBytes, Charsets.UTF_8) }
                                    .getOrNull()
                                    ?.trim()
                                    .orEmpty()
                                (id == 0x0070 || text.contains("NIIMBOT", ignoreCase = true))
                            }
                        } ?: false
                        // Either source of evidence is enough. Sightings that match only by name
                        // are judged later by the helper.
                        val hasNiimbotFingerprint = hasKnownService || hasNiimbotManufacturer
                        addCandidate(
                            device.address,
                            true,
                            hasNiimbotFingerprint,
                            advertisedName,
                            device.name
                        )
                    }

                    // Single and batched results both go through tryAdd, so delivery mode does not
                    // change matching.
                    override fun onScanResult(callbackType: Int, result: ScanResult?) {
                        tryAdd(result)
                    }

                    override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                        results.orEmpty().forEach { tryAdd(it) }
                    }
                }
                // These flags record which scans actually started, so the finally block stops only
                // what is running. The failure check below also relies on them.
                var bleScanStarted = false
                var classicDiscoveryStarted = false
                try {
                    if (bleScanner != null) {
                        val settings = ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build()
                        // A failure to start the BLE scan, such as a SecurityException, is only
                        // logged. Classic discovery may still carry the scan.
                        runCatching {
                            // The empty filter list scans every device; Niimbot matching happens
                            // in tryAdd and ScanNearbyDevicesHelper.
                            bleScanner.startScan(emptyList(), settings, bleCallback)
                            bleScanStarted = true
                        }.onFailure { error ->
                            Log.w(TAG, "BLE scan could not start: ${error.message}")
                        }
                    }
                    runCatching {
                        // Any discovery already running is cancelled before this one starts. A
                        // false return from startDiscovery leaves the flag false, just like an
                        // exception.
                        adapter.cancelDiscovery()
                        classicDiscoveryStarted = adapter.startDiscovery()
                    }.onFailure { error ->
                        Log.w(TAG, "Classic scan could not start: ${error.message}")
                    }
                    // The scan only fails when neither method started. One working method is
                    // enough.
                    if (!bleScanStarted && !classicDiscoveryStarted) {
                        throw IOException("Android could not start Bluetooth discovery")
                    }

                    // The window is clamped to 4–20 s: 1_000 becomes 4_000, 12_000 stays, and
                    // 60_000 becomes 20_000. The delay is cancellable, and the finally block still
                    // stops both scans.
                    delay(scanWindowMs.coerceIn(4_000, 20_000))
                } finally {
                    // Each cleanup step is wrapped on its own, so one failing stop does not skip
                    // the others.
                    runCatching { adapter.cancelDiscovery() }
                    if (bleScanStarted && bleScanner != null) {
                        runCatching { bleScanner.stopScan(bleCallback) }
                    }
                    runCatching { appContext.unregisterReceiver(receiver) }
                }

                // The copy is taken after both scans have stopped, still under the lock in case a
                // late callback is running.
                val candidates = synchronized(lock) { discovered.values.toList() }
                // Collapsing first, then sorting by name, so the order does not depend on when
                // devices were seen.
                collapseProtocolVariants(candidates, bondedAddresses).sortedBy { it.name }
            }.onFailure { error ->
                // Cancellation must reach the caller instead of being wrapped in the result.
                if (error is CancellationException) throw error
            }
        }

    fun inferModelFromDeviceName(deviceName: String): String? {
        return NiimbotModelCatalog.detectModelFromDeviceName(deviceName)
    }

    fun capabilitiesForModel(model: String) = NiimbotModelCatalog.capabilitiesForModel(model)

    /**
     * Identifies the printer (K3-family printers over USB use the saved profile instead of a probe),
     * then prints a test label with the profile refreshed from that identity.
     */
    suspend fun testConnection(profile: PrinterProfile): Result<PrinterIdentity> = withContext(Dispatchers.IO) {
        // Unlike printing, there is no retry on a stale cached connection: any error invalidates
        // the transport and fails the call. The refreshed profile is used only for the test print
        // and is not returned.
        runCatching {
            transportMutex.withLock {
                val acquired = acquirePrinterTransport(profile)
                try {
                    // K3-family printers over USB are never probed. Their identity is copied from
                    // the saved profile.
                    val identity = if (
                        isK3Family(profile.printerModel) &&
                        profile.transportKind == PrinterTransportKind.USB
                    ) {
                        PrinterIdentity(
                            profile.printerModelId,
                            profile.printerModel,
                            profile.protocolVersion,
                            profile.manualLabelType,
                        )
                    } else {
                        probePrinterIdentity(acquired.connection)
                    }
                    // Each field falls back to the profile on its own. A probe that finds the
                    // model id but no model still keeps the model from the profile.
                    val detectedModel = identity.model ?: profile.printerModel
                    val detectedModelId = identity.modelId ?: profile.printerModelId
                    val detectedVersion = identity.protocolVersion ?: profile.protocolVersion
                    // In MANUAL mode the persisted task is requested. Otherwise AUTO lets the
                    // catalog choose, using the detected model and protocol version.
                    val requestedTask = if (profile.taskMode == PrinterTaskMode.MANUAL) {
                        NiimbotPrintTask.fromPersisted(profile.printTask)
                    } else {
                        NiimbotPrintTask.AUTO
                    }
                    val detectedTask = NiimbotModelCatalog.resolvePrintTask(
                        detectedModel,
                        requestedTask,
                        identity.protocolVersion ?: profile.protocolVersion,
                    )
                    // printTask is stored by enum name, the same form that
                    // NiimbotPrintTask.fromPersisted reads in printBitmapsOnTransport.
                    val refreshedProfile = profile.copy(
                        printerModel = detectedModel,
                        printerModelId = detectedModelId,
                        protocolVersion = detectedVersion,
                        printTask = detectedTask.name,
                        manualLabelType = identity.labelType ?: profile.manualLabelType,
                    )
                    // The test bitmap is created here and recycled in the finally block, whether
                    // printing succeeds or fails.
                    val bitmap = createPrinterTestBitmap(refreshedProfile)
                    try {
                        printBitmapsOnTransport(
                            profile = refreshedProfile,
                            jobs = listOf(BitmapPrintJob(bitmap, 1)),
                            connection = acquired.connection,
                            onTransmissionStarting = {},
                            onLabelPrinted = {},
                        )
                    } finally {
                        bitmap.recycle()
                    }
                    Log.i(TAG, "Printer connection tested over ${acquired.connection.description}")
                    // The caller receives the probed identity, not the refreshed profile.
                    identity
                } catch (error: Throwable) {
                    // Cached Bluetooth connections are dropped from the cache and USB connections
                    // closed. The finally block then closes USB again, while cached connections
                    // stay owned by the cache.
                    invalidateFailedTransport(acquired)
                    throw error
                } finally {
                    closeOperationScopedTransport(acquired)
                }
            }
        }
    }

    /**
     * Wraps the connection's input in a new PacketStream. Bytes buffered by any other PacketStream
     * on the same input are not visible to it.
     */
    @Throws(IOException::class)
    private fun probePrinterIdentity(connection: PrinterTransportConnection): PrinterIdentity =
        probePrinterIdentity(connection.output, PacketStream(connection.input))

    @Throws(IOException::class)
    private fun probePrinterIdentity(
        output: OutputStream,
        packetStream: PacketStream,
    ): PrinterIdentity {
        // The handshake frame carries a leading 0x03 byte (connectPrefix), and its reply is
        // expected as type 0xC2 (0xC1 + 1).
        val connect = transceive(output, packetStream, RequestCode.CONNECT, byteArrayOf(0x01), connectPrefix = true)
            ?: throw IOException("NIIMBOT Connect handshake did not respond")
        // Only result codes 1, 2 and 3 are accepted. An empty reply gives null, which is not in
        // the set, so it is rejected too.
        val connectResult = connect.data.firstOrNull()?.toInt()?.and(0xFF)
        if (connectResult !in setOf(1, 2, 3)) {
            throw IOException("NIIMBOT Connect handshake was rejected (result=$connectResult)")
        }
        // The reply is expected as type 0x48 (0x40 + 8). Two bytes form a big-endian id, so 0x12
        // 0x34 gives 0x1234. A single byte becomes the high byte, so 0x12 gives 0x1200. An empty
        // reply or no reply leaves the id null.
        val modelId = transceive(output, packetStream, RequestCode.PRINTER_INFO, byteArrayOf(8), 8)
            ?.data
            ?.let {
                when {
                    it.size == 1 -> (it[0].toInt() and 0xFF) shl 8
                    it.size >= 2 -> ((it[0].toInt() and 0xFF) shl 8) or (it[1].toInt() and 0xFF)
                    else -> null
                }
            }
        // Replies of 12 bytes or fewer leave the protocol version null instead of failing the
        // probe.
        val protocolVersion = transceive(output, packetStream, RequestCode.PRINTER_STATUS_DATA, byteArrayOf(1), 16)
            ?.data
            ?.takeIf { it.size > 12 }
            ?.let { data ->
                val version = ((data[11].toInt() and 0xFF) * 100) + (data[12].toInt() and 0xFF)
                // The two bytes at offsets 11 and 12 are read as major*100 + minor. 2,10 gives 210
                // and maps to 3; 3,0 gives 300 and maps to 4; 3,5 gives 305 and maps to 5; 1,0
                // gives 100 and maps to 0. A value below 204 gives 0, not null.
                when {
                    version in 204 until 300 -> 3
                    version >= 302 -> 5
                    version in 300 until 302 -> 4
                    else -> 0
                }
            }
        // The label type is asked for with data 3, and the reply is expected as type 0x43. Its
        // first byte is read unsigned.
        val labelTypeCode = transceive(output, packetStream, RequestCode.PRINTER_INFO, byteArrayOf(3), 3)
            ?.data
            ?.firstOrNull()
            ?.toInt()
            ?.and(0xFF)
        // The model name is only known when the catalog recognizes the model id. Otherwise it
        // stays null, and callers fall back to the profile.
        val model = modelId?.let(NiimbotModelCatalog::capabilitiesForModelId)?.model
        // The reported label type is kept only when it maps to a known label type.
        return PrinterIdentity(
            modelId = modelId,
            model = model,
            protocolVersion = protocolVersion,
            labelType = labelTypeCode?.takeIf { NiimbotLabelType.fromProtocolValue(it) != null },
        )
    }

    /**
     * One bitmap with a copy count, printed through the same grouped path as printBitmaps.
     */
    suspend fun printBitmap(
        profile: PrinterProfile,
        bitmap: Bitmap,
        copies: Int
    ): Result<Unit> {
        return printBitmaps(profile, listOf(BitmapPrintJob(bitmap, copies)))
    }

    /**
     * The caller's source bitmap is never recycled, and neither is a bitmap that has already been
     * recycled. prepareBitmap returns the source itself when no rotation or scaling was needed.
     */
    private fun recyclePreparedBitmap(prepared: Bitmap?, source: Bitmap) {
        if (prepared != null && prepared !== source && !prepared.isRecycled) {
            prepared.recycle()
        }
    }

    /**
     * Creates a test bitmap sized to the profile's label, with a border,
     * a "iCash TEST" headline and the printer model.
     */
    private fun createPrinterTestBitmap(profile: PrinterProfile): Bitmap {
        val capabilities = NiimbotModelCatalog.capabilitiesForModel(profile.printerModel)
        val dpi = capabilities?.dpi ?: profile.dpi
        // The label size in mm is converted to pixels at the catalog dpi, or the profile's dpi if
        // the model is unknown. 50 mm at 203 dpi gives 399.6, truncated to 399, then clamped to
        // between 8 and the printhead width (832 if unknown). 30 mm gives 239 rows, never fewer
        // than 24.
        val widthPx = (profile.labelWidthMm / 25.4f * dpi).toInt()
            .coerceIn(8, capabilities?.printheadPx ?: 832)
        val heightPx = (profile.labelHeightMm / 25.4f * dpi).toInt().coerceAtLeast(24)
        return Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888).also { bitmap ->
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                style = Paint.Style.STROKE
                strokeWidth = 2f
            }
            canvas.drawRect(1f, 1f, widthPx - 2f, heightPx - 2f, paint)
            paint.style = Paint.Style.FILL
            paint.typeface = Typeface.DEFAULT_BOLD
            // Text size follows the label height but is bounded. At 239 rows the headline is 43
            // and capped to 32, and the model line is 28.7 and capped to 24. The baselines sit at
            // 48% and 72% of the height.
            paint.textSize = (heightPx * 0.18f).coerceIn(12f, 32f)
            canvas.drawText("iCash TEST", 6f, heightPx * 0.48f, paint)
            paint.typeface = Typeface.DEFAULT
            paint.textSize = (heightPx * 0.12f).coerceIn(10f, 24f)
            canvas.drawText(profile.printerModel, 6f, heightPx * 0.72f, paint)
        }
    }

    /**
     * printBitmaps calls this while holding transportMutex. The loop runs at most twice: a failure
     * on a reused cached connection triggers one new connection, but only if no page data has
     * started.
     */
    internal suspend fun printBitmapsWithReusableTransport(
        profile: PrinterProfile,
        jobs: List<BitmapPrintJob>,
        onLabelPrinted: (Int) -> Unit
    ) {
        // A reused connection may be stale: retry once on a fresh one, but only if nothing was sent yet.
        var reconnectedAfterStaleConnection = false
        while (true) {
            val acquired = acquirePrinterTransport(profile)
            // This turns true only when the first page is about to be sent. Failures during the
            // identity probe or the transaction opening therefore still allow the reconnect.
            var transmissionStarted = false
            try {
                printBitmapsOnTransport(
                    profile = profile,
                    jobs = jobs,
                    connection = acquired.connection,
                    onTransmissionStarting = { transmissionStarted = true },
                    onLabelPrinted = onLabelPrinted
                )
                // Returning from inside try still runs finally, which closes a USB connection.
                return
            } catch (throwable: Throwable) {
                // The failed transport is always invalidated before deciding, including on
                // cancellation, so the next acquire cannot get the same broken cached connection.
                invalidateFailedTransport(acquired)
                if (throwable is CancellationException) throw throwable
                // The second pass gets a newly opened connection with reused false, so a failure
                // there is always rethrown.
                if (
                    acquired.reused &&
                    !reconnectedAfterStaleConnection &&
                    !transmissionStarted
                ) {
                    reconnectedAfterStaleConnection = true
                    Log.w(TAG, "Cached printer connection was stale; reconnecting before print")
                    continue
                }
                throw throwable
            } finally {
                closeOperationScopedTransport(acquired)
            }
        }
    }

    /**
     * Resolves the effective model, task, width, density, direction and label type for this
     * connection, then hands the pages to the K3 CPCL path or the grouped packet path.
     */
    private fun printBitmapsOnTransport(
        profile: PrinterProfile,
        jobs: List<BitmapPrintJob>,
        connection: PrinterTransportConnection,
        onTransmissionStarting: () -> Unit,
        onLabelPrinted: (Int) -> Unit
    ) {
        val output: OutputStream = connection.output
        val packetStream = PacketStream(connection.input)
        // K3 printers on USB skip the identity probe and print through CPCL.
        val isK3 = isK3Family(profile.printerModel) &&
            profile.transportKind == PrinterTransportKind.USB

        // A failed probe is only logged. Its fields stay null, and the profile supplies the model
        // and protocol version.
        val identity = if (isK3) {
            null
        } else {
            runCatching { probePrinterIdentity(output, packetStream) }
                .onFailure { error ->
                    Log.w(TAG, "Printer identity refresh failed: ${error.message}")
                }
                .getOrNull()
        }
        val effectiveModel = identity?.model ?: profile.printerModel
        val requestedTask = NiimbotPrintTask.fromPersisted(profile.printTask)
        val effectivePrintTask = NiimbotModelCatalog.resolvePrintTask(
            effectiveModel,
            if (profile.taskMode == PrinterTaskMode.MANUAL) requestedTask else NiimbotPrintTask.AUTO,
            identity?.protocolVersion ?: profile.protocolVersion
        )
        val capabilities = NiimbotModelCatalog.capabilitiesForModel(effectiveModel)
        // The printhead width from the catalog wins. Unknown models use maxPrintableWidthPx with
        // the profile's dpi.
        val effectiveMaxWidthPx = capabilities?.printheadPx
            ?: NiimbotModelCatalog.maxPrintableWidthPx(effectiveModel, profile.dpi)
        val effectiveDensity = NiimbotModelCatalog.clampDensity(effectiveModel, profile.density)
        // Copy counts of zero or less become 1, so copies [2, 0, 3] become pages with 2, 1 and 3
        // copies, for 6 labels in total.
        val plan = groupedPrintPlan(jobs.map { it.copies })
        val totalLabels = plan.totalLabels
        val effectivePrintDirection = capabilities?.printDirection ?: NiimbotPrintDirection.TOP
        Log.i(TAG, "Print start model=$effectiveModel task=$effectivePrintTask items=${jobs.size} totalLabels=$totalLabels density=$effectiveDensity")
        Log.i(TAG, "Print transport=${connection.description}")
        // The packet path needs a concrete task. If the catalog still resolves AUTO, the print
        // stops here, before any transaction is opened. The identity probe may already have been
        // sent.
        if (!isK3 && effectivePrintTask == NiimbotPrintTask.AUTO) {
            throw IOException(
                "No verified print task for $effectiveModel. Select and test a task manually."
            )
        }
        // In AUTO mode the RFID tag's type is tried first, then the probed label type, then the
        // manual one. Any value unknown to NiimbotLabelType falls back to
        // DEFAULT_LABEL_TYPE_WITH_GAPS. For example, a failed RFID read, no probed type and a
        // manual 99 give 1. Only the packet path uses the result.
        val effectiveLabelType = if (profile.labelTypeMode == PrinterLabelTypeMode.AUTO) {
            val rfidType = runCatching {
                readRfidInfo(output, packetStream, CMD_GET_PAPER_RFID_INFO).consumablesType
            }.getOrNull()?.takeIf { NiimbotLabelType.fromProtocolValue(it) != null }
            rfidType ?: identity?.labelType ?: profile.manualLabelType
        } else {
            profile.manualLabelType
        }.takeIf { NiimbotLabelType.fromProtocolValue(it) != null }
            ?: DEFAULT_LABEL_TYPE_WITH_GAPS

        if (isK3) {
            printK3Jobs(
                profile = profile,
                jobs = jobs,
                plan = plan,
                output = output,
                maxWidthPx = effectiveMaxWidthPx,
                printDirection = effectivePrintDirection,
                density = effectiveDensity,
                onTransmissionStarting = onTransmissionStarting,
                onLabelPrinted = onLabelPrinted
            )
        } else {
            printGroupedNiimbotJobs(
                task = effectivePrintTask,
                jobs = jobs,
                plan = plan,
                output = output,
                packetStream = packetStream,
                maxWidthPx = effectiveMaxWidthPx,
                direction = effectivePrintDirection,
                density = effectiveDensity,
                labelType = effectiveLabelType,
                onTransmissionStarting = onTransmissionStarting,
                onLabelPrinted = onLabelPrinted
            )
        }
        Log.i(TAG, "Print completed task=$effectivePrintTask items=${jobs.size} totalLabels=$totalLabels")
    }

    /**
     * Each plan entry becomes one CPCL job with its copy count in the header.
     * onTransmissionStarting runs before every page, not just the first.
     */
    private fun printK3Jobs(
        profile: PrinterProfile,
        jobs: List<BitmapPrintJob>,
        plan: GroupedPrintPlan,
        output: OutputStream,
        maxWidthPx: Int,
        printDirection: NiimbotPrintDirection,
        density: Int,
        onTransmissionStarting: () -> Unit,
        onLabelPrinted: (Int) -> Unit
    ) {
        var totalLabelsPrinted = 0
        plan.pages.forEach { position ->
            val source = jobs[position.itemIndex].bitmap
            val prepared = prepareBitmap(source, maxWidthPx, printDirection)
            try {
                logPrintPage(position, jobs.size, totalLabelsPrinted, plan.totalLabels, prepared)
                onTransmissionStarting()
                printK3Cpcl(output, prepared, density, profile.dpi, position.copies)
                totalLabelsPrinted += position.copies
                onLabelPrinted(totalLabelsPrinted)
            } finally {
                recyclePreparedBitmap(prepared, source)
            }
        }
    }

    /**
     * Opens one transaction for all labels, sends each plan entry as a page, then finishes. If
     * anything throws after the start request was reached, the finally block sends a best-effort
     * abort.
     */
    @Throws(IOException::class, InterruptedException::class)
    private fun printGroupedNiimbotJobs(
        task: NiimbotPrintTask,
        jobs: List<BitmapPrintJob>,
        plan: GroupedPrintPlan,
        output: OutputStream,
        packetStream: PacketStream,
        maxWidthPx: Int,
        direction: NiimbotPrintDirection,
        density: Int,
        labelType: Int,
        onTransmissionStarting: () -> Unit,
        onLabelPrinted: (Int) -> Unit,
    ) {
        // failed stays true until finishNiimbotTransaction returns, so an exception anywhere
        // before that leads to the abort check.
        var transactionOpened = false
        var printedLabels = 0
        var failed = true

        try {
            // The flag is set from the callback, just before the start request, so a failed density
            // or label type request does not trigger an abort, but a failed start request does.
            beginNiimbotTransaction(task, output, packetStream, plan.totalLabels, density, labelType) {
                transactionOpened = true
            }

            plan.pages.forEach { position ->
                val source = jobs[position.itemIndex].bitmap
                val bitmap = prepareBitmap(source, maxWidthPx, direction)
                try {
                    logPrintPage(position, jobs.size, printedLabels, plan.totalLabels, bitmap)
                    // Copies are at least 1, so this only fires for the first page.
                    if (printedLabels == 0) {
                        onTransmissionStarting()
                    }

                    sendNiimbotPage(
                        task = task,
                        output = output,
                        packetStream = packetStream,
                        bitmap = bitmap,
                        copies = position.copies,
                    )
                    printedLabels += position.copies
                    // Only the D110 task polls status after each page. With 2 then 3 copies it
                    // waits for page 2 and then page 5.
                    if (niimbotWaitsAfterEachPage(task)) {
                        waitForPageCompletion(packetStream, output, printedLabels)
                    }
                    onLabelPrinted(printedLabels)
                } finally {
                    recyclePreparedBitmap(bitmap, source)
                }
            }

            // Progress has been reported per page; this waits for the printer to report the whole
            // job done and sends the end request.
            finishNiimbotTransaction(task, output, packetStream, plan.totalLabels)
            failed = false
        } finally {
            // Only a transaction the printer actually opened needs to be aborted.
            if (failed && transactionOpened) {
                abortNiimbotTransaction(task, output)
            }
        }
    }

    /**
     * The label range is derived from the labels already printed. With 2 printed and 3 copies it
     * logs labels=3-5.
     */
    private fun logPrintPage(
        position: PrintTransactionPosition,
        itemCount: Int,
        printedLabels: Int,
        totalLabels: Int,
        bitmap: Bitmap,
    ) {
        val firstLabel = printedLabels + 1
        val lastLabel = printedLabels + position.copies
        Log.i(
            TAG,
            "Printing item=${position.itemIndex + 1}/$itemCount copies=${position.copies} " +
                "labels=$firstLabel-$lastLabel/$totalLabels size=${bitmap.width}x${bitmap.height}",
        )
    }

    /**
     * Whether a connection is cached depends only on macAddress. Only the literal USB address is
     * opened per operation; any other address is cached, even when transportKind sends the open to
     * USB.
     */
    private suspend fun acquirePrinterTransport(profile: PrinterProfile): AcquiredTransport =
        if (profile.macAddress.equals(USB_PROFILE_ADDRESS, ignoreCase = true)) {
            AcquiredTransport(
                connection = openPrinterTransport(profile),
                reusable = false,
                reused = false,
            )
        } else {
            // The same normalization is used by closePrinterConnection, so both agree on the cache
            // key.
            val address = normalizeAddress(profile.macAddress)
            bluetoothConnectionCache.get(address)?.let { connection ->
                AcquiredTransport(connection, reusable = true, reused = true)
            } ?: run {
                val connection = openPrinterTransport(profile)
                bluetoothConnectionCache.put(address, connection)
                AcquiredTransport(connection, reusable = true, reused = false)
            }
        }

    /**
     * Cached connections are handed back to the cache to invalidate. Per-operation connections are
     * closed directly.
     */
    private fun invalidateFailedTransport(transport: AcquiredTransport) {
        if (transport.reusable) {
            bluetoothConnectionCache.invalidate(transport.connection)
        } else {
            transport.connection.close()
        }
    }

    /**
     * Cached connections stay open for the next operation; only per-operation connections close
     * here.
     */
    private fun closeOperationScopedTransport(transport: AcquiredTransport) {
        if (!transport.reusable) {
            transport.connection.close()
        }
    }

    /**
     * Reads the paper RFID tag under transportMutex. Failures are logged and returned as a failed
     * Result, and cancellation is rethrown.
     */
    suspend fun readPaperRfid(profile: PrinterProfile): Result<PaperRfidInfo> =
        withContext(Dispatchers.IO) {
            runCatching {
                transportMutex.withLock {
                    readPaperRfidWithReusableTransport(profile)
                }
            }.onFailure { exception ->
                if (exception is CancellationException) throw exception
                Log.e(TAG, "Read RFID failed: ${exception.message}", exception)
            }
        }

    /**
     * Any failure on a reused cached connection allows one retry on a new connection. Unlike the
     * print path, it does not check whether data was sent.
     */
    private suspend fun readPaperRfidWithReusableTransport(profile: PrinterProfile): PaperRfidInfo {
        var retriedFreshConnection = false
        while (true) {
            val transport = acquirePrinterTransport(profile)
            try {
                val output = transport.connection.output
                val packetStream = PacketStream(transport.connection.input)
                // The primary RFID request, whose reply is expected as type 0x1B.
                val tagInfo = readRfidInfo(output, packetStream, RequestCode.RFID_INFO)
                // A tag only counts as usable if it is present and has a barcode or serial. An
                // empty one-byte reply decodes as no tag.
                return if (tagInfo.tagPresent &&
                    (tagInfo.barCode.isNotBlank() || tagInfo.serialNumber.isNotBlank())
                ) {
                    tagInfo
                } else {
                    // Without usable tag data, try the secondary RFID command and keep the first result if it fails.
                    runCatching {
                        // The secondary request, whose reply is expected as type 0x1D. Its result
                        // is returned even if it is also empty.
                        readRfidInfo(output, packetStream, RequestCode.RFID_INFO_2)
                    }.getOrElse {
                        tagInfo
                    }
                }
            } catch (exception: Throwable) {
                invalidateFailedTransport(transport)
                if (exception is CancellationException) throw exception
                // A reused cached connection may be stale, so reconnect once.
                if (!transport.reused || retriedFreshConnection) throw exception

                // The loop then acquires again. The failed connection is already invalidated, so
                // the cache cannot hand it back.
                retriedFreshConnection = true
                Log.w(TAG, "Cached printer connection was stale; reconnecting for RFID")
            } finally {
                closeOperationScopedTransport(transport)
            }
        }
    }
    /**
     * USB connections are never cached, so a USB address is ignored. Other addresses are
     * normalized before reaching the cache, and null is passed through unchanged.
     */
    fun closePrinterConnection(address: String? = null) {
        if (address.equals(USB_PROFILE_ADDRESS, ignoreCase = true)) {
            return
        }
        bluetoothConnectionCache.close(address?.let(::normalizeAddress))
    }

    /**
     * Chooses the transport in this order: USB if the profile says USB or uses the USB address,
     * then BLE via bleTransport, otherwise classic RFCOMM to a bonded device.
     */
    private suspend fun openPrinterTransport(profile: PrinterProfile): PrinterTransportConnection {
        val requiresUsbTransport = profile.transportKind == PrinterTransportKind.USB ||
            profile.macAddress.equals(USB_PROFILE_ADDRESS, ignoreCase = true)
        if (requiresUsbTransport) {
            // A null from usbTransport.open() means no usable device and becomes an IOException.
            return usbTransport.open()
                ?: throw IOException("No compatible USB printer is connected")
        }
        if (profile.transportKind == PrinterTransportKind.BLUETOOTH_LE) {
            // The BLE transport gets the address exactly as stored in the profile, without
            // normalization.
            return bleTransport.open(profile.macAddress)
        }

        val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw IOException("Bluetooth adapter unavailable")
        val device = adapter.getRemoteDevice(profile.macAddress)
        // Classic RFCOMM needs a classic or dual-mode endpoint that is already bonded. Both checks
        // fail with messages the user can act on.
        if (device.type == BluetoothDevice.DEVICE_TYPE_LE) {
            throw IOException("This paired endpoint is Bluetooth LE only. Pair the printer's Bluetooth Classic endpoint in Android settings.")
        }
        if (device.bondState != BluetoothDevice.BOND_BONDED) {
            throw IOException("Printer is not paired. Pair it in Android Bluetooth settings, then refresh paired printers.")
        }
        // The socket uses SPP_UUID, and connect() blocks until it is connected or fails. This runs
        // on the IO dispatcher through the calling entry points.
        val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
        socket.connect()
        // Closing the connection closes the socket, which ends both streams.
        return PrinterTransportConnection(
            input = socket.inputStream,
            output = socket.outputStream,
            description = "Bluetooth ${device.address}",
            closeTransport = {
                socket.close()
            }
        )
    }

    /**
     * A trimmed, non-blank name matches if it contains NIIMBOT in any case, or if the catalog can
     * detect a model from it. " niimbot x " matches, and "" and "   " never do.
     */
    internal fun isNiimbotDeviceName(rawName: String): Boolean {
        val name = rawName.trim()
        if (name.isBlank()) return false
        val normalized = name.uppercase(Locale.US)
        if (normalized.contains("NIIMBOT")) return true
        return NiimbotModelCatalog.detectModelFromDeviceName(name) != null
    }

    /**
     * Only trims and upper-cases. Separators are left as they are.
     */
    internal fun normalizeAddress(rawAddress: String): String {
        return normalizeNiimbotBluetoothAddress(rawAddress)
    }

    /**
     * Groups candidates that look like one printer seen under several addresses and keeps the best
     * endpoint of each group. Grouping is greedy: with A and C unrelated but both related to B,
     * the order A, C, B gives groups {A, B} and {C}. Groups are never merged.
     */
    private fun collapseProtocolVariants(
        candidates: List<DiscoveryCandidate>,
        bondedAddresses: Set<String>
    ): List<BluetoothPrinterDevice> {
        val groups = mutableListOf<MutableList<DiscoveryCandidate>>()
        // Candidates with a blank address never reach a group.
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

        // maxByOrNull keeps the first candidate on a tie, so discovery order breaks ties.
        return groups.mapNotNull { group ->
            group.maxByOrNull { candidate ->
                connectableEndpointScore(candidate, bondedAddresses)
            }
        }.map { candidate ->
            val connectOverBle = candidate.fromBleScan && !bondedAddresses.contains(candidate.address)
            // A BLE sighting that is not bonded is offered as an LE endpoint under its raw
            // address. Everything else is offered as classic under its stored address, which is
            // the form compared with bondedAddresses.
            BluetoothPrinterDevice(
                name = candidate.name.ifBlank { "NIIMBOT" },
                address = if (connectOverBle) candidate.rawAddress else candidate.address,
                isPaired = connectOverBle || bondedAddresses.contains(candidate.address),
                transportKind = if (connectOverBle) PrinterTransportKind.BLUETOOTH_LE else PrinterTransportKind.BLUETOOTH_CLASSIC
            )
        }.distinctBy { normalizeAddress(it.address) }
    }

    /**
     * Two candidates are variants when any address family key of either address form is shared, or
     * when both names normalize to the same non-blank printer name.
     */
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
        return firstName.isNotBlank() && firstName == secondName
    }

    /**
     * Bonded beats classic, which beats public, which beats fingerprinted, then named. A bonded
     * classic public endpoint with a recognized name scores 10000+2000+1000+300+100 = 13400. A
     * random static BLE sighting with fingerprint and name scores 500+300+100-2000 = -1100.
     */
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
        // Random static addresses miss the +1000 above and lose 2000 here, so they fall 3000
        // behind an otherwise equal public address.
        if (isRandomStaticAddress(normalizedAddress)) score -= 2000
        return score
    }

    /**
     * Whitespace is removed before comparing, so "Niimbot B21 " becomes "NIIMBOTB21". Names that
     * fail isNiimbotDeviceName become "", which areProtocolVariants never treats as a match.
     */
    private fun normalizeDeviceIdentityName(rawName: String): String {
        val normalized = rawName.trim().uppercase(Locale.US).replace(Regex("\\s+"), "")
        return if (isNiimbotDeviceName(normalized)) normalized else ""
    }

    private fun addressFamilyKeys(address: String): Set<String> {
        return niimbotAddressFamilyKeys(address)
    }

    /**
     * Builds candidate addresses from the raw one and picks the highest score. For
     * "C1:22:33:44:55:66", not from BLE and with no bonds, the candidates are the address itself
     * (30 - 220 = -190) and "01:22:33:44:55:66" with the prefix cleared (250 + 320 = 570), so the
     * latter wins.
     */
    internal fun resolvePreferredConnectAddress(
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
        // The set keeps insertion order and drops duplicates. For a non-random address, the
        // cleared-prefix form equals the address itself and adds nothing.
        val candidates = linkedSetOf(normalized)
        direct?.let { candidates += it }
        normalizedSecond?.let { candidates += it }
        // Rotated variants are only considered for addresses seen in a BLE scan.
        if (fromBleScan) {
            rotated?.let { candidates += it }
            rotatedDirect?.let { candidates += it }
            normalizedRotated?.let { candidates += it }
        }
        // The +320, +180, +620 and +300 bonuses only count when the variant differs from its base,
        // so an unchanged copy of the address does not earn them.
        return candidates.maxByOrNull { candidate ->
            var score = 0
            if (bondedAddresses.contains(candidate)) score += 1000
            if (!isRandomStaticAddress(candidate)) score += 250
            if (candidate == normalized) score += 30
            if (candidate == rotated) score += 220
            if (candidate == direct && candidate != normalized) score += 320
            if (candidate == rotatedDirect && candidate != rotated) score += 180
            if (candidate == normalizedSecond && candidate != normalized) score += 620
            if (candidate == normalizedRotated && candidate != rotated) score += 300
            if (isRandomStaticAddress(candidate)) score -= 220
            score
        } ?: normalized
    }

    private fun isRandomStaticAddress(address: String): Boolean {
        val parts = parseAddressOctets(address) ?: return false
        // A first octet with both top bits set marks a random static address: C1 & C0 = C0 is
        // true, 41 & C0 = 40 is false. Unparseable addresses count as not random.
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

    /**
     * Used by the pairing receiver. It returns null when the broadcast carries no device.
     */
    internal fun extractBluetoothDevice(intent: Intent): BluetoothDevice? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }
    }

    /**
     * Both receivers here listen for system Bluetooth broadcasts. ContextCompat applies the
     * RECEIVER_EXPORTED flag where the platform supports it.
     */
    private fun registerReceiverCompat(receiver: BroadcastReceiver, filter: IntentFilter) {
        ContextCompat.registerReceiver(appContext, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * Sets density and label type with retries, then sends the start request in the layout each
     * task expects. The callback runs between the two, so callers can tell whether the start
     * request was reached.
     */
    private fun beginNiimbotTransaction(
        task: NiimbotPrintTask,
        output: OutputStream,
        packetStream: PacketStream,
        totalLabels: Int,
        density: Int,
        labelType: Int,
        onTransactionOpening: () -> Unit
    ) {
        // Density is tried up to 5 times, sleeping 120, 240, 480 and 500 ms between attempts
        // (doubling, capped at 500). The reply is expected as type 0x31 (0x21 + 16).
        requestAckWithRecovery(
            output = output,
            packetStream = packetStream,
            command = RequestCode.SET_DENSITY,
            data = byteArrayOf(density.toByte()),
            responseOffset = 16,
            maxAttempts = 5,
            initialDelayMs = 120L,
            suppressFailure = false
        )
        // Label type is tried up to 4 times, sleeping 120, 240 and 480 ms. The reply is expected
        // as type 0x33 (0x23 + 16).
        requestAckWithRecovery(
            output = output,
            packetStream = packetStream,
            command = RequestCode.SET_LABEL_TYPE,
            data = byteArrayOf(labelType.toByte()),
            responseOffset = 16,
            maxAttempts = 4,
            initialDelayMs = 120L,
            suppressFailure = false
        )
        onTransactionOpening()

        // The start reply is expected as type 0x02. D110, D11_V1 and B21_V1 send a single byte 1.
        // H1S sends the label count as two bytes.
        when (task) {
            NiimbotPrintTask.D110 -> {
                requestAck(
                    output,
                    packetStream,
                    RequestCode.START_PRINT,
                    byteArrayOf(1)
                )
            }

            // AUTO shares the 9-byte layout. 5 labels gives 00 05 followed by seven zero bytes.
            NiimbotPrintTask.D110M_V4, NiimbotPrintTask.AUTO -> {
                requestAck(
                    output,
                    packetStream,
                    RequestCode.START_PRINT,
                    buildNiimbotPrintStartData(totalLabels, 9)
                )
            }

            NiimbotPrintTask.D11_V1 -> {
                requestAck(
                    output,
                    packetStream,
                    RequestCode.START_PRINT,
                    byteArrayOf(1)
                )
            }

            // B1 uses the 7-byte layout. 300 labels gives 01 2C followed by five zero bytes.
            NiimbotPrintTask.B1 -> {
                requestAck(
                    output,
                    packetStream,
                    RequestCode.START_PRINT,
                    buildNiimbotPrintStartData(totalLabels, 7)
                )
            }

            NiimbotPrintTask.B21_V1 -> {
                requestAck(
                    output,
                    packetStream,
                    RequestCode.START_PRINT,
                    byteArrayOf(1)
                )
            }

            NiimbotPrintTask.H1S -> {
                requestAck(
                    output,
                    packetStream,
                    RequestCode.START_PRINT,
                    packNiimbotU16(totalLabels)
                )
            }
        }
    }

    /**
     * Sends one page in the command order each task expects, always ending with endPrintPage.
     * Copies below 1 are sent as 1.
     */
    private fun sendNiimbotPage(task: NiimbotPrintTask, output: OutputStream, packetStream: PacketStream, bitmap: Bitmap, copies: Int) {
        val quantity = copies.coerceAtLeast(1)
        when (task) {
            NiimbotPrintTask.B1 -> {
                requestAck(output, packetStream, RequestCode.PAGE_START, byteArrayOf(1))
                requestAck(
                    output,
                    packetStream,
                    RequestCode.SET_PAGE_SIZE,
                    buildNiimbotPageSizeData(rows = bitmap.height, cols = bitmap.width, copies = quantity)
                )
                streamBitmapRows(output, bitmap)
                endPrintPage(output, packetStream)
            }

            NiimbotPrintTask.D11_V1 -> {
                requestAck(output, packetStream, RequestCode.PRINT_CLEAR, byteArrayOf(1), responseOffset = 16)
                requestAck(output, packetStream, RequestCode.PAGE_START, byteArrayOf(1))
                requestAck(output, packetStream, RequestCode.SET_PAGE_SIZE, packNiimbotU16(bitmap.height))
                requestAck(output, packetStream, RequestCode.PRINT_QUANTITY, packNiimbotU16(quantity))
                streamBitmapRows(output, bitmap)
                endPrintPage(output, packetStream)
            }

            // B21_V1 has no copy field, so the whole page is resent once per copy, with check
            // lines enabled.
            NiimbotPrintTask.B21_V1 -> {
                repeat(quantity) {
                    requestAck(output, packetStream, RequestCode.PAGE_START, byteArrayOf(1))
                    requestAck(output, packetStream, RequestCode.SET_PAGE_SIZE, buildNiimbotPageSizeData(rows = bitmap.height, cols = bitmap.width))
                    streamBitmapRows(output, bitmap, packetStream, enableCheckLine = true)
                    endPrintPage(output, packetStream)
                }
            }

            NiimbotPrintTask.D110 -> {
                requestAck(output, packetStream, RequestCode.PRINT_CLEAR, byteArrayOf(1), responseOffset = 16)
                requestAck(output, packetStream, RequestCode.PAGE_START, byteArrayOf(1))
                requestAck(
                    output,
                    packetStream,
                    RequestCode.SET_PAGE_SIZE,
                    buildNiimbotPageSizeData(rows = bitmap.height, cols = bitmap.width)
                )
                requestAck(output, packetStream, RequestCode.PRINT_QUANTITY, packNiimbotU16(quantity))
                streamBitmapRows(output, bitmap)
                endPrintPage(output, packetStream)
            }

            // H1S puts copies in a 9-byte page size and AUTO in a 13-byte one. For 240 rows, 384
            // columns and 2 copies, both start with 00 F0 01 80 00 02 and then pad with zeros.
            NiimbotPrintTask.H1S, NiimbotPrintTask.AUTO -> {
                val pageSize = if (task == NiimbotPrintTask.H1S) {
                    buildNiimbotPageSize9Data(rows = bitmap.height, cols = bitmap.width, copies = quantity)
                } else {
                    buildNiimbotPageSize13Data(rows = bitmap.height, cols = bitmap.width, copies = quantity)
                }
                // AUTO, like D110M_V4, sends a status packet without waiting. Any reply it gets is
                // left for later transceive calls to skip.
                if (task == NiimbotPrintTask.H1S) {
                    requestAck(output, packetStream, RequestCode.PAGE_START, byteArrayOf(1))
                } else {
                    sendPacket(output, RequestCode.PRINT_STATUS, byteArrayOf(1))
                }
                requestAck(output, packetStream, RequestCode.SET_PAGE_SIZE, pageSize)
                streamBitmapRows(output, bitmap)
                endPrintPage(output, packetStream)
            }

            // Copies travel in the 13-byte page size, so there is no separate quantity request.
            NiimbotPrintTask.D110M_V4 -> {
                val pageSize = buildNiimbotPageSize13Data(rows = bitmap.height, cols = bitmap.width, copies = quantity)
                sendPacket(output, RequestCode.PRINT_STATUS, byteArrayOf(1))
                requestAck(output, packetStream, RequestCode.SET_PAGE_SIZE, pageSize)
                streamBitmapRows(output, bitmap)
                endPrintPage(output, packetStream)
            }
        }
    }

    /**
     * Waits for the printer to report the last label, in the way each task supports, then ends the
     * job. D110 has already waited after each page, so it goes straight to the end request.
     */
    private fun finishNiimbotTransaction(
        task: NiimbotPrintTask,
        output: OutputStream,
        packetStream: PacketStream,
        totalLabels: Int,
    ) {
        // D11_V1 first listens for a page event and only falls back to status polling if none
        // reports the final page.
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
        // B21_V1 gets no separate end request here, because waitForB21Completion already sends
        // PRINT_END repeatedly until the job is done.
        if (task != NiimbotPrintTask.B21_V1) {
            requestAckWithRecovery(
                output,
                packetStream,
                RequestCode.PRINT_END,
                byteArrayOf(1),
                maxAttempts = 3,
                initialDelayMs = 120L,
            )
        }
        // D110M_V4 is followed by a heartbeat, sent without waiting for a reply.
        if (task == NiimbotPrintTask.D110M_V4) {
            sendPacket(output, RequestCode.HEARTBEAT, byteArrayOf(1))
        }
    }

    /**
     * Sends the end request without reading any reply. Any write error is logged rather than
     * thrown, so it cannot hide the exception that caused the abort.
     */
    private fun abortNiimbotTransaction(task: NiimbotPrintTask, output: OutputStream) {
        runCatching {
            sendPacket(output, RequestCode.PRINT_END, byteArrayOf(1))
            if (task == NiimbotPrintTask.D110M_V4) {
                sendPacket(output, RequestCode.HEARTBEAT, byteArrayOf(1))
            }
        }.onFailure {
            Log.w(TAG, "Best-effort grouped print cleanup failed: ${it.message}")
        }
    }

    /**
     * The page end reply is expected as type 0xE4. A failure resends PAGE_END up to 4 times in
     * total, sleeping 100, 200 and 400 ms.
     */
    private fun endPrintPage(output: OutputStream, packetStream: PacketStream) {
        requestAckWithRecovery(
            output,
            packetStream,
            RequestCode.PAGE_END,
            byteArrayOf(1),
            maxAttempts = 4,
            initialDelayMs = 100L,
        )
    }

    /**
     * Listens without sending anything, for up to 60 rounds of a poll of up to 200 ms plus a 100
     * ms pause, about 18 s at most. Printer error packets still throw. A timeout returns false so
     * the caller can fall back.
     */
    private fun waitForLegacyPageEvent(packetStream: PacketStream, expectedPage: Int): Boolean {
        repeat(60) {
            packetStream.pollPackets(timeoutMs = 200).forEach { packet ->
                throwIfPrinterError(RequestCode.PAGE_END, packet)
                // A page event is a 0xE0 packet whose first two bytes give a big-endian page
                // number. 00 05 counts as page 5, and any page at or past the expected one ends
                // the wait.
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

    /**
     * Polls print status up to 60 times. Each poll waits up to about 1.2 s for a 0xB3 reply, plus
     * a 100 ms pause, so a silent printer takes about 78 s before the timeout.
     */
    private fun waitForPageCompletion(
        packetStream: PacketStream,
        output: OutputStream,
        expectedPage: Int,
    ) {
        repeat(60) {
            // Replies shorter than 4 bytes are ignored. Otherwise the first two bytes give the
            // page reached, so 00 03 satisfies an expected page of 3.
            transceive(output, packetStream, RequestCode.PRINT_STATUS, byteArrayOf(1), responseOffset = 16)?.let { packet ->
                if (packet.data.size >= 4) {
                    val reportedPage = ((packet.data[0].toInt() and 0xFF) shl 8) or (packet.data[1].toInt() and 0xFF)
                    // Only 10-byte replies carry an error byte, at offset 6. A nonzero value
                    // throws, and a no-paper code throws PrinterNoPaperException.
                    if (packet.data.size == 10) {
                        val errorCode = packet.data[6].toInt() and 0xFF
                        if (errorCode != 0) {
                            throwPrinterErrorReason(RequestCode.PRINT_STATUS, errorCode, reason = "status_error")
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

    /**
     * Sends PRINT_END up to 120 times and stops when the first byte of its reply is 1. With no
     * replies this takes about 156 s before the timeout.
     */
    private fun waitForB21Completion(packetStream: PacketStream, output: OutputStream) {
        repeat(120) {
            val status = transceive(output, packetStream, RequestCode.PRINT_END, byteArrayOf(1))?.data?.firstOrNull()?.let { it.toInt() and 0xFF }
            if (status == 1) return
            Thread.sleep(100)
        }
        throw IOException("Timed out waiting for B21 print completion")
    }

    /**
     * Sends the bitmap row by row. Runs of identical rows are measured first, and a blank run is
     * sent as one packet with its repeat count. With enableCheckLine, a run never crosses a
     * multiple of 200, and each 200-row block ends with an acknowledged check line.
     */
    private fun streamBitmapRows(
        output: OutputStream,
        bitmap: Bitmap,
        packetStream: PacketStream? = null,
        enableCheckLine: Boolean = false,
    ) {
        var y = 0
        while (y < bitmap.height) {
            val row = packRow(bitmap, y)
            var repeats = 1
            // A run stops at the bitmap's end, at 255 rows (the count must fit one byte), or at a
            // 200-row boundary when check lines are on. A blank 450-row image sends counts of 200,
            // 200 and 50 with check lines on, or 255 and 195 without.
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
                // Blank run: the 2-byte start row and a 1-byte count.
                blackCount == 0 -> {
                    sendPacket(output, RequestCode.EMPTY_ROW, packNiimbotU16(y) + byteArrayOf(repeats.toByte()))
                }
                // Sparse row: the 2-byte row number, then each black pixel's x as two bytes. Black
                // pixels at x=3 and x=10 give 00 03 00 0A. At most 6 pixels keeps this shorter
                // than most packed rows.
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
                    sendPacket(output, RequestCode.BITMAP_ROW_INDEXED, packNiimbotU16(y) + positions)
                }
                else -> {
                    // Dense row: the 2-byte row number and the packed row. An 832-pixel row is 104
                    // bytes plus 2, well under the 255-byte limit of encodeNiimbotPacket.
                    sendPacket(output, RequestCode.BITMAP_ROW, packNiimbotU16(y) + row)
                }
            }

            // Every 200 rows the printer has to acknowledge a check line.
            val lastRow = y + repeats - 1
            // The check line fires after rows 199, 399 and so on. Its reply is expected as type
            // 0xD3 (0x86 + 77).
            if (enableCheckLine && lastRow % 200 == 199) {
                checkNotNull(packetStream)
                // packetStream has to be given whenever check lines are enabled. Otherwise
                // checkNotNull throws here.
                requestAck(output, packetStream, RequestCode.PRINTER_CHECK_LINE, packNiimbotU16(lastRow), responseOffset = 77)
            }
            y += repeats
        }
    }

    /**
     * Builds the whole 1-bit raster first, then sends a CPCL header, the raster in chunks, and the
     * form and print commands. No reply is read: the pauses are the only pacing.
     */
    private fun printK3Cpcl(
        output: OutputStream,
        bitmap: Bitmap,
        density: Int,
        dpi: Int,
        copies: Int,
    ) {
        // A 384-pixel width gives 48 bytes per row, and 385 pixels gives 49.
        val bytesPerRow = (bitmap.width + 7) / 8
        // Density is clamped to 1..5 and scaled by 20: 3 gives 60, 0 gives 20 and 9 gives 100.
        val tone = density.coerceIn(1, 5) * 20
        val raster = ByteArray(bytesPerRow * bitmap.height)
        var blackPixels = 0
        repeat(bitmap.height) { y ->
            val row = packRow(bitmap, y)
            row.copyInto(raster, y * bytesPerRow)
            blackPixels += row.sumOf { (it.toInt() and 0xFF).countOneBits() }
        }

        // A blank raster is rejected before anything is written, so the printer never gets an
        // empty job.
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

        // Chunks hold 16 rows. 48 bytes per row and 240 rows give 11520 bytes in 15 chunks of 768,
        // with 10 ms after each.
        val chunkSize = bytesPerRow * 16
        var offset = 0
        while (offset < raster.size) {
            val length = minOf(chunkSize, raster.size - offset)
            output.write(raster, offset, length)
            output.flush()
            Thread.sleep(K3_CPCL_CHUNK_DELAY_MS)
            offset += length
        }
        // The header ends with the CG command, so the raster bytes above are its data. FORM and
        // PRINT then close the job.
        output.write("\r\nFORM\r\nPRINT\r\n".toByteArray(Charsets.US_ASCII))
        output.flush()

        // Waits 800 ms per copy (at least one), so 3 copies block this thread for 2.4 s.
        Thread.sleep(copies.coerceAtLeast(1) * K3_CPCL_PRINT_DELAY_MS)
        Log.i(
            TAG,
            "K3 CPCL CG bitmap sent size=${bitmap.width}${bitmap.height} " +
                "bytesPerRow=$bytesPerRow blackPixels=$blackPixels tone=$tone copies=${copies.coerceAtLeast(1)}",
        )
    }

    /**
     * Sends the given RFID command and decodes the reply, expected as the next packet type. No
     * reply throws IOException.
     */
    private fun readRfidInfo(output: OutputStream, packetStream: PacketStream, command: Int): PaperRfidInfo {
        val packet = transceive(output, packetStream, command, byteArrayOf(1))
            ?: throw IOException("No RFID response from printer")
        return decodeRfidInfo(packet.data)
    }

    /**
     * A one-byte reply means no tag, with -1 counts and type 0. Otherwise the reply is read in
     * order: an 8-byte UID shown as hex, barcode and serial as length-prefixed strings, total and
     * used counts as big-endian u16, a type byte, and an optional u16 capacity. Truncated data
     * makes the reader's require throw IllegalArgumentException.
     */
    private fun decodeRfidInfo(data: ByteArray): PaperRfidInfo {
        if (data.size == 1) {
            return PaperRfidInfo(false, "", "", "", -1, -1, 0, null)
        }
        val reader = SequentialDataReader(data)
        val uuid = toHex(reader.readBytes(8))
        val barcode = reader.readVString()
        val serial = reader.readVString()
        val totalPaper = reader.readU16()
        val usedPaper = reader.readU16()
        val labelType = reader.readU8()
        val capacity = if (reader.canRead(2)) reader.readU16() else null
        return PaperRfidInfo(true, uuid, barcode, serial, totalPaper, usedPaper, labelType, capacity)
    }

    /**
     * Packs one bitmap row into 1 bit per pixel, most significant bit first: x=0 sets 0x80 of byte
     * 0, and x=9 sets 0x40 of byte 1.
     */
    private fun packRow(bitmap: Bitmap, y: Int): ByteArray {
        val output = ByteArray((bitmap.width + 7) / 8)
        repeat(bitmap.width) { x ->
            val pixel = bitmap.getPixel(x, y)
            // Weighted luminance is (30R + 59G + 11B) / 100, and alpha is ignored. Gray 0x80 gives
            // 128 and prints black, while 0xA0 gives 160 and stays white. A fully transparent
            // 0x00000000 pixel counts as black.
            val luminance = ((pixel shr 16 and 0xFF) * 30 + (pixel shr 8 and 0xFF) * 59 + (pixel and 0xFF) * 11) / 100
            if (luminance < 160) {
                val byteIndex = x / 8
                output[byteIndex] = (output[byteIndex].toInt() or (0x80 shr (x % 8))).toByte()
            }
        }
        return output
    }

    /**
     * Succeeds when a reply of type command + responseOffset arrives and its first byte is not 0.
     * An empty reply is accepted. No reply throws no_response, and a leading 0 throws rejected.
     */
    private fun requestAck(
        output: OutputStream,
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

    /**
     * Retries requestAck on any Throwable, including printer error and no-paper exceptions. With
     * the defaults, 3 attempts sleep 80 and 160 ms. A maxAttempts of 0 or less still makes one
     * attempt. An interrupted sleep is swallowed.
     */
    private fun requestAckWithRecovery(
        output: OutputStream,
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
        // The last error from requestAck is rethrown as it was, so callers see the real cause
        // rather than a generic failure.
        throw lastError ?: CommandException(command, null, "unknown_failure")
    }

    /**
     * Sends one packet and waits up to six polls of up to 200 ms for a reply of the expected type.
     * Every packet is checked for printer errors before matching. Packets of other types are
     * consumed and dropped.
     */
    private fun transceive(
        output: OutputStream,
        packetStream: PacketStream,
        command: Int,
        data: ByteArray,
        responseOffset: Int = 1,
        connectPrefix: Boolean = false,
    ): NiimbotPacket? {
        // Masked to a byte, so a large offset wraps: 0xF3 + 16 = 0x103 becomes 0x03.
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
        // null means no matching reply within the polls. Callers decide whether that is fatal.
        return null
    }

    /**
     * A 219 packet with a one-byte 2 or 8 becomes PrinterNoPaperException. Type 0 is a device
     * reject. Any other 219 packet becomes a CommandException using its first byte, for example
     * [1] gives "device_error: cover open".
     */
    private fun throwIfPrinterError(command: Int, packet: NiimbotPacket) {
        noPaperReason(packet.type, packet.data)?.let {
            throw PrinterNoPaperException(it)
        }
        when (packet.type) {
            0x00 -> throw CommandException(command, 0, "device_reject")
            PRINT_ERROR_PACKET_TYPE -> throwPrinterErrorReason(command, packet.data.firstOrNull()?.let { it.toInt() and 0xFF }, reason = "device_error")
        }
    }

    /**
     * Never returns. For code 7 on command 0xA3 the message reads "Printer command 0xa3 failed
     * (status_error: printer overheated, detail=0x7)", and codes 2 or 8 throw
     * PrinterNoPaperException instead.
     */
    private fun throwPrinterErrorReason(command: Int, reasonCode: Int?, reason: String): Nothing {
        if (reasonCode != null && isNoPaperReason(reasonCode)) {
            throw PrinterNoPaperException(reasonCode)
        }
        val details = reasonCode?.let { niimbotPrinterErrorDescription(it) }
        val reasonText = listOfNotNull(reason, details).joinToString(": ")
        throw CommandException(command, reasonCode, reasonText)
    }


    /**
     * Each packet is flushed on its own, so a command reaches the transport before its reply is
     * polled.
     */
    private fun sendPacket(output: OutputStream, command: Int, data: ByteArray, connectPrefix: Boolean = false) {
        val packet = NiimbotPacket(type = command and 0xFF, data = data).toBytes(connectPrefix = connectPrefix)
        output.write(packet)
        output.flush()
    }

    /**
     * With LEFT direction, a bitmap too wide for the printhead but no taller than it is turned
     * 90°. Anything still too wide is scaled down, keeping the ratio. With a 384-pixel limit,
     * 600×300 with LEFT becomes 300×600, while 600×300 with TOP becomes 384×192. Bitmaps are never
     * scaled up.
     */
    private fun prepareBitmap(source: Bitmap, maxWidthPx: Int, direction: NiimbotPrintDirection): Bitmap {
        // Rotate wide images that would fit the print width once turned.
        val oriented = if (direction == NiimbotPrintDirection.LEFT && source.width > maxWidthPx && source.height <= maxWidthPx) {
            val matrix = Matrix().apply { postRotate(90f) }
            Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        } else {
            source
        }
        // This may return the caller's own bitmap, which is why recyclePreparedBitmap checks
        // identity before recycling.
        if (oriented.width <= maxWidthPx) return oriented

        val ratio = maxWidthPx.toFloat() / oriented.width.toFloat()
        val targetHeight = (oriented.height * ratio).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(oriented, maxWidthPx, targetHeight, true)
        // The rotated intermediate is recycled once it has been scaled, but the caller's source
        // never is.
        if (oriented !== source && !oriented.isRecycled) {
            oriented.recycle()
        }
        return scaled
    }

    /**
     * The model is normalized by the catalog before matching K3 or K3_W.
     */
    private fun isK3Family(model: String): Boolean {
        return setOf("K3", "K3_W").contains(NiimbotModelCatalog.normalizeModel(model))
    }

    /**
     * Two upper-case hex digits per byte, so 0x0A 0xFF gives "0AFF".
     */
    private fun toHex(bytes: ByteArray): String {
        return bytes.joinToString(separator = "") { b -> "%02X".format(b.toInt() and 0xFF) }
    }

    /**
     * reusable means the cache owns the connection, and reused means it came from the cache and
     * may be stale. A USB connection is neither.
     */
    private data class AcquiredTransport(
        val connection: PrinterTransportConnection,
        val reusable: Boolean,
        val reused: Boolean
    )

    /**
     * address is the form compared with bonded addresses. rawAddress keeps the form that was seen,
     * which is used to connect a BLE-only endpoint.
     */
    internal data class DiscoveryCandidate(
        val name: String,
        val address: String,
        val rawAddress: String,
        val hasNiimbotFingerprint: Boolean,
        val fromBleScan: Boolean
    )

    /**
     * An IOException subclass, so the IOException handling of callers covers it. The message is
     * built from the hex command, the reason and the detail code, or n/a when there is no code.
     */
    private data class CommandException(
        val command: Int,
        val detailCode: Int?,
        val reason: String
    ) : IOException(
        buildString {
            val commandHex = "0x" + command.toString(16)
            val detailHex = detailCode?.let { "0x" + it.toString(16) } ?: "n/a"
            append("Printer command ").append(commandHex).append(" failed (")
            append(reason).append(", detail=").append(detailHex).append(")")
        }
    )

    /**
     * The in-memory form of one frame: type is the command byte, and data is the payload of at
     * most 255 bytes.
     */
    data class NiimbotPacket(
        val type: Int,
        val data: ByteArray
    ) {
        fun toBytes(connectPrefix: Boolean = false): ByteArray = encodeNiimbotPacket(type, data, connectPrefix)

        companion object {
            // Frame layout: 0x55 0x55, type, length, data, checksum, 0xAA 0xAA.
            fun fromBytes(bytes: ByteArray): NiimbotPacket {
                // A frame without the one-byte connect prefix is needed. Frames with the prefix
                // are rejected by the start check.
                if (bytes.size < 7) throw IllegalArgumentException("Packet too short")
                if (bytes[0] != 0x55.toByte() || bytes[1] != 0x55.toByte()) throw IllegalArgumentException("Invalid packet start")
                if (bytes[bytes.size - 2] != 0xAA.toByte() || bytes[bytes.size - 1] != 0xAA.toByte()) throw IllegalArgumentException("Invalid packet end")

                val type = bytes[2].toInt() and 0xFF
                val len = bytes[3].toInt() and 0xFF
                // The total length is the payload length plus 7, so a 1-byte payload makes an
                // 8-byte frame.
                if (bytes.size != len + 7) throw IllegalArgumentException("Invalid packet length")

                val data = bytes.copyOfRange(4, 4 + len)
                // The checksum is the XOR of type, length and payload: type 0x21 with payload [03]
                // gives 0x21 ^ 0x01 ^ 0x03 = 0x23, framed as 55 55 21 01 03 23 AA AA.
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

    /**
     * Collects bytes from the input and splits them into frames. It only reads what available()
     * reports, so a poll ends on its deadline rather than blocking in read. Bytes not yet forming
     * a full frame stay buffered for the next poll.
     */
    class PacketStream(private val input: InputStream) {
        private var buffer = ByteArray(0)

        /**
         * Returns as soon as any complete frame is present. Otherwise it reads available bytes or
         * sleeps 20 ms until the deadline, and then returns an empty list if nothing was parsed.
         */
        fun pollPackets(timeoutMs: Long): List<NiimbotPacket> {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                val packets = extractPackets()
                if (packets.isNotEmpty()) {
                    return packets
                }

                // An exception from available() counts as no data, so a closed stream just runs
                // out the timeout.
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
            return extractPackets()
        }

        private fun append(chunk: ByteArray, size: Int) {
            val next = ByteArray(buffer.size + size)
            System.arraycopy(buffer, 0, next, 0, buffer.size)
            System.arraycopy(chunk, 0, next, buffer.size, size)
            buffer = next
        }

        /**
         * Skips to the next 55 55 start and cuts one frame per loop, using the length byte. Frames
         * that fail validation are dropped silently. With no start found, the whole buffer is
         * discarded. For example, 00 55 55 21 01 03 23 AA AA drops the 00 and yields one packet.
         */
        private fun extractPackets(): List<NiimbotPacket> {
            val out = mutableListOf<NiimbotPacket>()
            while (buffer.size >= 7) {
                val start = findStartIndex(buffer)
                if (start < 0) {
                    buffer = ByteArray(0)
                    break
                }
                if (start > 0) {
                    buffer = buffer.copyOfRange(start, buffer.size)
                }
                if (buffer.size < 7) break
                val len = buffer[3].toInt() and 0xFF
                val packetLen = len + 7
                // An incomplete frame stays buffered until more bytes arrive.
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

    /**
     * Reads a reply from front to back. Every read checks the remaining length with require, so
     * reading past the end throws IllegalArgumentException.
     */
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
         * Big-endian: bytes 01 2C read as 300.
         */
        fun readU16(): Int {
            val high = readU8()
            val low = readU8()
            return (high shl 8) or low
        }

        /**
         * A one-byte length, then that many UTF-8 bytes, trimmed of whitespace and NUL characters.
         * A length of 0 yields "".
         */
        fun readVString(): String {
            val len = readU8()
            if (len == 0) return ""
            val bytes = readBytes(len)
            return bytes.toString(Charsets.UTF_8).trim().trim('\u0000')
        }
    }

    /**
     * Replies come back under a different type, which transceive computes as the code plus
     * responseOffset. With the default 1, CONNECT 0xC1 answers as 0xC2.
     */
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

    private companion object {
        private const val TAG = "NiimbotGateway"
        /**
         * Same value as RequestCode.RFID_INFO. It is the request used for the AUTO label type
         * lookup during printing.
         */
        private const val CMD_GET_PAPER_RFID_INFO = 0x1A
        const val BLUETOOTH_PAIR_TIMEOUT_MS = 45_000L
        const val K3_CPCL_CHUNK_DELAY_MS = 10L
        const val K3_CPCL_PRINT_DELAY_MS = 800L
        /**
         * A profile whose macAddress equals this, in any case, is routed to USB and never cached.
         */
        const val USB_PROFILE_ADDRESS = "USB"
    }
}

private const val TAG = "NiimbotGateway"

// Niimbot label type value for paper with gaps.
private const val DEFAULT_LABEL_TYPE_WITH_GAPS = 1
private const val DEFAULT_DISCOVERY_WINDOW_MS = 12_000L

// Print error packet and the error codes that mean the printer has no paper.
private const val PRINT_ERROR_PACKET_TYPE = 219
private const val PRINT_ERROR_LACK_PAPER = 2
private const val PRINT_ERROR_PAPER_OUT = 8

/**
 * The service UUID used for the RFCOMM socket in openPrinterTransport.
 */
internal val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
/**
 * Compared with the service UUIDs advertised in BLE scan records as a fingerprint.
 */
internal val NIIMBOT_BLE_SERVICE_UUID: UUID = UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2")

/**
 * Type 219 with data [8] gives 8, while [8, 0] and [1] both give null.
 */
fun noPaperReason(packetType: Int, data: ByteArray): Int? {
    // Only a one-byte payload counts. The byte is read unsigned.
    if (packetType != PRINT_ERROR_PACKET_TYPE || data.size != 1) return null
    return (data[0].toInt() and 0xFF).takeIf(::isNoPaperReason)
}

/**
 * Used for the reason text of CommandException. Codes 35 to 49 and above 53 read "unknown printer
 * error".
 */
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

/**
 * " aa:bb:cc:dd:ee:ff " becomes "AA:BB:CC:DD:EE:FF". Separators are not added or changed.
 */
fun normalizeNiimbotBluetoothAddress(address: String): String {
    return address.trim().uppercase(Locale.US)
}

/**
 * Moves the first octet behind the next two: "11:22:33:44:55:66" becomes "22:33:11:44:55:66".
 * Unparseable input gives null.
 */
fun rotateNiimbotBluetoothAddress(address: String): String? {
    val parts = parseNiimbotBluetoothAddress(address) ?: return null
    return listOf(parts[1], parts[2], parts[0], parts[3], parts[4], parts[5]).joinToString(":")
}

/**
 * Clears the top two bits of a random static first octet: "C1:22:33:44:55:66" becomes
 * "01:22:33:44:55:66". A non-random address comes back unchanged, not null. Only unparseable input
 * gives null.
 */
fun clearNiimbotStaticRandomPrefix(address: String): String? {
    val parts = parseNiimbotBluetoothAddress(address) ?: return null
    val first = parts[0].toInt(16)
    if (first and 0xC0 != 0xC0) return normalizeNiimbotBluetoothAddress(address)
    parts[0] = "%02X".format(first and 0x3F)
    return parts.joinToString(":")
}

/**
 * Only applies when the second octet has both top bits set: "11:C2:33:44:55:66" becomes
 * "02:11:33:44:55:66", with the cleared octet moved to the front. Otherwise it returns null.
 */
fun normalizeNiimbotSecondRandomVariant(address: String): String? {
    val parts = parseNiimbotBluetoothAddress(address) ?: return null
    val second = parts[1].toInt(16)
    if (second and 0xC0 != 0xC0) return null
    return arrayOf("%02X".format(second and 0x3F), parts[0], parts[2], parts[3], parts[4], parts[5]).joinToString(":")
}

/**
 * Collects every address form used for matching, plus compact six-hex-digit prefixes and suffixes.
 * For "C1:22:33:44:55:66" the forms are itself, "01:22:..." and "22:33:C1:...", and all of them
 * share the suffix "445566". Any two addresses ending in 44:55:66 are therefore treated as
 * variants. Unparseable input gives an empty set.
 */
fun niimbotAddressFamilyKeys(address: String): Set<String> {
    val normalized = normalizeNiimbotBluetoothAddress(address)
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
    return variants + compact.map { it.takeLast(6) } + compact.map { it.take(6) }
}

/**
 * Accepts exactly six colon-separated two-character hex groups, so hyphen-separated addresses give
 * null. The list is mutable because clearNiimbotStaticRandomPrefix edits it in place.
 */
internal fun parseNiimbotBluetoothAddress(address: String): MutableList<String>? {
    val parts = normalizeNiimbotBluetoothAddress(address).split(":").toMutableList()
    if (parts.size != 6) return null
    if (parts.any { it.length != 2 || it.toIntOrNull(16) == null }) return null
    return parts
}

internal fun isNoPaperReason(reason: Int): Boolean {
    return reason == PRINT_ERROR_LACK_PAPER || reason == PRINT_ERROR_PAPER_OUT
}

/**
 * Keeps each job's index so pages can find their bitmap, and raises copy counts below 1 to 1.
 */
fun printTransactionSequence(copyCounts: List<Int>): Sequence<PrintTransactionPosition> =
    copyCounts.asSequence().mapIndexed { index, copies ->
        PrintTransactionPosition(index, copies.coerceAtLeast(1))
    }

/**
 * [2, 0, 3] gives positions with 2, 1 and 3 copies and totalLabels 6.
 */
fun groupedPrintPlan(copyCounts: List<Int>): GroupedPrintPlan =
    printTransactionSequence(copyCounts).toList().let { positions ->
        GroupedPrintPlan(positions, positions.sumOf { it.copies })
    }

/**
 * Only D110 polls status after every page. The other tasks wait once in finishNiimbotTransaction.
 */
fun niimbotWaitsAfterEachPage(task: NiimbotPrintTask): Boolean = task == NiimbotPrintTask.D110

/**
 * The page count goes big-endian in the first two bytes and the rest stays zero. 300 pages with
 * size 7 gives 01 2C 00 00 00 00 00. A count of 0 is sent as 1.
 */
fun buildNiimbotPrintStartData(totalPages: Int, payloadSize: Int): ByteArray {
    require(payloadSize == 7 || payloadSize == 9)
    val pages = totalPages.coerceAtLeast(1)
    return ByteArray(payloadSize).also {
        it[0] = (pages shr 8 and 0xFF).toByte()
        it[1] = (pages and 0xFF).toByte()
    }
}

/**
 * Keeps the low 16 bits, big-endian: 300 gives 01 2C, and 70000 gives 11 70.
 */
fun packNiimbotU16(value: Int): ByteArray =
    byteArrayOf((value shr 8 and 0xFF).toByte(), (value and 0xFF).toByte())

/**
 * 240 rows and 384 columns give 00 F0 01 80. Copies of 2 append 00 02.
 */
fun buildNiimbotPageSizeData(rows: Int, cols: Int, copies: Int? = null): ByteArray =
    packNiimbotU16(rows) + packNiimbotU16(cols) + (copies?.let(::packNiimbotU16) ?: ByteArray(0))

/**
 * The 6-byte form with copies, padded with 3 zero bytes to 9.
 */
fun buildNiimbotPageSize9Data(rows: Int, cols: Int, copies: Int): ByteArray =
    buildNiimbotPageSizeData(rows, cols, copies) + byteArrayOf(0, 0, 0)

fun buildNiimbotPageSize13Data(rows: Int, cols: Int, copies: Int): ByteArray =
    buildNiimbotPageSizeData(rows, cols, copies) + byteArrayOf(0, 0, 0, 0, 0, 0, 0)

// Frame layout: [0x03]? 0x55 0x55 command length data... checksum 0xAA 0xAA
fun encodeNiimbotPacket(command: Int, data: ByteArray, connectPrefix: Boolean = false): ByteArray {
    // The length must fit the single length byte. The checksum is the XOR of command, length and
    // payload. The optional 0x03 prefix is not part of it: CONNECT with [01] gives 03 55 55 C1 01
    // 01 C1 AA AA.
    require(data.size <= 255) { "Packet data too large: ${data.size}" }
    var checksum = (command and 0xFF) xor data.size
    for (b in data) {
        checksum = checksum xor (b.toInt() and 0xFF)
    }
    val prefixSize = if (connectPrefix) 1 else 0
    // Seven framing bytes (two start, type, length, checksum, two end), plus the payload and the
    // optional prefix.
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

/**
 * The header ends with an open CG command, so the raster must follow at once. For 384×240 at 203
 * dpi, tone 60 and 2 copies it starts "! 0 203 203 240 2" and ends "CG 48 240 0 0 ".
 */
fun buildK3CpclHeader(widthPx: Int, heightPx: Int, dpi: Int, tone: Int, bytesPerRow: Int, copies: Int): String {
    require(widthPx > 0 && heightPx > 0)
    require(bytesPerRow == (widthPx + 7) / 8)
    // dpi is clamped to 100..600 and copies to at least 1, while the require checks reject an
    // empty size or a row length that does not match the width.
    val resolution = dpi.coerceIn(100, 600)
    val quantity = copies.coerceAtLeast(1)
    return buildString {
        append("! 0 $resolution $resolution $heightPx $quantity\r\n")
        append("PAGE-WIDTH $widthPx\r\n")
        append("PAGE-HEIGHT $heightPx\r\n")
        append("TONE $tone\r\n")
        append("SPEED 3\r\n")
        append("CG $bytesPerRow $heightPx 0 0 ")
    }
}
