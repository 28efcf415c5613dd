/*
 * Opens a Bluetooth LE GATT link to a printer by address and exposes it as a
 * PrinterTransportConnection with a readable input and a writable output. open starts connectGatt.
 * The callback then steps through connection, service discovery, enabling notifications and the
 * descriptor write, and finally completes or fails a CompletableDeferred that open awaits under a
 * timeout. Incoming notifications are written into a pipe whose read end becomes the connection's
 * input. Writes go through BleGattOutputStream, which splits data into write-without-response
 * chunks. A shared closed flag stops notification delivery, refuses further writes and makes the
 * close action run its teardown at most once.
 */
package com.cyribex.printer

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import java.io.IOException
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

/**
 * findCharacteristic tries this service and characteristic pair first, before any fallback search.
 */
private val NIIMBOT_SERVICE_UUID: UUID = UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2")
private val NIIMBOT_CHARACTERISTIC_UUID: UUID = UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f")
/**
 * The callback writes ENABLE_NOTIFICATION_VALUE to this descriptor. If the characteristic lacks
 * it, setup completes without that write.
 */
private val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

class BlePrinterTransport(context: Context) {
    // Kept as the application context, which connectGatt receives instead of whatever context the
    // caller passed.
    private val appContext = context.applicationContext

    // Suspends until setup completes or BLE_CONNECT_TIMEOUT_MS elapses. Any failure, including the
    // timeout, tears down the GATT and pipe before the exception is rethrown.
    @SuppressLint("MissingPermission")
    suspend fun open(address: String): PrinterTransportConnection {
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw IOException("Bluetooth adapter unavailable")
        val device = adapter.getRemoteDevice(address)

        // A CompletableDeferred completes only once, so later complete or completeExceptionally
        // calls, such as a disconnect after setup, leave it unchanged.
        val ready = CompletableDeferred<Pair<BluetoothGatt, BluetoothGattCharacteristic>>()
        // The pipe holds up to 64 KiB of unread notification bytes. Writes from the callback block
        // while that buffer is full.
        val input = PipedInputStream(BLE_PIPE_BUFFER_BYTES)
        val output = PipedOutputStream(input)
        val closed = AtomicBoolean(false)
        // The output stream reads this on every chunk, so the chunk size follows whatever value it
        // holds.
        val currentMtu = AtomicInteger(DEFAULT_ATT_MTU)

        val callback = object : BluetoothGattCallback() {
            private var notificationCharacteristic: BluetoothGattCharacteristic? = null

            override fun onConnectionStateChange(
                gatt: BluetoothGatt,
                status: Int,
                newState: Int,
            ) {
                // Any non-success status fails setup, whatever the new state is.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    ready.completeExceptionally(IOException("BLE connection failed (status=$status)"))
                    return
                }
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        // False means the request was not started. Otherwise the result arrives
                        // later in onServicesDiscovered.
                        if (!gatt.discoverServices()) {
                            ready.completeExceptionally(IOException("BLE service discovery could not start"))
                        }
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // A disconnect during setup fails open, but one caused by our own teardown
                        // (closed already true) is not reported.
                        if (!closed.get()) {
                            ready.completeExceptionally(IOException("BLE printer disconnected"))
                        }
                    }
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    ready.completeExceptionally(IOException("BLE service discovery failed (status=$status)"))
                    return
                }
                val characteristic = findCharacteristic(gatt)
                if (characteristic == null) {
                    ready.completeExceptionally(IOException("NIIMBOT BLE notify/write characteristic was not found"))
                    return
                }
                // This only enables local delivery of notifications. The descriptor write below is
                // what asks the remote side to send them.
                if (!gatt.setCharacteristicNotification(characteristic, true)) {
                    ready.completeExceptionally(IOException("Could not enable BLE notifications"))
                    return
                }
                // Stored so that onDescriptorWrite can complete setup with the same
                // characteristic.
                notificationCharacteristic = characteristic

