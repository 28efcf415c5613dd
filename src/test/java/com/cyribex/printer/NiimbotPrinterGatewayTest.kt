/*
 * Drives NiimbotPrinterGateway against a NiimbotPrinterStandIn that StandInBluetoothPrinter
 * installs at a Bluetooth address through a Robolectric shadow. Each test sets the printer's state
 * first, such as firmware, paper tag or missing paper, then installs it. It then calls a gateway
 * method and checks both the returned Result and the pages the printer recorded. Gateway calls are
 * suspending and wrap failures in Result, so tests unwrap with getOrThrow or inspect
 * exceptionOrNull.
 */
package com.cyribex.printer

import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cyribex.model.PrinterProfile
import com.cyribex.model.PrinterTransportKind
import com.cyribex.stubs.NiimbotPrinterStandIn
import com.cyribex.stubs.NiimbotPrinterStandIn.Page
import com.cyribex.stubs.NiimbotPrinterStandIn.PaperTag
import com.cyribex.stubs.StandInBluetoothPrinter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StandInBluetoothPrinter::class])
class NiimbotPrinterGatewayTest {
    // As MainActivity builds it, from the application context.
    private val gateway = NiimbotPrinterGateway(ApplicationProvider.getApplicationContext())
    private val printer = NiimbotPrinterStandIn(modelId = 0x1000)
    private val address = "AA:BB:CC:DD:EE:01"
    /**
     * The profile name matches the device name the scan and bonded list report for this address.
     */
    private val profile = PrinterProfile(printerName = "B1-G0000001", macAddress = address)

    @Test
    fun testConnectionReturnsTheReportedIdentityAndPrintsATestLabel() {
        printer.firmwareVersion = 302
        StandInBluetoothPrinter.install(printer, address)

        // Besides returning the identity, testConnection prints one label, seen as the single page
        // with one copy.
        val identity = runBlocking { gateway.testConnection(profile) }.getOrThrow()

        assertEquals(PrinterIdentity(modelId = 0x1000, model = "B1", protocolVersion = 5, labelType = 1), identity)
        assertEquals(1, printer.pages.single().copies)
    }

    @Test
    fun printBitmapsSendsOnePagePerJobWithItsCopiesAndReportsTheRunningLabelCount() {
        StandInBluetoothPrinter.install(printer, address)
        val progress = mutableListOf<Int>()

        val result = runBlocking {
            // The callback gets the running label total, not the count for each job: 2 copies of
            // the first job, then 1 more, give 2 and then 3.
            gateway.printBitmaps(profile, listOf(BitmapPrintJob(band(200, 120), 2), BitmapPrintJob(band(96, 40), 1))) {
                progress += it
            }
        }

        result.getOrThrow()
        // Each job becomes one page with its pixel size and copies; the fourth value recorded is
        // height times 8, that is 960 and 320.
        assertEquals(listOf(Page(200, 120, 2, 120 * 8), Page(96, 40, 1, 40 * 8)), printer.pages)
        assertEquals(listOf(2, 3), progress)
    }

    @Test
    fun readPaperRfidDecodesThePaperTag() {
        printer.paperTag = PaperTag(
            uuid = byteArrayOf(0x88.toByte(), 0x1D, 0x00, 0x42, 0x17, 0x00, 0x00, 0x0A),
            barCode = "6972842743589",
            serialNumber = "PZ1G332200417",
            totalPaper = 230,
            usedPaper = 12,
            labelType = 1,
            capacity = 50,
        )
        StandInBluetoothPrinter.install(printer, address)

        val info = runBlocking { gateway.readPaperRfid(profile) }.getOrThrow()

        // The uuid bytes come back as an uppercase hex string, and the other tag fields pass
        // through unchanged.
        assertEquals(PaperRfidInfo(true, "881D00421700000A", "6972842743589", "PZ1G332200417", 230, 12, 1, 50), info)
    }

    @Test
    fun printingWithoutPaperFailsWithPrinterNoPaperException() {
        printer.noPaper = true
        StandInBluetoothPrinter.install(printer, address)

        // With no paper the call fails with the specific PrinterNoPaperException, and no page is
        // recorded.
        val result = runBlocking { gateway.printBitmaps(profile, listOf(BitmapPrintJob(band(96, 40), 1))) }

        assertTrue(result.exceptionOrNull().toString(), result.exceptionOrNull() is PrinterNoPaperException)
        assertEquals(emptyList<Page>(), printer.pages)
    }

    @Test
    fun bondedDevicesListTheNiimbotPrinterAndLeaveOutOthers() {
        StandInBluetoothPrinter.install(printer, address)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val headset = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(headset).setName("Headset")
        // A paired headset is added beside the printer, so the result shows that non-printer
        // bonded devices are left out.
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices + headset)

        assertEquals(
            listOf(BluetoothPrinterDevice("B1-G0000001", address, isPaired = true, PrinterTransportKind.BLUETOOTH_CLASSIC)),
            gateway.getBondedDevices(),
        )
    }

    @Test
    fun scanFindsAnUnbondedPrinterThatPairingThenBonds() {
        StandInBluetoothPrinter.install(printer, address, bonded = false)

        // The scan finds the unpaired printer; its entry relies on the BluetoothPrinterDevice
        // defaults for the pairing flag and transport.
        val found = runBlocking { gateway.scanNearbyNiimbotDevices(4_000) }.getOrThrow()
        assertEquals(listOf(BluetoothPrinterDevice("B1-G0000001", address)), found)

        // The bond-state broadcast reaches the gateway's receiver on the main looper.
        runBlocking {
            // Pairing runs on Dispatchers.IO while this thread keeps idling the main looper;
            // without the idling, the bond broadcast would never be delivered and pairing would
            // not complete.
            val pairing = async(Dispatchers.IO) { gateway.pairBluetoothDevice(address) }
            while (!pairing.isCompleted) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            pairing.await().getOrThrow()
        }
        // After pairing, the printer's address is in the bonded list.
        assertEquals(listOf(address), gateway.getBondedDevices().map { it.address })
    }

    @Test
    fun aClosedConnectionIsOpenedAgainForTheNextOperation() {
        StandInBluetoothPrinter.install(printer, address)
        runBlocking { gateway.testConnection(profile) }.getOrThrow()

        // Closing drops the connection that testConnection opened; two pages afterwards, the test
        // label and this job, show printing opened a new one by itself.
        gateway.closePrinterConnection(address)
        val result = runBlocking { gateway.printBitmaps(profile, listOf(BitmapPrintJob(band(96, 40), 1))) }

        result.getOrThrow()
        assertEquals(2, printer.pages.size)
    }

    /** White, with an 8 px dark band that moves one pixel right per row, so no two rows repeat. */
    private fun band(width: Int, height: Int): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            // x % width wraps the band at the right edge: with width 96, row 90 darkens columns 90
            // to 95, then 0 and 1.
            for (y in 0 until height) for (x in y until y + 8) setPixel(x % width, y, Color.BLACK)
        }
}
