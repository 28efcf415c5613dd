// Replacement for usb-serial-for-android (com.hoho.android.usbserial.driver), which no registry
// serves: only the members UsbPrinterTransport calls, driving USB CDC-ACM serial devices through
// UsbManager and UsbDeviceConnection.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.IOException

interface UsbSerialPort {
    var dtr: Boolean
    var rts: Boolean

    fun open(connection: UsbDeviceConnection)

    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    /**
     * Waits up to timeoutMs and returns the number of bytes read; 0 means nothing arrived.
     */
    fun read(dest: ByteArray, timeoutMs: Int): Int

    fun write(src: ByteArray, timeoutMs: Int)

    fun close()

    /**
     * STOPBITS_1 is 0 here, and setParameters writes stopBits straight into bCharFormat; in
     * usb-serial-for-android STOPBITS_1 is 1, and its CDC-ACM driver maps that to the line-coding
     * code.
     */
    companion object {
        // The values are the CDC line-coding codes (bCharFormat, bParityType).
        const val STOPBITS_1 = 0
        const val PARITY_NONE = 0
    }
}

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}

/**
 * findAllDrivers only ever returns CDC-ACM drivers, while the library's default prober also
 * recognises the other USB-serial chips it supports, so adapters of those kinds are not found
 * here.
 */
class UsbSerialProber private constructor() {
    /**
     * One driver, with one port, for each attached CDC-ACM device.
     */
    fun findAllDrivers(manager: UsbManager): List<UsbSerialDriver> =
        manager.deviceList.values.filter(CdcAcmSerialPort::isCdcAcm).map { usbDevice ->
            object : UsbSerialDriver {
                override val device = usbDevice
                override val ports = listOf<UsbSerialPort>(CdcAcmSerialPort(usbDevice))
            }
        }

    companion object {
        private val defaultProber = UsbSerialProber()

        fun getDefaultProber(): UsbSerialProber = defaultProber
    }
}

/**
 * A CDC-ACM port: a communications interface (abstract control model) takes the class requests,
 * and a data interface carries the bytes over its bulk endpoints.
 */
private class CdcAcmSerialPort(private val device: UsbDevice) : UsbSerialPort {
    private var connection: UsbDeviceConnection? = null
    private lateinit var controlInterface: UsbInterface
    private lateinit var dataInterface: UsbInterface
    private lateinit var readEndpoint: UsbEndpoint
    private lateinit var writeEndpoint: UsbEndpoint

    override var dtr = false
        set(value) {
            field = value
            sendControlLineState()
        }
    override var rts = false
        set(value) {
            field = value
            sendControlLineState()
        }

    override fun open(connection: UsbDeviceConnection) {
        controlInterface = interfaces(device).first(::isAcmControl)
        dataInterface = interfaces(device).first { bulkEndpoints(it) != null }
        val (input, output) = bulkEndpoints(dataInterface)!!
        readEndpoint = input
        writeEndpoint = output
        for (usbInterface in listOf(controlInterface, dataInterface)) {
            if (!connection.claimInterface(usbInterface, true)) {
                throw IOException("Unable to claim USB interface ${usbInterface.id}")
            }
        }
        this.connection = connection
    }

    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        // Line coding: dwDTERate (little-endian), bCharFormat, bParityType, bDataBits.
        val lineCoding = byteArrayOf(
            baudRate.toByte(),
            (baudRate shr 8).toByte(),
            (baudRate shr 16).toByte(),
            (baudRate shr 24).toByte(),
            stopBits.toByte(),
            parity.toByte(),
            dataBits.toByte(),
        )
        controlRequest(SET_LINE_CODING, 0, lineCoding)
    }

    private fun sendControlLineState() {
        // Bit 0 is DTR, bit 1 is RTS.
        controlRequest(SET_CONTROL_LINE_STATE, (if (dtr) 1 else 0) or (if (rts) 2 else 0), null)
    }

    private fun controlRequest(request: Int, value: Int, data: ByteArray?) {
        val connection = connection ?: throw IOException("USB serial port is not open")
        val result = connection.controlTransfer(
            REQUEST_TYPE_CLASS_INTERFACE_OUT,
            request,
            value,
            controlInterface.id,
            data,
            data?.size ?: 0,
            CONTROL_TIMEOUT_MS,
        )
        if (result < 0) throw IOException("USB serial request 0x${request.toString(16)} failed")
    }

    override fun read(dest: ByteArray, timeoutMs: Int): Int {
        val connection = connection ?: throw IOException("USB serial port is not open")
        // bulkTransfer gives -1 on a timeout as well as on an error.
        return connection.bulkTransfer(readEndpoint, dest, dest.size, timeoutMs).coerceAtLeast(0)
    }

    /**
     * A failed or timed-out transfer throws a plain IOException, while the library reports a write
     * timeout with its SerialTimeoutException.
     */
    override fun write(src: ByteArray, timeoutMs: Int) {
        val connection = connection ?: throw IOException("USB serial port is not open")
        var sent = 0
        while (sent < src.size) {
            val count = connection.bulkTransfer(writeEndpoint, src, sent, src.size - sent, timeoutMs)
            if (count <= 0) throw IOException("USB serial write failed after $sent of ${src.size} bytes")
            sent += count
        }
    }

    override fun close() {
        val connection = connection ?: return
        this.connection = null
        runCatching { connection.releaseInterface(dataInterface) }
        runCatching { connection.releaseInterface(controlInterface) }
        connection.close()
    }

    companion object {
        const val REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21
        const val SET_LINE_CODING = 0x20
        const val SET_CONTROL_LINE_STATE = 0x22
        const val CONTROL_TIMEOUT_MS = 5_000
        const val USB_SUBCLASS_ACM = 2

        fun isCdcAcm(device: UsbDevice): Boolean =
            interfaces(device).any(::isAcmControl) && interfaces(device).any { bulkEndpoints(it) != null }

        fun interfaces(device: UsbDevice): List<UsbInterface> =
            (0 until device.interfaceCount).map(device::getInterface)

        fun isAcmControl(usbInterface: UsbInterface): Boolean =
            usbInterface.interfaceClass == UsbConstants.USB_CLASS_COMM &&
                usbInterface.interfaceSubclass == USB_SUBCLASS_ACM

        /**
         * The bulk IN and OUT endpoints of a CDC data interface, or null when it is not one.
         */
        fun bulkEndpoints(usbInterface: UsbInterface): Pair<UsbEndpoint, UsbEndpoint>? {
            if (usbInterface.interfaceClass != UsbConstants.USB_CLASS_CDC_DATA) return null
            val bulk = (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint)
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            val input = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: return null
            val output = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: return null
            return input to output
        }
    }
}
