package com.cyribex.printer

import android.graphics.Bitmap
import android.util.Log
import com.cyribex.model.PrinterProfile
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class NiimbotPrinterGateway internal constructor(
    private val transportMutex: Mutex = Mutex(),
) {
    private val bluetoothConnectionCache = PrinterConnectionCache()

    @Throws(IOException::class, InterruptedException::class)
    private fun printGroupedNiimbotJobs(
        task: NiimbotPrintTask,
        jobs: List<BitmapPrintJob>,
        plan: GroupedPrintPlan,
        output: OutputStream,
        packetStream: PacketStream,
        maxWidthPx: Int,
        direction: NiimbotPrintDirection,
        density: Int,
        labelType: Int,
        onTransmissionStarting: () -> Unit,
        onLabelPrinted: (Int) -> Unit,
    ) {
        var transactionOpened = false
        var printedLabels = 0
        // Stays true until the finish step returns, so any exception, including one thrown by the
        // callbacks, counts as a failure.
        var failed = true

        try {
            // The flag is set from the callback rather than after the call, so an exception while
            // opening does not trigger an abort.
            beginNiimbotTransaction(task, output, packetStream, plan.totalLabels, density, labelType) {
                transactionOpened = true
            }

            plan.pages.forEach { position ->
                val source = jobs[position.itemIndex].bitmap
                val bitmap = prepareBitmap(source, maxWidthPx, direction)
                try {
                    logPrintPage(position, jobs.size, printedLabels, plan.totalLabels, bitmap)
                    // Fires once, just before the first page is sent.
                    if (printedLabels == 0) {
                        onTransmissionStarting()
                    }

                    sendNiimbotPage(
                        task = task,
                        output = output,
                        packetStream = packetStream,
                        bitmap = bitmap,
                        copies = position.copies,
                    )
                    // Counts labels, not pages: pages with 2 and then 3 copies give 2, then 5.
                    printedLabels += position.copies
                    if (task.niimbotWaitsAfterEachPage()) {
                        waitForPageCompletion(packetStream, output, printedLabels)
                    }
                    onLabelPrinted(printedLabels)
                } finally {
                    // Runs even when sending fails, so every prepared bitmap is released.
                    recyclePreparedBitmap(bitmap, source)
                }
            }

            finishNiimbotTransaction(task, output, packetStream, plan.totalLabels)
            failed = false
        } finally {
            // Only a transaction the printer actually opened needs to be aborted.
            if (failed && transactionOpened) {
                abortNiimbotTransaction(task, output)
            }
        }
    }

    private fun logPrintPage(
        position: PrintTransactionPosition,
        itemCount: Int,
        printedLabels: Int,
        totalLabels: Int,
        bitmap: Bitmap,
    ) {
        // With 4 labels already printed and 3 copies, this logs labels=5-7.
        val firstLabel = printedLabels + 1
        val lastLabel = printedLabels + position.copies
        Log.i(
            "NiimbotGateway",
            "Printing item=${position.itemIndex + 1}/$itemCount copies=${position.copies} " +
                "labels=$firstLabel-$lastLabel/$totalLabels size=${bitmap.width}x${bitmap.height}",
        )
    }

    private suspend fun acquirePrinterTransport(profile: PrinterProfile): AcquiredTransport =
        if (profile.macAddress.equals("USB", ignoreCase = true)) {
            AcquiredTransport(
                connection = openPrinterTransport(profile),
                reusable = false,
                reused = false,
            )
        } else {
            val address = normalizeAddress(profile.macAddress)
            bluetoothConnectionCache.get(address)?.let { connection ->
                AcquiredTransport(connection, reusable = true, reused = true)
            } ?: run {
                val connection = openPrinterTransport(profile)
                bluetoothConnectionCache.put(address, connection)
                AcquiredTransport(connection, reusable = true, reused = false)
            }
        }

    private fun invalidateFailedTransport(transport: AcquiredTransport) {
        if (transport.reusable) {
            bluetoothConnectionCache.invalidate(transport.connection)
        } else {
            transport.connection.close()
        }
    }

    /**
     * Reusable connections stay open in the cache for later calls.
     */
    private fun closeOperationScopedTransport(transport: AcquiredTransport) {
        if (!transport.reusable) {
            transport.connection.close()
        }
    }

    suspend fun readPaperRfid(profile: PrinterProfile): Result<PaperRfidInfo> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Serializes all use of the printer transport, since cached connections are shared
                // across calls.
                transportMutex.withLock {
                    readPaperRfidWithReusableTransport(profile)
                }
            }.onFailure { exception ->
                if (exception is CancellationException) throw exception
                Log.e("NiimbotGateway", "Read RFID failed: ${exception.message}", exception)
            }
        }

    private suspend fun readPaperRfidWithReusableTransport(profile: PrinterProfile): PaperRfidInfo {
        var retriedFreshConnection = false
        // Runs at most twice: once on a reused cached connection, then once on a fresh one.
        while (true) {
            val transport = acquirePrinterTransport(profile)
            try {
                val output = transport.connection.output
                val packetStream = PacketStream(transport.connection.input)
                val tagInfo = readRfidInfo(output, packetStream, 0x1a)
                return if (tagInfo.tagPresent &&
                    (tagInfo.barCode.isNotBlank() || tagInfo.serialNumber.isNotBlank())
                ) {
                    tagInfo
                } else {
                    // Without usable tag data, try the secondary RFID command and keep the first result if it fails.
                    runCatching {
                        readRfidInfo(output, packetStream, 0x1c)
                    }.getOrElse {
                        tagInfo
                    }
                }
            } catch (exception: Throwable) {
                // Drops or closes the failed connection before rethrowing, so the next call never
                // reuses it.
                invalidateFailedTransport(transport)
                if (exception is CancellationException) throw exception
                // A reused cached connection may be stale, so reconnect once.
                if (!transport.reused || retriedFreshConnection) throw exception

                retriedFreshConnection = true
                Log.w("NiimbotGateway", "Cached printer connection was stale; reconnecting for RFID")
            } finally {
                closeOperationScopedTransport(transport)
            }
        }
    }
}
