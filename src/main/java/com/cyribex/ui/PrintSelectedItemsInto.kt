/*
 * Turns selected sale items into monochrome bitmap print jobs. Jobs are appended to the caller's
 * list and skipped ids are counted in the caller's shared counter. Each id is handled in order:
 * look up the item, add the session firm fields, check the template barcodes, render at the
 * printer's dpi, then convert.
 */
package com.cyribex.ui

import com.cyribex.label.LabelRenderer
import com.cyribex.model.IcashSessionData
import com.cyribex.model.LabelTemplate
import com.cyribex.model.PrinterProfile
import com.cyribex.model.SaleItem
import com.cyribex.printer.BitmapPrintJob
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.printSelectedItemsInto(
        selectedIds: List<Int>,
        viewModel: MainViewModel,
        session: IcashSessionData,
        printableItemsById: Map<Int, SaleItem>,
        state: MainUiState,
        template: LabelTemplate,
        storeLabel: String,
        skippedCount: Ref.IntRef,
        printer: PrinterProfile,
        renderedJobs: MutableList<BitmapPrintJob>,
    ) {
        for (itemId in selectedIds) {
            // Checks for cancellation before each item, so a cancelled scope stops between items
            // and leaves the jobs added so far in renderedJobs.
            ensureActive()
            // Items that are missing or fail barcode validation are counted as skipped
            val printableItem = printableItemsById[itemId]
            if (printableItem == null) {
                skippedCount.element++
                continue
            }
            val item = viewModel.withSessionFirmFields(session, printableItem)
            // A missing copy count means 1, and zero or negative counts are raised to 1. For
            // example, 0 gives 1 and 3 stays 3.
            val copies = (state.saleItemCopies[item.saleItemId] ?: 1).coerceAtLeast(1)
            val barcodeIssues = LabelRenderer.validateTemplateBarcodes(template, item, storeLabel)
            if (barcodeIssues.isNotEmpty()) {
                skippedCount.element++
                continue
            }
            val preview = LabelRenderer.render(template, item, storeLabel, printer.dpi)
            // The rendered preview is recycled even when conversion throws, and only the
            // monochrome bitmap is kept in the job.
            val mono = try {
                LabelRenderer.toMonochrome(preview)
            } finally {
                preview.recycle()
            }
            renderedJobs += BitmapPrintJob(mono, copies)
        }
    }
