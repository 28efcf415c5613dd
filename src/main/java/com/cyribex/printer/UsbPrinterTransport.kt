/*
 * Finds an attached USB printer and opens it as a pair of byte streams wrapped in a
 * PrinterTransportConnection. open() first asks the usb-serial prober for devices it has a driver
 * for and, if it finds any, opens the best-scoring one as a serial port with fixed line settings.
 * Otherwise it looks for a device interface with a bulk OUT endpoint and talks to it through raw
 * bulk transfers. Before opening either kind, ensurePermission requests USB access and suspends
 * until the system's reply broadcast arrives. The stream classes poll the device with a short
 * timeout and keep unread bytes in a private buffer, and the closeTransport lambda frees the port
 * or interface and then the connection.
 */
package com.cyribex.printer

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

class UsbPrinterTransport(context: Context) {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Returns null when no device is attached, or when no device has a serial driver or a bulk OUT
     * interface. It throws IOException when the chosen device can't be opened or claimed, or when
     * permission is refused, and TimeoutCancellationException when no permission reply comes in
     * time.
     */
    suspend fun open(): PrinterTransportConnection? {
        val deviceList = manager.deviceList.values.toList()
        if (deviceList.isEmpty()) {
            return null
        }

        // A serial driver wins whenever the prober finds one, even if a bulk-only device would
        // score higher. Scoring only ranks devices within the same path.
        val serialDriver = UsbSerialProber.getDefaultProber()
            .findAllDrivers(manager)
            .maxByOrNull { scoreDevice(it.device, serial = true) }
        if (serialDriver != null) {
            ensurePermission(serialDriver.device)
            val connection = manager.openDevice(serialDriver.device)
                ?: throw IOException("Unable to open USB printer")
            // Only the first port of a multi-port driver is used.
            val port = serialDriver.ports.firstOrNull()
            if (port == null) {
                connection.close()
                throw IOException("USB printer exposes no serial port")
            }
            // If opening or configuring the port fails, both the port and the connection are
            // closed before the error is rethrown, so the device is not left held.
            try {
                port.open(connection)
                port.setParameters(USB_BAUD_RATE, USB_DATA_BITS, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
                // DTR and RTS are set best-effort, so a driver that rejects them does not abort
                // the open.
                runCatching { port.dtr = true }
                runCatching { port.rts = true }
                return PrinterTransportConnection(
                    input = SerialPortInputStream(port),
                    output = SerialPortOutputStream(port),
                    description = usbDescription(serialDriver.device, "serial"),
                    closeTransport = {
                        runCatching { port.close() }
                        runCatching { connection.close() }
                    },
                )
            } catch (error: Throwable) {
                runCatching { port.close() }
                runCatching { connection.close() }
                throw error
            }
        }

        // This is reached only when the prober found no driver. Devices with no bulk OUT interface
        // drop out here, and if none are left the result is null.
        val bulkCandidate = deviceList
            .mapNotNull { device -> findBulkCandidate(device) }
            .maxByOrNull { scoreDevice(it.device, serial = false) }
            ?: return null

        ensurePermission(bulkCandidate.device)
        val connection = manager.openDevice(bulkCandidate.device)
            ?: throw IOException("Unable to open USB printer")
        // Passing force = true lets Android detach a kernel driver bound to the interface. If the
        // claim still fails, the connection is closed before throwing.
        if (!connection.claimInterface(bulkCandidate.usbInterface, true)) {
            connection.close()
            throw IOException("Unable to claim USB printer interface")
        }
        return PrinterTransportConnection(
            input = BulkInputStream(connection, bulkCandidate.inputEndpoint),
            output = BulkOutputStream(connection, bulkCandidate.outputEndpoint),
            description = usbDescription(bulkCandidate.device, "bulk"),
            closeTransport = {
                runCatching { connection.releaseInterface(bulkCandidate.usbInterface) }
                runCatching { connection.close() }
            },
        )
    }

    private suspend fun ensurePermission(device: UsbDevice) {
        if (manager.hasPermission(device)) {
            return
        }
        // The action includes the device ID, which is also the PendingIntent request code. This
        // keeps requests for different devices from completing each other's deferred or
        // overwriting each other's intent.
        val action = "${appContext.packageName}.USB_PERMISSION.${device.deviceId}"
        val granted = CompletableDeferred<Boolean>()
        // complete() has no effect after the first result, so a repeated broadcast cannot change
        // the answer.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == action) {
                    granted.complete(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                }
            }
        }
        // On API 33 and above, RECEIVER_NOT_EXPORTED keeps other apps from sending this action to
        // the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            appContext.registerReceiver(receiver, IntentFilter(action))
        }
        try {
            // Mutable, so the system can add EXTRA_PERMISSION_GRANTED to the reply; the intent is
            // explicit, as Android requires of a mutable one.
            val pendingIntent = PendingIntent.getBroadcast(
                appContext,
                device.deviceId,
                Intent(action).setPackage(appContext.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
            )
            manager.requestPermission(device, pendingIntent)
            // If no reply arrives within 30 s, withTimeout throws TimeoutCancellationException;
            // the finally block still unregisters the receiver.
            val approved = withTimeout(USB_PERMISSION_TIMEOUT_MS) {
                granted.await()
            }
            if (!approved) {
                throw IOException("USB printer permission was denied")
            }
        } finally {
            runCatching { appContext.unregisterReceiver(receiver) }
        }
    }

    // Picks the interface with a bulk OUT endpoint, preferring ones that can also be read from
    // and printer / CDC data / vendor-specific classes.
    private fun findBulkCandidate(device: UsbDevice): BulkCandidate? {
        // When an interface has several bulk endpoints in one direction, the last one listed is
        // kept.
        return (0 until device.interfaceCount)
            .asSequence()
            .mapNotNull { index ->
                val usbInterface = device.getInterface(index)
                var input: UsbEndpoint? = null
                var output: UsbEndpoint? = null
                for (endpointIndex in 0 until usbInterface.endpointCount) {
                    val endpoint = usbInterface.getEndpoint(endpointIndex)
                    if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                    when (endpoint.direction) {
                        UsbConstants.USB_DIR_IN -> input = endpoint
                        UsbConstants.USB_DIR_OUT -> output = endpoint
                    }
                }
                output?.let { BulkCandidate(device, usbInterface, input, it) }
            }
            .maxByOrNull { candidate ->
                var score = 0
                // Example: a printer-class interface with both IN and OUT endpoints scores 180,
                // which beats an OUT-only vendor-specific interface at 40.
                if (candidate.inputEndpoint != null) score += 100
                if (candidate.usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) score += 80
                if (candidate.usbInterface.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) score += 60
                if (candidate.usbInterface.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC) score += 40
                score
            }
    }

    // Ranks devices by name hints and interface classes; higher means more likely a label printer.
    private fun scoreDevice(device: UsbDevice, serial: Boolean): Int {
        // A name that can't be read, or is null, is left out instead of failing the scan.
        val identity = listOfNotNull(
            runCatching { device.manufacturerName }.getOrNull(),
            runCatching { device.productName }.getOrNull(),
        ).joinToString(" ").uppercase(Locale.US)
        var score = 0
        // Example: a bulk device whose name contains "LABEL" and which has one printer-class
        // interface scores 2,000 + 1,000 = 3,000. The same device found on the serial path scores
        // 3,100. "PRINTER" and "LABEL" together still add 2,000 only once.
        if (serial) score += 100
        if ("NIIMBOT" in identity) score += 10_000
        if ("PRINTER" in identity || "LABEL" in identity) score += 2_000
        // Each interface adds its class bonus on its own, so two CDC data interfaces add 1,000.
        for (index in 0 until device.interfaceCount) {
            when (device.getInterface(index).interfaceClass) {
                UsbConstants.USB_CLASS_PRINTER -> score += 1_000
                UsbConstants.USB_CLASS_CDC_DATA -> score += 500
                UsbConstants.USB_CLASS_VENDOR_SPEC -> score += 100
            }
        }
        return score
    }

    private fun usbDescription(device: UsbDevice, mode: String): String {
        val name = runCatching { device.productName }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: "USB printer"
        // IDs are printed in lowercase hex without padding; for example, vendor 0x0483 shows as
        // "483".
        return "$name ($mode, ${device.vendorId.toString(16)}:${device.productId.toString(16)})"
    }

    private data class BulkCandidate(
        val device: UsbDevice,
        val usbInterface: UsbInterface,
        val inputEndpoint: UsbEndpoint?,
        val outputEndpoint: UsbEndpoint,
    )

    private class BulkOutputStream(
        private val connection: UsbDeviceConnection,
        private val endpoint: UsbEndpoint,
    ) : OutputStream() {
        /**
         * A single-byte write becomes one whole bulk transfer.
         */
        override fun write(value: Int) = write(byteArrayOf(value.toByte()))

        /**
         * bulkTransfer may move fewer bytes than requested, so this loops on the remainder. A
         * result of zero or less (timeout or error) throws IOException, and any bytes already sent
         * stay sent.
         */
        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            var sent = 0
            while (sent < length) {
                val transferred = connection.bulkTransfer(
                    endpoint,
                    bytes,
                    offset + sent,
                    length - sent,
                    USB_WRITE_TIMEOUT_MS,
                )
                if (transferred <= 0) {
                    throw IOException("USB printer write timed out")
                }
                sent += transferred
            }
        }
    }

    private class BulkInputStream(
        private val connection: UsbDeviceConnection,
        private val endpoint: UsbEndpoint?,
    ) : InputStream() {
        /**
         * Holds bytes fetched from the device but not yet returned. It is refilled only once it is
         * empty.
         */
        private var buffered = ByteArray(0)

        override fun read(): Int {
            val value = ByteArray(1)
            // The mask maps the byte to 0..255, so a 0xFF byte is not mistaken for the -1
            // end-of-stream value.
            return if (read(value, 0, 1) == 1) value[0].toInt() and 0xff else -1
        }

        override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
            require(offset >= 0 && length >= 0 && offset + length <= bytes.size)
            if (length == 0) return 0
            fillBuffer()
            // -1 here means nothing arrived within the 2 ms poll, or there is no IN endpoint, not
            // that the device closed. Callers that treat it as end-of-stream stop reading.
            if (buffered.isEmpty()) return -1
            val count = minOf(length, buffered.size)
            buffered.copyInto(destination = bytes, destinationOffset = offset, endIndex = count)
            // Leftover bytes move into a new array; for example, 10 buffered with 4 requested
            // copies 4 and keeps 6.
            buffered = buffered.copyOfRange(count, buffered.size)
            return count
        }

        override fun available(): Int {
            // available() can trigger a USB poll, so it may wait up to the poll timeout.
            fillBuffer()
            return buffered.size
        }

        private fun fillBuffer() {
            val activeEndpoint = endpoint ?: return
            if (buffered.isNotEmpty()) return
            val scratch = ByteArray(USB_READ_BUFFER_SIZE)
            // A negative result (timeout or error) leaves the buffer empty, so the caller sees no
            // data.
            val count = connection.bulkTransfer(activeEndpoint, scratch, scratch.size, USB_POLL_TIMEOUT_MS)
            if (count > 0) {
                buffered = scratch.copyOf(count)
            }
        }
    }

    private class SerialPortOutputStream(
        private val port: UsbSerialPort,
    ) : OutputStream() {
        override fun write(value: Int) = write(byteArrayOf(value.toByte()))

        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            // The slice is copied because port.write takes a whole array.
            if (length == 0) return
            port.write(bytes.copyOfRange(offset, offset + length), USB_WRITE_TIMEOUT_MS)
        }
    }

    private class SerialPortInputStream(
        private val port: UsbSerialPort,
    ) : InputStream() {
        private var buffered = ByteArray(0)

        override fun read(): Int {
            val value = ByteArray(1)
            return if (read(value, 0, 1) == 1) value[0].toInt() and 0xff else -1
        }

        override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
            require(offset >= 0 && length >= 0 && offset + length <= bytes.size)
            if (length == 0) return 0
            fillBuffer()
            if (buffered.isEmpty()) return -1
            val count = minOf(length, buffered.size)
            buffered.copyInto(destination = bytes, destinationOffset = offset, endIndex = count)
            buffered = buffered.copyOfRange(count, buffered.size)
            return count
        }

        override fun available(): Int {
            fillBuffer()
            return buffered.size
        }

        private fun fillBuffer() {
            if (buffered.isNotEmpty()) return
            val scratch = ByteArray(USB_READ_BUFFER_SIZE)
            // A failing port.read is treated as zero bytes, so errors look like an empty poll and
            // read() returns -1.
            val count = runCatching { port.read(scratch, USB_POLL_TIMEOUT_MS) }.getOrDefault(0)
            if (count > 0) {
                buffered = scratch.copyOf(count)
            }
        }
    }

    /**
     * Timeouts are in milliseconds. The serial line is 115200 baud with 8 data bits, one stop bit
     * and no parity, and reads fetch at most 4096 bytes per poll.
     */
    private companion object {
        const val USB_PERMISSION_TIMEOUT_MS = 30_000L
        const val USB_WRITE_TIMEOUT_MS = 5_000
        const val USB_POLL_TIMEOUT_MS = 2
        const val USB_READ_BUFFER_SIZE = 4096
        const val USB_BAUD_RATE = 115200
        const val USB_DATA_BITS = 8
    }
}
