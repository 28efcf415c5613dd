package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.cyribex.data.AppRepository
import com.cyribex.model.IcashCredentialsDraft
import com.cyribex.model.IcashSessionData
import com.cyribex.model.SetupStage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    private val repository: AppRepository,
) : ViewModel() {

    companion object {
        fun factory(repository: AppRepository): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // modelClass is ignored, so this factory always builds a MainViewModel.
                    return MainViewModel(repository) as T
                }
            }
        }
    }

    private val _uiState = MutableStateFlow(MainUiState())

    private fun validateSavedSession(session: IcashSessionData) {
        viewModelScope.launch {
            setLoading(true)
            val storesResult = runCatching { repository.loadStores(session) }
            storesResult.onSuccess { stores ->
                val selectedStore = stores.firstOrNull { it.id == session.selectedStoreId }
                    ?: stores.firstOrNull()
                val refreshedSession = selectedStore?.let {
                    repository.updateSelectedStore(session, it)
                } ?: session
                val templates = runCatching { repository.refreshTemplatesFromMenu(refreshedSession) }
                // Stored data is read again after the store and template refresh, so a stored
                // session or template selection takes precedence over the values just computed.
                val storedData = repository.loadStoredData()
                val finalSession = storedData.session ?: refreshedSession
                // If the template refresh threw, the previously stored templates are kept.
                val finalTemplates = templates.getOrDefault(storedData.templates)
                val defaultTemplateId = storedData.selectedTemplateId ?: finalTemplates.firstOrNull()?.id
                _uiState.update { current ->
                    var state = current.copy(
                        error = null,
                        status = if (templates.isSuccess) {
                            "Saved iCash session validated with /get-stores. Synced templates: ${finalTemplates.size}"
                        } else {
                            "Saved iCash validated. Template sync skipped: ${templates.exceptionOrNull()?.message}"
                        },
                        workflowSession = finalSession,
                        workflowStores = stores,
                        templates = finalTemplates,
                        selectedTemplateId = defaultTemplateId,
                    )
                    // Binding keys are set before the stage so that the stage is chosen from the
                    // fully updated state.
                    state = state.copy(availableBindingKeys = availableBindingKeysFor(state))
                    state.copy(setupStage = startupStageFor(state))
                }
            }
            // A failed store load means the saved credentials are cleared, and the session and
            // stores are removed from the state.
            storesResult.onFailure { error ->
                repository.clearIcash()
                _uiState.update { current ->
                    val state = current.copy(
                        error = "Saved iCash session is no longer valid: ${error.message}",
                        status = null,
                        workflowSession = null,
                        workflowStores = emptyList(),
                    )
                    state.copy(setupStage = fallbackStageFor(state))
                }
            }
            // Loading is reset after whichever branch ran.
            setLoading(false)
        }
    }

    fun updateApiKey(value: String) {
        updateDraft { it.copy(apiKey = value) }
    }

    fun updateSecretKey(value: String) {
        updateDraft { it.copy(secretKey = value) }
    }

    fun updateWarehouseId(value: String) {
        updateDraft { it.copy(warehouseId = value) }
    }

    fun updateUserId(value: String) {
        updateDraft { it.copy(userId = value) }
    }

    private fun updateDraft(transform: (IcashCredentialsDraft) -> IcashCredentialsDraft) {
        _uiState.update { state ->
            state.copy(credentialsDraft = transform(state.credentialsDraft))
        }
    }

    fun openStage(stage: SetupStage) {
        // update may run its lambda more than once under contention, so this flag is reassigned on
        // each attempt and the last attempt's value is kept.
        var shouldClearSaleSearch = false
        _uiState.update { state ->
            if (!canOpenStage(stage, state.workflowState)) {
                state.copy(error = stageLockMessage(stage))
            } else {
                shouldClearSaleSearch = stage == SetupStage.SALE_ITEMS || stage == SetupStage.PRINT
                state.copy(
                    error = null,
                    setupStage = stage,
                    printerSetupStep = if (stage == SetupStage.PRINTER) PrinterSetupStep.LIST else state.printerSetupStep,
                    templateBuilderStep = if (stage == SetupStage.TEMPLATE) TemplateBuilderStep.LIST else state.templateBuilderStep,
                )
            }
        }
        // The sale search is cleared in a separate update after the stage change, only when the
        // stage was allowed to open.
        if (shouldClearSaleSearch) {
            clearSaleItemsForSearch()
        }
    }

    private fun clearSaleItemsForSearch() {
        _uiState.update { state ->
            state.copy(
                error = null,
                status = "Search iCash sale items to load up to 10 results",
                selectedSaleItems = emptyList(),
                saleItemsPage = 0,
                saleItemsTotalCount = 0,
                selectedSaleItemKeys = emptySet(),
                saleItemQuantities = emptyMap(),
                saleItemTemplateIds = emptyMap(),
                hasMoreSaleSearchPages = false,
                saleSearchCursor = null,
            )
        }
    }

}
