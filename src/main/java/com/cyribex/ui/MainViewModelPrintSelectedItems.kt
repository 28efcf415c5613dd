/*
 * Prints the chosen sale items as bitmap labels and keeps the UI state in step with the job. It
 * marks printing as started and renders a job list off the main thread via printSelectedItemsInto.
 * It sends that list to repository.printBitmaps, which reports progress through a callback. On
 * success it clears the selection and leaves any loaded operation. The finally block recycles
 * every rendered bitmap whatever the outcome.
 */
package com.cyribex.ui

import com.cyribex.model.IcashSessionData
import com.cyribex.model.LabelTemplate
import com.cyribex.model.PrinterProfile
import com.cyribex.printer.BitmapPrintJob
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.printSelectedItems(
    state: MainUiState,
    printer: PrinterProfile,
    totalLabels: Int,
    selectedIds: List<Int>,
    session: IcashSessionData,
    template: LabelTemplate,
    storeLabel: String,
) {
    // Read from the snapshot passed in, so these values reflect the state before printing began.
    val operationPageIndexBeforeOperation = state.saleItemsPageIndexBeforeOperation
    // True unless no operation source is set and no page index was saved; for example, source NONE
    // with a saved index of 3 still counts as an operation.
    val hadOperation = !(state.activeOperationLoadSource == OperationLoadSource.NONE &&
        operationPageIndexBeforeOperation == null)
    // The current page's items come last, so associateBy keeps their entry when an id is also in
    // the selection map.
    val printableItemsById =
        (state.selectedSaleItemsById.values + state.saleItems).associateBy { it.saleItemId }
    var printedLabels = 0
    // The IntRef lets printSelectedItemsInto write the skipped count that is read back here for
    // the final message.
    val skippedItems = Ref.IntRef()

    // Declared outside try so the finally block can reach every bitmap rendered before a failure,
    // an early return or cancellation.
    val renderedJobs = mutableListOf<BitmapPrintJob>()
    try {
        _uiState.update {
            it.copy(
                isPrinting = true,
                statusMessage = printProgressMessage(0, totalLabels),
                errorMessage = null,
                printProgressCompleted = 0,
                printProgressTotal = totalLabels,
            )
        }

        // Rendering runs on Dispatchers.Default and fills renderedJobs and skippedItems before
        // anything is sent to the printer.
        withContext(Dispatchers.Default) {
            printSelectedItemsInto(
                selectedIds = selectedIds,
                viewModel = this@printSelectedItems,
                session = session,
                printableItemsById = printableItemsById,
                state = state,
                template = template,
                storeLabel = storeLabel,
                skippedCount = skippedItems,
                printer = printer,
                renderedJobs = renderedJobs,
            )
        }

        // Each callback stores the latest completed count, so the success message uses the last
        // value reported.
        val result = repository.printBitmaps(printer, renderedJobs) { completedLabels ->
            printedLabels = completedLabels
            _uiState.update {
                it.copy(
                    statusMessage = printProgressMessage(printedLabels, totalLabels),
                    printProgressCompleted = printedLabels,
                )
            }
        }
        // On failure only the printing flags and messages change, so the selection, page and
        // progress counters stay as they were.
        if (result.isFailure) {
            _uiState.update {
                it.copy(
                    isPrinting = false,
                    statusMessage = null,
                    errorMessage = "Print failed: ${result.exceptionOrNull()?.message}",
                )
            }
            return
        }

        // This counts rendered jobs, which may differ from the printed label count.
        val printedItems = renderedJobs.size
        // Printing from an operation leaves operation mode and returns to the previous sale item page.
        _uiState.update {
            it.copy(
                isPrinting = false,
                errorMessage = null,
                statusMessage = printCompleteMessage(
                    printedLabels = printedLabels,
                    printedItems = printedItems,
                    skippedCount = skippedItems.element,
                    returnedToAllSaleItems = hadOperation,
                ),
                salesOperations = if (hadOperation) emptyList() else it.salesOperations,
                deliveryOperations = if (hadOperation) emptyList() else it.deliveryOperations,
                selectedSalesOperationId = if (hadOperation) null else it.selectedSalesOperationId,
                selectedDeliveryOperationId = if (hadOperation) null else it.selectedDeliveryOperationId,
                activeOperationLoadSource =
                    if (hadOperation) OperationLoadSource.NONE else it.activeOperationLoadSource,
                saleItems = if (hadOperation) emptyList() else it.saleItems,
                totalSaleItems = if (hadOperation) 0 else it.totalSaleItems,
                saleItemsPageIndex = if (hadOperation) {
                    // Falls back to the current page when hadOperation came from the load source
                    // alone and no index was saved.
                    operationPageIndexBeforeOperation ?: it.saleItemsPageIndex
                } else {
                    it.saleItemsPageIndex
                },
                saleItemsPageIndexBeforeOperation =
                    if (hadOperation) null else it.saleItemsPageIndexBeforeOperation,
                selectedSaleItemIds = emptySet(),
                selectedSaleItemsById = emptyMap(),
                saleItemCopies = emptyMap(),
                printProgressCompleted = 0,
                printProgressTotal = 0,
            )
        }
    } finally {
        // Checking isRecycled first avoids recycling a bitmap a second time.
        renderedJobs.forEach { job ->
            if (!job.bitmap.isRecycled) {
                job.bitmap.recycle()
            }
        }
    }
}