                val descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID)
                if (descriptor == null) {
                    ready.complete(gatt to characteristic)
                    return
                }
                // From API 33 writeDescriptor returns a status code; older APIs return a Boolean
                // after the value is set on the descriptor.
                val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeDescriptor(
                        descriptor,
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                    ) == BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        gatt.writeDescriptor(descriptor)
                    }
                }
                if (!started) {
                    ready.completeExceptionally(IOException("Could not configure BLE notifications"))
                }
            }

            override fun onDescriptorWrite(
                gatt: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int,
            ) {
                // Writes to other descriptors, or any write before a characteristic was chosen,
                // are ignored.
                if (descriptor.uuid != CLIENT_CONFIG_UUID) return
                val characteristic = notificationCharacteristic ?: return
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    ready.complete(gatt to characteristic)
                } else {
                    ready.completeExceptionally(IOException("BLE notification setup failed (status=$status)"))
                }
            }

            // Pre-API-33 variant that takes the bytes from the characteristic. Both overloads feed
            // deliverNotification.
            @Deprecated("Deprecated in API 33")
            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
            ) = deliverNotification(characteristic.value)

            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
            ) = deliverNotification(value)

            private fun deliverNotification(value: ByteArray?) {
                // Null or empty payloads, and anything arriving after close, are dropped.
                if (value == null || value.isEmpty() || closed.get()) return
                // Write failures, for example on a pipe already closed, are swallowed so the
                // callback never throws.
                runCatching {
                    // Serialises writes from the two callback overloads onto the pipe.
                    synchronized(output) {
                        output.write(value)
                        output.flush()
                    }
                }
            }
        }

        // autoConnect is false and TRANSPORT_LE forces an LE link for a dual-mode device.
        val gatt = device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE)
        val (connectedGatt, characteristic) = try {
            withTimeout(BLE_CONNECT_TIMEOUT_MS) {
                ready.await()
            }
        } catch (throwable: Throwable) {
            // Set before disconnecting so the resulting disconnect callback and any late
            // notifications are ignored.
            closed.set(true)
            runCatching { gatt.disconnect() }
            runCatching { gatt.close() }
            runCatching { output.close() }
            runCatching { input.close() }
            throw throwable
        }
        return PrinterTransportConnection(
            input = input,
            output = BleGattOutputStream(connectedGatt, characteristic, currentMtu, closed),
            description = "Bluetooth LE $address",
        ) {
            // compareAndSet makes close idempotent: a second call finds true and does nothing.
            if (closed.compareAndSet(false, true)) {
                runCatching { output.close() }
                runCatching { input.close() }
                runCatching { connectedGatt.disconnect() }
                runCatching { connectedGatt.close() }
            }
        }
    }

    @SuppressLint("MissingPermission")
    internal fun findCharacteristic(gatt: BluetoothGatt): BluetoothGattCharacteristic? {
        gatt.getService(NIIMBOT_SERVICE_UUID)
            ?.getCharacteristic(NIIMBOT_CHARACTERISTIC_UUID)
            ?.takeIf { it.supportsNiimbotIo() }
            ?.let { return it }
        // Fall back to the first notify/write characteristic of any non-16-bit service; a 16-bit
        // service stands in the Bluetooth base UUID as 0000xxxx-0000-1000-8000-00805f9b34fb.
        return gatt.services
            .asSequence()
            .filter { service ->
                val uuid = service.uuid.toString()
                // For example "0000abcd-0000-1000-8000-00805f9b34fb" is skipped. A UUID with
                // either a different prefix or a different suffix is searched.
                !uuid.startsWith("0000") || !uuid.endsWith("-0000-1000-8000-00805f9b34fb")
            }
            .flatMap { it.characteristics.asSequence() }
            .firstOrNull { it.supportsNiimbotIo() }
    }

    private fun BluetoothGattCharacteristic.supportsNiimbotIo(): Boolean {
        // Both NOTIFY and WRITE_NO_RESPONSE are required; a characteristic that only supports
        // write-with-response is rejected.
        val notify = properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
        val write = properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
        return notify && write
    }

    // Shares mtu and closed with open, so the close action also makes later writes fail.
    private class BleGattOutputStream(
        private val gatt: BluetoothGatt,
        private val characteristic: BluetoothGattCharacteristic,
        private val mtu: AtomicInteger,
        private val closed: AtomicBoolean,
    ) : OutputStream() {
        /**
         * A single byte goes out as its own one-byte chunk.
         */
        override fun write(value: Int) = write(byteArrayOf(value.toByte()))

        @SuppressLint("MissingPermission")
        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            if (closed.get()) throw IOException("BLE connection is closed")
            var position = offset
            val end = offset + length
            while (position < end) {
                // ATT payload is MTU minus the 3-byte header, never below 20 bytes.
                val chunkSize = min(max(mtu.get() - 3, 20), end - position)
                // Each chunk is copied out because both write APIs take a whole array.
                val chunk = bytes.copyOfRange(position, position + chunkSize)
                val writeAccepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeCharacteristic(
                        characteristic,
                        chunk,
                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                    ) == BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        characteristic.value = chunk
                        gatt.writeCharacteristic(characteristic)
                    }
                }
                // Chunks already sent stay sent, so a rejection leaves a partial write.
                if (!writeAccepted) throw IOException("BLE printer rejected a write")
                position += chunkSize
                // The pause comes only between chunks, never after the last one.
                if (position < end) Thread.sleep(BLE_CHUNK_DELAY_MS)
            }
        }
    }

    private companion object {
        /**
         * Covers connection, discovery and notification setup together.
         */
        const val BLE_CONNECT_TIMEOUT_MS = 12_000L
        const val BLE_CHUNK_DELAY_MS = 8L
        const val BLE_PIPE_BUFFER_BYTES = 64 * 1024
        /**
         * The minimum ATT MTU, giving a 20-byte payload after the 3-byte header.
         */
        const val DEFAULT_ATT_MTU = 23
    }
}
