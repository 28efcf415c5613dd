/*
 * Checks that UsbPrinterTransport asks for USB access and opens the printer once the user
 * approves. A device with one printer-class interface and two bulk endpoints is registered with
 * Robolectric's ShadowUsbManager without permission. The UserApprovesUsbAccess shadow answers the
 * access request at once. open runs on Dispatchers.IO while the test idles the main looper, so the
 * grant can reach the transport.
 */
package com.cyribex.printer

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPrinterTransportTest.UserApprovesUsbAccess::class])
class UsbPrinterTransportTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aPrinterOpensOnceTheUserApprovesItsAccessRequest() {
        // The interface has class USB_CLASS_PRINTER and two bulk endpoints with 64-byte packets:
        // 0x81 has the direction bit set, making it IN, and 0x01 is OUT.
        val printerInterface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        }
        val configuration = UsbConfiguration(1, "printer", 0x80, 50).apply { setInterfaces(arrayOf(printerInterface)) }
        // The vendor and product ids 0x3513 and 0x2 and the product name B1 are what the
        // description is expected to show.
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x3513, 0x2, 0, 0, 0, "NIIMBOT", "B1", "1.0", arrayOf(configuration), null, false, false, false, false, false)
            .build(IUsbSerialReader.Default())
        // false registers the device without permission, so open has to request it.
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, false)

        val connection = runBlocking {
            // The reply reaches the transport's receiver on the main looper.
            val opening = async(Dispatchers.IO) { UsbPrinterTransport(context).open() }
            // Idles the main looper until open returns, because the permission reply is only
            // delivered when the looper runs.
            while (!opening.isCompleted) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            opening.await()
        }

        // The description joins product name, transfer kind and the vendor and product ids in hex.
        assertEquals("B1 (bulk, 3513:2)", connection?.description)
        // Closing releases the opened device.
        connection?.close()
    }

    /** The system's access dialog, answered yes: it grants the device and fills the grant into the reply. */
    @Implements(UsbManager::class)
    class UserApprovesUsbAccess : ShadowUsbManager() {
        @Implementation
        fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
            // Granting before sending means the device already has permission when the transport
            // reacts to the reply.
            grantPermission(device)
            // send merges this intent's extras into the broadcast, with result code 0.
            pendingIntent.send(ApplicationProvider.getApplicationContext(), 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        }
    }
}
