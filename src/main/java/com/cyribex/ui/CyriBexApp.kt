/*
 * Builds the top-level screen from the view model's single UI state. It shows a header with
 * language chips, a row of stage chips, a loading bar and error and status cards, then the stage
 * screen picked by setupStage. Every user action is forwarded to a view model method, and nothing
 * here changes state directly. Stage chips show a lock note computed from the workflow flags, but
 * a tap always calls openStage.
 */
package com.cyribex.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cyribex.R
import com.cyribex.model.SetupStage
import com.cyribex.model.WorkflowState

/**
 * The tag is the value passed to setAppLanguage and compared with appLanguageTag to mark the
 * selected chip. labelRes is the string resource shown on the chip.
 */
private val appLanguageOptions = listOf(
    AppLanguageOption("en", R.string.language_english),
    AppLanguageOption("bg", R.string.language_bulgarian),
)

/**
 * The stages the navigation lists, with their titles. PRINT has no entry: it is reached from the
 * sale items.
 */
private val navigationStages = listOf(
    SetupStage.ICASH to R.string.stage_connect_icash,
    SetupStage.PRINTER to R.string.stage_add_niimbot_printer,
    SetupStage.TEMPLATE to R.string.stage_create_label_template,
    SetupStage.LOAD_FROM_SALES to R.string.stage_load_from_sales,
    SetupStage.LOAD_FROM_DELIVERIES to R.string.stage_load_from_deliveries,
    SetupStage.SALE_ITEMS to R.string.stage_sale_items,
)

/**
 * The app shell: title and language picker, stage navigation, loading bar, messages, and below
 * them the screen of the active stage.
 */
@Composable
fun CyriBexApp(viewModel: MainViewModel) {
    // Collection pauses while the lifecycle is below started, so state updates are not drawn while
    // the app is in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    Column(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        AppHeader(languageTag = state.appLanguageTag, onLanguageSelected = viewModel::setAppLanguage)
        StageNavigation(activeStage = state.setupStage, workflow = state.workflowState, onOpenStage = viewModel::openStage)
        if (state.isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().testTag("loading"))
        }
        // Both cards can show at once, and each card's Hide button calls clearMessages.
        state.errorMessage?.let { MessageCard(it, isError = true, onHide = viewModel::clearMessages) }
        state.statusMessage?.let { MessageCard(it, isError = false, onHide = viewModel::clearMessages) }
        // weight(1f) gives the stage screen all the height left after the rows above, so stage
        // screens that scroll do so inside this box.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // PRINT shares SaleItemsStage with SALE_ITEMS. The when is exhaustive over SetupStage,
            // so a new stage has to be given a branch here.
            when (state.setupStage) {
                SetupStage.ICASH -> IcashStage(state, viewModel)
                SetupStage.PRINTER -> PrinterStage(state, viewModel)
                SetupStage.TEMPLATE -> TemplateStage(state, viewModel)
                SetupStage.LOAD_FROM_SALES -> OperationsStage(state, viewModel, deliveries = false)
                SetupStage.LOAD_FROM_DELIVERIES -> OperationsStage(state, viewModel, deliveries = true)
                SetupStage.SALE_ITEMS,
                SetupStage.PRINT -> SaleItemsStage(state, viewModel)
            }
        }
    }
}

/**
 * The chosen language is saved by the view model; MainActivity applies it when it is created
 * again.
 */
@Composable
private fun AppHeader(languageTag: String, onLanguageSelected: (String) -> Unit) {
    // The title takes weight(1f), which pushes the language label and chips to the right end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.weight(1f),
        )
        Text(text = stringResource(R.string.language_label), style = MaterialTheme.typography.labelLarge)
        // Selection is derived from languageTag, so a tag that matches no option leaves no chip
        // selected.
        appLanguageOptions.forEach { option ->
            FilterChip(
                selected = option.tag == languageTag,
                onClick = { onLanguageSelected(option.tag) },
                label = { Text(stringResource(option.labelRes)) },
                modifier = Modifier.testTag("language:${option.tag}"),
            )
        }
    }
}

/**
 * The text that tells why a stage is locked, or null when it is open; the same gates as the view
 * model's.
 */
private fun lockedTextFor(stage: SetupStage, workflow: WorkflowState): Int? = when (stage) {
    SetupStage.ICASH -> null
    // takeUnless returns the resource id when the flag is false and null when it is true, so an
    // open stage yields null.
    SetupStage.PRINTER -> R.string.locked_complete_icash_validation.takeUnless { workflow.canOpenPrinterSetup }
    SetupStage.TEMPLATE -> R.string.locked_add_test_printer.takeUnless { workflow.canOpenTemplateEditor }
    // Both load stages, sale items and PRINT are all gated by canOpenSaleItems.
    SetupStage.LOAD_FROM_SALES,
    SetupStage.LOAD_FROM_DELIVERIES,
    SetupStage.SALE_ITEMS,
    SetupStage.PRINT -> R.string.locked_create_template.takeUnless { workflow.canOpenSaleItems }
}

/**
 * A locked stage can still be tapped: openStage then shows why it is locked.
 */
@Composable
private fun StageNavigation(activeStage: SetupStage, workflow: WorkflowState, onOpenStage: (SetupStage) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = stringResource(R.string.setup_navigation), style = MaterialTheme.typography.labelLarge)
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips follow the navigationStages order. PRINT has no chip, so no chip is selected
            // while PRINT is active.
            navigationStages.forEach { (stage, titleRes) ->
                val lockedRes = lockedTextFor(stage, workflow)
                FilterChip(
                    selected = stage == activeStage,
                    onClick = { onOpenStage(stage) },
                    label = {
                        Column(modifier = Modifier.padding(vertical = 4.dp)) {
                            val title = stringResource(titleRes)
                            // A locked stage gets the locked suffix after its title and a second
                            // line giving the reason.
                            Text(if (lockedRes == null) title else "$title ${stringResource(R.string.stage_locked_suffix)}")
                            if (lockedRes != null) {
                                Text(text = stringResource(lockedRes), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    },
                    modifier = Modifier.testTag("stage:${stage.name}"),
                )
            }
        }
    }
}

/**
 * The view model's own error or status text, shown as it comes.
 */
@Composable
private fun MessageCard(message: String, isError: Boolean, onHide: () -> Unit) {
    // Errors use the error container color with its matching content color. Status cards set only
    // the container color and keep the card's default content color.
    val colors = if (isError) {
        CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        )
    } else {
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
    }
    // The test tag tells error cards from status cards.
    Card(colors = colors, modifier = Modifier.fillMaxWidth().testTag(if (isError) "error_message" else "status_message")) {
        Row(modifier = Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The message takes the free width, so the Hide button stays at the right end.
            Text(text = message, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = onHide) { Text(stringResource(R.string.button_hide)) }
        }
    }
}
