/*
 * Turns classic Bluetooth discovery broadcasts into discovery candidates. Each ACTION_FOUND device
 * goes to ScanNearbyDevicesHelper.tryAddCandidate as a non-LE candidate with no service flag, and
 * the broadcast's EXTRA_NAME is used as its scan-record name. It writes into the same kind of
 * discovered map under the same lock as BleScanCallback.
 */
package com.cyribex.printer

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class ClassicScanReceiver(
    private val gateway: NiimbotPrinterGateway,
    private val bondedAddresses: Set<String>,
    private val bondedNamesByAddress: Map<String, String>,
    private val lock: Any,
    private val knownNiimbotBondedAddresses: Set<String>,
    private val discovered: LinkedHashMap<String, NiimbotPrinterGateway.DiscoveryCandidate>,
) : BroadcastReceiver() {

    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any other action is dropped before the gateway is touched.
        if (intent == null || intent.action != BluetoothDevice.ACTION_FOUND) return
        // If no device is extracted, the null-safe calls below still pass a null address and name
        // on to tryAddCandidate.
        val device = gateway.extractBluetoothDevice(intent)
        // LE-only devices are left to the BLE scan callback
        if (device?.type == BluetoothDevice.DEVICE_TYPE_LE) return
        ScanNearbyDevicesHelper.tryAddCandidate(
            gateway = gateway,
            bondedAddresses = bondedAddresses,
            bondedNamesByAddress = bondedNamesByAddress,
            lock = lock,
            knownNiimbotBondedAddresses = knownNiimbotBondedAddresses,
            discovered = discovered,
            address = device?.address,
            isLe = false,
            hasNiimbotService = false,
            scanRecordName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME),
            rawName = device?.name,
        )
    }
}
