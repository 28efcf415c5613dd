/*
 * Shows either the sales or the delivery operations list through one composable. The deliveries
 * flag picks which state fields, strings and view model calls are used. Entering the stage starts
 * a load, and the view model fills in the list, loading flag, page index, total rows and next-page
 * flag. The page label and button states are derived from that state on every recomposition.
 */
package com.cyribex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyribex.R
import com.cyribex.model.IcashOperationSummary

/**
 * The LOAD_FROM_SALES or LOAD_FROM_DELIVERIES stage: one page of operations, each with a Use
 * button that selects its items for printing. Opening the stage loads the first page.
 */
@Composable
fun OperationsStage(state: MainUiState, viewModel: MainViewModel, deliveries: Boolean) {
    // Runs when the stage enters composition and again if deliveries changes. A plain
    // recomposition does not reload the list.
    LaunchedEffect(deliveries) {
        if (deliveries) viewModel.loadDeliveryOperations() else viewModel.loadSalesOperations()
    }
    val operations = if (deliveries) state.deliveryOperations else state.salesOperations
    val loading = if (deliveries) state.isLoadingDeliveryOperations else state.isLoadingSalesOperations
    val pageIndex = if (deliveries) state.deliveryOperationsPageIndex else state.salesOperationsPageIndex
    val totalRows = if (deliveries) state.deliveryOperationsTotalRows else state.saleOperationsTotalRows
    val hasNextPage = if (deliveries) state.deliveryOperationsHasNextPage else state.salesOperationsHasNextPage
    StageColumn {
        Text(
            stringResource(if (deliveries) R.string.hint_choose_delivery_operation else R.string.hint_choose_sale_operation),
            style = MaterialTheme.typography.bodySmall,
        )
        // At most one notice shows, and loading wins over empty, so an empty list during a load
        // shows only the loading text.
        when {
            loading -> Text(stringResource(if (deliveries) R.string.loading_delivery_operations else R.string.loading_sales_operations))
            operations.isEmpty() -> Text(stringResource(if (deliveries) R.string.empty_delivery_operations else R.string.empty_sales_operations))
        }
        // This check ignores the loading flag, so rows already loaded stay visible while a new
        // page loads.
        if (operations.isNotEmpty()) {
            // The callback receives the operation id, and the deliveries flag decides which select
            // method gets it.
            OperationsTable(operations) { operationId ->
                if (deliveries) viewModel.selectDeliveryOperation(operationId) else viewModel.selectSalesOperation(operationId)
            }
        }
        Text(
            if (totalRows != null) {
                // pageIndex is zero-based, so it is shown plus one. With 25 total rows on the
                // first page, the label reads page 1 of 3.
                stringResource(R.string.label_operation_page_total, pageIndex + 1, pageCount(totalRows))
            } else {
                // Without a total, only the current page number is shown.
                stringResource(R.string.label_operation_page, pageIndex + 1)
            },
            modifier = Modifier.testTag("operations_page"),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both page buttons are disabled during a load, so a page cannot be requested while
            // another is loading. Next relies on the view model's hasNextPage, not on totalRows.
            OutlinedButton(
                onClick = if (deliveries) viewModel::loadPreviousDeliveryOperationsPage else viewModel::loadPreviousSalesOperationsPage,
                enabled = pageIndex > 0 && !loading,
                modifier = Modifier.testTag("operations_previous"),
            ) {
                Text(stringResource(R.string.button_previous))
            }
            OutlinedButton(
                onClick = if (deliveries) viewModel::loadNextDeliveryOperationsPage else viewModel::loadNextSalesOperationsPage,
                enabled = hasNextPage && !loading,
                modifier = Modifier.testTag("operations_next"),
            ) {
                Text(stringResource(R.string.button_next))
            }
        }
        OutlinedButton(onClick = viewModel::closeOperationLoadMode, modifier = Modifier.testTag("back_to_sale_items")) {
            Text(stringResource(R.string.button_back_to_sale_items))
        }
    }
}

/**
 * Draws a header row, then one row per operation. The date and contragent columns share the width
 * equally, and the Use column takes its natural width.
 */
@Composable
private fun OperationsTable(operations: List<IcashOperationSummary>, onUse: (Int) -> Unit) {
    Column {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.table_header_date), Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
            Text(stringResource(R.string.table_header_contragent), Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
            Text(stringResource(R.string.table_header_use), style = MaterialTheme.typography.labelLarge)
        }
        HorizontalDivider()
        operations.forEach { operation ->
            Row(
                Modifier.fillMaxWidth().testTag("operation_${operation.operationId}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The date falls back from operationDate to operationCreateDate to
                // operationCompleteDate, and is empty when all three are null.
                Text(
                    operation.operationDate ?: operation.operationCreateDate ?: operation.operationCompleteDate.orEmpty(),
                    Modifier.weight(1f),
                )
                Text(operation.operationContragentName.orEmpty(), Modifier.weight(1f))
                // The row and button test tags include the operation id, so tests can reach one
                // operation's Use button.
                TextButton(onClick = { onUse(operation.operationId) }, modifier = Modifier.testTag("use_operation_${operation.operationId}")) {
                    Text(stringResource(R.string.button_use))
                }
            }
        }
    }
}

/** Operations come OPERATION_LIST_PAGE_SIZE to a page; an empty list still shows one page. */
private fun pageCount(totalRows: Int): Int =
    ((totalRows + OPERATION_LIST_PAGE_SIZE - 1) / OPERATION_LIST_PAGE_SIZE).coerceAtLeast(1)
