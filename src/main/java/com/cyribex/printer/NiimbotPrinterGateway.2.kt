package com.cyribex.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import com.cyribex.model.PrinterTransportKind
import kotlinx.coroutines.sync.Mutex

class NiimbotPrinterGateway(
    private val appContext: Context
) {
    private val usbTransport = UsbPrinterTransport(appContext)
    private val bleTransport = BlePrinterTransport(appContext)
    private val transportMutex = Mutex()
    private val bluetoothConnectionCache = PrinterConnectionCache()

    fun isBluetoothAvailable(): Boolean = BluetoothAdapter.getDefaultAdapter() != null

    /**
     * Any exception from querying the adapter, such as a missing permission, reports Bluetooth as
     * disabled.
     */
    fun isBluetoothEnabled(): Boolean =
        runCatching { BluetoothAdapter.getDefaultAdapter()?.isEnabled == true }.getOrDefault(false)

    // Paired classic-Bluetooth Niimbot printers, one entry per address, sorted by name.
    fun getBondedDevices(): List<BluetoothPrinterDevice> {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
        // A null bonded set counts as no paired devices.
        val bonded = adapter.bondedDevices.orEmpty()
        // Dual-mode and unknown-type devices pass the type check; only LE-only ones are dropped.
        // Entries with a blank address are removed, and of addresses that normalize alike only the
        // first seen is kept.
        val devices = bonded
            .filter { it.type != BluetoothDevice.DEVICE_TYPE_LE && isNiimbotDeviceName(it.name.orEmpty()) }
            .map { device ->
                BluetoothPrinterDevice(
                    name = device.name ?: "Unknown Device",
                    address = device.address.orEmpty(),
                    isPaired = true,
                    transport = PrinterTransportKind.BLUETOOTH_CLASSIC
                )
            }
            .filter { it.address.isNotBlank() }
            .distinctBy { normalizeAddress(it.address) }
            .sortedBy { it.name }

        return devices
    }

    private companion object {
        const val BLUETOOTH_PAIR_TIMEOUT_MS = 45_000L
        const val K3_CPCL_CHUNK_DELAY_MS = 10L
        const val K3_CPCL_PRINT_DELAY_MS = 800L
        const val USB_PROFILE_ADDRESS = "USB"
    }
}
