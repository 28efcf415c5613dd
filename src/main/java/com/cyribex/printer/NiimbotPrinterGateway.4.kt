package com.cyribex.printer

import android.util.Log
import com.cyribex.model.PrinterProfile
import com.cyribex.model.PrinterTaskMode
import com.cyribex.model.PrinterTransportKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.IOException
import java.io.OutputStream

class NiimbotPrinterGateway {
    // Serializes printer operations that acquire a transport.
    private val transportMutex = Mutex()

    private companion object

    suspend fun pairBluetoothDevice(address: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            BluetoothTransport.pairDevice(address)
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
        runCatching {
            transportMutex.withLock {
                val acquired = acquirePrinterTransport(profile)
                try {
                    val identity = if (
                        isK3Family(profile.printerModel) &&
                        profile.transportKind == PrinterTransportKind.USB
                    ) {
                        // K3-family printers over USB skip the probe and echo the saved profile
                        // values.
                        PrinterIdentity(
                            profile.printerModelId,
                            profile.printerModel,
                            profile.protocolVersion,
                            profile.manualLabelType,
                        )
                    } else {
                        probePrinterIdentity(acquired.connection)
                    }
                    val detectedModel = identity.model ?: profile.printerModel
                    val detectedModelId = identity.modelId ?: profile.printerModelId
                    val detectedVersion = identity.protocolVersion ?: profile.protocolVersion
                    // The persisted task is honoured only in manual mode; otherwise the catalog
                    // resolves AUTO.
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
                    val refreshedProfile = profile.copy(
                        printerModel = detectedModel,
                        printerModelId = detectedModelId,
                        protocolVersion = detectedVersion,
                        printTask = detectedTask.name,
                        manualLabelType = identity.labelType ?: profile.manualLabelType,
                    )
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
                        // The bitmap is recycled even when printing throws.
                        bitmap.recycle()
                    }
                    Log.i("NiimbotGateway", "Printer connection tested over ${acquired.connection.description}")
                    // This returns the raw identity, not the refreshed profile, so fields the
                    // printer did not report stay null for the caller.
                    identity
                } catch (error: Throwable) {
                    // The transport is invalidated before the finally block closes it, and the
                    // error is rethrown so runCatching returns it as a failure.
                    invalidateFailedTransport(acquired)
                    throw error
                } finally {
                    closeOperationScopedTransport(acquired)
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun probePrinterIdentity(connection: PrinterTransportConnection): PrinterIdentity =
        probePrinterIdentity(connection.output, PacketStream(connection.input))

    @Throws(IOException::class)
    private fun probePrinterIdentity(
        output: OutputStream,
        packetStream: PacketStream,
    ): PrinterIdentity {
        val connect = transceive(output, packetStream, 0xC1, byteArrayOf(0x01), checkResponse = true)
            ?: throw IOException("NIIMBOT Connect handshake did not respond")
        val connectResult = connect.data.firstOrNull()?.toInt()?.and(0xFF)
        // A missing result byte is null and is rejected the same as any value outside 1 to 3.
        if (connectResult !in setOf(1, 2, 3)) {
            throw IOException("NIIMBOT Connect handshake was rejected (result=$connectResult)")
        }
        val modelId = transceive(output, packetStream, 0x40, byteArrayOf(8), 8)
            ?.data
            ?.let {
                when {
                    // A single byte is taken as the high byte, so 0x05 gives 1280, while 0x05,0x12
                    // gives 0x0512 (1298).
                    it.size == 1 -> (it[0].toInt() and 0xFF) shl 8
                    it.size >= 2 -> ((it[0].toInt() and 0xFF) shl 8) or (it[1].toInt() and 0xFF)
                    else -> null
                }
            }
        // Replies of 12 bytes or fewer leave the firmware version null instead of failing the
        // probe.
        val firmware = transceive(output, packetStream, 0xA5, byteArrayOf(1), 16)
            ?.data
            ?.takeIf { it.size > 12 }
            ?.let { data ->
                val version = ((data[11].toInt() and 0xFF) * 100) + (data[12].toInt() and 0xFF)
                when {
                    // Bytes 11 and 12 form a version of major*100 + minor, so 2,5 gives 205 and
                    // protocol 3, 3,0 gives 300 and protocol 4, 3,2 gives 302 and protocol 5, and
                    // anything below 204 gives 0.
                    version in 204 until 300 -> 3
                    version >= 302 -> 5
                    version in 300 until 302 -> 4
                    else -> 0
                }
            }
        val densityLevel = transceive(output, packetStream, 0x40, byteArrayOf(3), 3)
            ?.data
            ?.firstOrNull()
            ?.toInt()
            ?.and(0xFF)
        val model = modelId?.let(NiimbotModelCatalog::capabilitiesForModelId)?.model
        // A density byte is kept as the label type only when it maps to a known label type.
        return PrinterIdentity(
            modelId = modelId,
            model = model,
            protocolVersion = firmware,
            labelType = densityLevel?.takeIf { NiimbotLabelType.fromProtocolValue(it) != null },
        )
    }

}
