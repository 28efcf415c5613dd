package com.cyribex.printer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import com.cyribex.model.PrinterLabelTypeMode
import com.cyribex.model.PrinterProfile
import com.cyribex.model.PrinterTaskMode
import com.cyribex.model.PrinterTransportKind
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NiimbotPrinterGateway {
    private companion object {
        private const val TAG = "NiimbotGateway"
        private const val CMD_GET_PAPER_RFID_INFO = 0x1A
    }

    suspend fun printBitmap(
        profile: PrinterProfile,
        bitmap: Bitmap,
        copies: Int
    ): Result<Unit> {
        return printBitmaps(profile, listOf(BitmapPrintJob(bitmap, copies)))
    }

    suspend fun printBitmaps(
        profile: PrinterProfile,
        jobs: List<BitmapPrintJob>,
        onLabelPrinted: (completedCopies: Int) -> Unit = {}
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Failures are returned as a `Result` instead of being thrown to the caller.
        runCatching {
            printBitmapsWithReusableTransport(profile, jobs, onLabelPrinted)
        }
    }

    private fun recyclePreparedBitmap(prepared: Bitmap?, source: Bitmap) {
        // `prepareBitmap` may return the source itself, and the caller's bitmap must stay usable,
        // so only a separate copy is recycled.
        if (prepared != null && prepared !== source && !prepared.isRecycled) {
            prepared.recycle()
        }
    }

    /**
     * Creates a test bitmap sized to the profile's label, with a border,
     * a "iCash TEST" headline and the printer model.
     */
    private fun createPrinterTestBitmap(profile: PrinterProfile): Bitmap {
        val capabilities = NiimbotModelCatalog.capabilitiesForModel(profile.printerModel)
        val dpi = capabilities?.dpi ?: profile.dpi
        // Millimetres to pixels: 50 mm at 203 dpi gives 50 / 25.4 * 203 ≈ 399 px, clamped to
        // 8..printhead width, or 832 px when the model is unknown.
        val widthPx = (profile.labelWidthMm / 25.4f * dpi).toInt()
            .coerceIn(8, capabilities?.printheadPx ?: 832)
        val heightPx = (profile.labelHeightMm / 25.4f * dpi).toInt().coerceAtLeast(24)
        return Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888).also { bitmap ->
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                style = Paint.Style.STROKE
                strokeWidth = 2f
            }
            // The 2 px stroke is centred on the path, so insetting by 1 keeps the border inside
            // the bitmap.
            canvas.drawRect(1f, 1f, widthPx - 2f, heightPx - 2f, paint)
            paint.style = Paint.Style.FILL
            paint.typeface = Typeface.DEFAULT_BOLD
            // 18% of the label height, kept between 12 and 32 px; a 240 px label gets 32.
            paint.textSize = (heightPx * 0.18f).coerceIn(12f, 32f)
            canvas.drawText("iCash TEST", 6f, heightPx * 0.48f, paint)
            paint.typeface = Typeface.DEFAULT
            paint.textSize = (heightPx * 0.12f).coerceIn(10f, 24f)
            canvas.drawText(profile.printerModel, 6f, heightPx * 0.72f, paint)
        }
    }

    internal suspend fun printBitmapsWithReusableTransport(
        profile: PrinterProfile,
        jobs: List<BitmapPrintJob>,
        onLabelPrinted: (Int) -> Unit
    ) {
        // A reused connection may be stale: retry once on a fresh one, but only if nothing was sent yet.
        var reconnectedAfterStaleConnection = false
        while (true) {
            val acquired = acquirePrinterTransport(profile)
            // Reset for each attempt; a fresh connection starts with nothing sent.
            var transmissionStarted = false
            try {
                printBitmapsOnTransport(
                    profile = profile,
                    jobs = jobs,
                    connection = acquired.connection,
                    onTransmissionStarting = { transmissionStarted = true },
                    onLabelPrinted = onLabelPrinted
                )
                return
            } catch (throwable: Throwable) {
                // Runs before the cancellation check, so a connection that failed for any reason,
                // cancellation included, is never handed out again.
                invalidateFailedTransport(acquired)
                if (throwable is CancellationException) throw throwable
                // Retry only once, only on a reused connection, and only if no page was sent;
                // resending after a partial transmission could print labels twice.
                if (
                    acquired.reused &&
                    !reconnectedAfterStaleConnection &&
                    !transmissionStarted
                ) {
                    reconnectedAfterStaleConnection = true
                    Log.w(TAG, "Cached printer connection was stale; reconnecting before print")
                    continue
                }
                throw throwable
            } finally {
                // Runs on every pass of the loop, including the one ended by `continue`, so each
                // attempt closes its own operation-scoped transport.
                closeOperationScopedTransport(acquired)
            }
        }
    }

    private fun printBitmapsOnTransport(
        profile: PrinterProfile,
        jobs: List<BitmapPrintJob>,
        connection: PrinterTransportConnection,
        onTransmissionStarting: () -> Unit,
        onLabelPrinted: (Int) -> Unit
    ) {
        val output: OutputStream = connection.output
        val packetStream = PacketStream(connection.input)
        // K3 printers on USB skip the identity probe and print through CPCL.
        val isK3 = isK3Family(profile.printerModel) &&
            profile.transportKind == PrinterTransportKind.USB

        val identity = if (isK3) {
            null
        } else {
            // A failed probe is only logged; model, protocol version and label type then come from
            // the profile.
            runCatching { probePrinterIdentity(output, packetStream) }
                .onFailure { error ->
                    Log.w(TAG, "Printer identity refresh failed: ${error.message}")
                }
                .getOrNull()
        }
        val effectiveModel = identity?.model ?: profile.printerModel
        val requestedTask = NiimbotPrintTask.fromPersisted(profile.printTask)
        val effectivePrintTask = NiimbotModelCatalog.resolvePrintTask(
            effectiveModel,
            if (profile.taskMode == PrinterTaskMode.MANUAL) requestedTask else NiimbotPrintTask.AUTO,
            identity?.protocolVersion ?: profile.protocolVersion
        )
        val capabilities = NiimbotModelCatalog.capabilitiesForModel(effectiveModel)
        val effectiveMaxWidthPx = capabilities?.printheadPx
            ?: NiimbotModelCatalog.maxPrintableWidthPx(effectiveModel, profile.dpi)
        val effectiveDensity = NiimbotModelCatalog.clampDensity(effectiveModel, profile.density)
        val plan = groupedPrintPlan(jobs.map { it.copies })
        val totalLabels = plan.totalLabels
        val effectivePrintDirection = capabilities?.printDirection ?: NiimbotPrintDirection.TOP
        Log.i(TAG, "Print start model=$effectiveModel task=$effectivePrintTask items=${jobs.size} totalLabels=$totalLabels density=$effectiveDensity")
        Log.i(TAG, "Print transport=${connection.description}")
        // A task still AUTO after resolution means the catalog has no verified task, so non-K3
        // printing stops before anything is sent.
        if (!isK3 && effectivePrintTask == NiimbotPrintTask.AUTO) {
            throw IOException(
                "No verified print task for $effectiveModel. Select and test a task manually."
            )
        }
        // For AUTO, the order is the RFID tag, then the probed identity, then the manual setting;
        // a failed RFID read is ignored. The result is validated again and falls back to 1.
        val effectiveLabelType = if (profile.labelTypeMode == PrinterLabelTypeMode.AUTO) {
            val rfidType = runCatching {
                readRfidInfo(output, packetStream, CMD_GET_PAPER_RFID_INFO).consumablesType
            }.getOrNull()?.takeIf { NiimbotLabelType.fromProtocolValue(it) != null }
            rfidType ?: identity?.labelType ?: profile.manualLabelType
        } else {
            profile.manualLabelType
        }.takeIf { NiimbotLabelType.fromProtocolValue(it) != null }
            ?: 1

        if (isK3) {
            printK3Jobs(
                profile = profile,
                jobs = jobs,
                plan = plan,
                output = output,
                maxWidthPx = effectiveMaxWidthPx,
                printDirection = effectivePrintDirection,
                density = effectiveDensity,
                onTransmissionStarting = onTransmissionStarting,
                onLabelPrinted = onLabelPrinted
            )
        } else {
            printGroupedNiimbotJobs(
                printTask = effectivePrintTask,
                jobs = jobs,
                plan = plan,
                output = output,
                packetStream = packetStream,
                maxWidthPx = effectiveMaxWidthPx,
                printDirection = effectivePrintDirection,
                density = effectiveDensity,
                labelType = effectiveLabelType,
                onTransmissionStarting = onTransmissionStarting,
                onLabelPrinted = onLabelPrinted
            )
        }
        Log.i(TAG, "Print completed task=$effectivePrintTask items=${jobs.size} totalLabels=$totalLabels")
    }

    private fun printK3Jobs(
        profile: PrinterProfile,
        jobs: List<BitmapPrintJob>,
        plan: GroupedPrintPlan,
        output: OutputStream,
        maxWidthPx: Int,
        printDirection: NiimbotPrintDirection,
        density: Int,
        onTransmissionStarting: () -> Unit,
        onLabelPrinted: (Int) -> Unit
    ) {
        var totalLabelsPrinted = 0
        plan.pages.forEach { position ->
            val source = jobs[position.itemIndex].bitmap
            val prepared = prepareBitmap(source, maxWidthPx, printDirection)
            try {
                logPrintPage(position, jobs.size, totalLabelsPrinted, plan.totalLabels, prepared)
                // Marks the transmission as started before any bytes are written, which rules out
                // the stale-connection retry from here on.
                onTransmissionStarting()
                printK3Cpcl(output, prepared, density, profile.dpi, position.copies)
                // The callback receives a running total of labels, not the count for this page;
                // pages of 2 and 3 copies report 2, then 5.
                totalLabelsPrinted += position.copies
                onLabelPrinted(totalLabelsPrinted)
            } finally {
                // Runs even when sending fails, so prepared copies never leak.
                recyclePreparedBitmap(prepared, source)
            }
        }
    }

}
