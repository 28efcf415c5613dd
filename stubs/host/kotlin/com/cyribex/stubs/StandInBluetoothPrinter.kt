// Plugs a NiimbotPrinterStandIn into Robolectric's Bluetooth classic: a custom BluetoothDevice
// shadow (add it with @Config(shadows = [StandInBluetoothPrinter::class])) that hands every
// connection a fresh socket wired to the stand-in and answers createBond with bond broadcasts.
package com.cyribex.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket

@Implements(BluetoothDevice::class)
class StandInBluetoothPrinter : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID?): BluetoothSocket? {
        val printer = printers[device.address] ?: return super.createRfcommSocketToServiceRecord(uuid)
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        val shadowSocket = Shadow.extract<ShadowBluetoothSocket>(socket)
        // The app's writes go to a larger pipe than the shadow's 1 KiB one, so row frames never
        // wait for the stand-in.
        val requests = PipedInputStream(1 shl 16)
        shadowSocket.setOutputStream(PipedOutputStream(requests))
        val servedGeneration = generation
        thread(isDaemon = true, name = "Niimbot stand-in ${device.address}") {
            // Served until the app closes the socket, or the test ends.
            var connected = false
            runCatching {
                printer.serve(requests, shadowSocket.inputStreamFeeder) {
                    if (socket.isConnected) connected = true
                    generation == servedGeneration && (!connected || socket.isConnected)
                }
            }
        }
        return socket
    }

    @Implementation
    override fun createBond(): Boolean {
        val started = super.createBond()
        if (started && printers.containsKey(device.address)) {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
            RuntimeEnvironment.getApplication().sendBroadcast(
                Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED),
            )
        }
        return started
    }

    companion object {
        private val printers = ConcurrentHashMap<String, NiimbotPrinterStandIn>()

        @Volatile
        private var generation = 0

        /**
         * Enables Bluetooth and makes printer the classic device at address, named name, bonded or
         * not yet. Discovery reports it (a sticky ACTION_FOUND, so one unbonded printer per test),
         * and createBond bonds it.
         */
        fun install(
            printer: NiimbotPrinterStandIn,
            address: String = "AA:BB:CC:DD:EE:01",
            name: String = "B1-G0000001",
            bonded: Boolean = true,
        ): BluetoothDevice {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            shadowOf(adapter).setEnabled(true)
            val device = adapter.getRemoteDevice(address)
            printers[address] = printer
            shadowOf(device).apply {
                setName(name)
                setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
                setBondState(if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
                setCreatedBond(true)
            }
            if (bonded) shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
            @Suppress("DEPRECATION")
            RuntimeEnvironment.getApplication().sendStickyBroadcast(
                Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_NAME, name),
            )
            return device
        }

        @Resetter
        @JvmStatic
        fun resetStandIns() {
            printers.clear()
            generation++
        }
    }
}
