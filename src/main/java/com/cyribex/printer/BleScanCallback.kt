/*
 * Feeds BLE scan results into the shared discovery map by passing each one to
 * ScanNearbyDevicesHelper.tryAddCandidate as an LE candidate. The bonded-device sets, lock and
 * discovered map are forwarded unchanged, so they can be shared with ClassicScanReceiver. Batched
 * results go through the same single-result path.
 */
package com.cyribex.printer

import android.annotation.SuppressLint
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log

internal class BleScanCallback(
    private val gateway: NiimbotPrinterGateway,
    private val bondedAddresses: Set<String>,
    private val bondedNamesByAddress: Map<String, String>,
    private val lock: Any,
    private val knownNiimbotBondedAddresses: Set<String>,
    private val discovered: LinkedHashMap<String, NiimbotPrinterGateway.DiscoveryCandidate>,
) : ScanCallback() {

    @SuppressLint("MissingPermission")
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val device = result.device
        val scanRecord = result.scanRecord
        // The flag is false when the scan record or its UUID list is null; `== true` turns the
        // nullable Boolean into a plain one.
        val hasNiimbotService =
            scanRecord?.serviceUuids?.any { it.uuid == NIIMBOT_BLE_SERVICE_UUID } == true
        ScanNearbyDevicesHelper.tryAddCandidate(
            gateway = gateway,
            bondedAddresses = bondedAddresses,
            bondedNamesByAddress = bondedNamesByAddress,
            lock = lock,
            knownNiimbotBondedAddresses = knownNiimbotBondedAddresses,
            discovered = discovered,
            address = device.address,
            isLe = true,
            hasNiimbotService = hasNiimbotService,
            scanRecordName = scanRecord?.deviceName,
            rawName = device.name,
        )
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        // Every batch entry gets callbackType 0, which onScanResult ignores.
        results.forEach { onScanResult(0, it) }
    }

    override fun onScanFailed(errorCode: Int) {
        Log.w("NiimbotGateway", "BLE scan failed with code=$errorCode")
    }
}
