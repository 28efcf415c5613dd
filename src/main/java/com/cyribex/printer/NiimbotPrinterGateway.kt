package com.cyribex.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.cyribex.model.PrinterProfile
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class NiimbotPrinterGateway {
    private suspend fun pairBluetoothDevice(address: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Failures come back as Result, but cancellation is rethrown so the caller's coroutine
        // still stops.
        runCatching {
            val adapter = BluetoothAdapter.getDefaultAdapter()
                ?: throw IOException("Bluetooth adapter unavailable")
            if (!adapter.isEnabled) throw IOException("Bluetooth is disabled")

            val device = adapter.getRemoteDevice(address)
            if (device.type == BluetoothDevice.DEVICE_TYPE_LE) {
                throw IOException("The discovered endpoint is Bluetooth LE only")
            }

            when (device.bondState) {
                BluetoothDevice.BOND_BONDED -> Unit
                else -> {
                    val completion = CompletableDeferred<Unit>()
                    val receiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context?, intent: Intent?) {
                            if (intent?.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
                            val changedDevice = extractBluetoothDevice(intent) ?: return
                            if (!changedDevice.address.equals(device.address, ignoreCase = true)) return

                            // Int.MIN_VALUE matches no bond state, so a missing extra leaves the
                            // wait running.
                            val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Int.MIN_VALUE)
                            val previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Int.MIN_VALUE)
                            when (bondState) {
                                BluetoothDevice.BOND_BONDED -> completion.complete(Unit)
                                // BOND_NONE fails the wait only after BOND_BONDING, so a BOND_NONE
                                // broadcast sent before bonding starts does not end it.
                                BluetoothDevice.BOND_NONE -> if (previousBondState == BluetoothDevice.BOND_BONDING) {
                                    completion.completeExceptionally(IOException("Bluetooth pairing was cancelled or rejected"))
                                }
                            }
                        }
                    }

                    // Registered before createBond so that an early bond-state broadcast cannot be
                    // missed.
                    registerReceiverCompat(receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
                    try {
                        val started = device.createBond()
                        if (!started) throw IOException("Android could not start Bluetooth pairing")
                        try {
                            // The 45-second limit is rethrown as IOException because a timeout is
                            // a CancellationException, which the onFailure below would otherwise
                            // rethrow instead of returning as a failed Result.
                            withTimeout(45_000) { completion.await() }
                        } catch (error: TimeoutCancellationException) {
                            throw IOException("Bluetooth pairing timed out")
                        }
                    } finally {
                        // Unregistering errors are swallowed so they never replace the pairing
                        // outcome.
                        runCatching { appContext.unregisterReceiver(receiver) }
                    }
                }
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
        }
    }

    private suspend fun printBitmaps(
        jobs: List<BitmapPrintJob>,
        profile: PrinterProfile,
        onLabelPrinted: (Int) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // An empty job list succeeds without taking the transport lock.
            if (jobs.isEmpty()) return@runCatching
            transportMutex.withLock {
                printBitmapsWithReusableTransport(profile, jobs, onLabelPrinted)
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            Log.e("NiimbotGateway", "Print failed: ${error.message}", error)
        }
    }
}
