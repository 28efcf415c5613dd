package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.cyribex.data.AppRepository
import com.cyribex.data.IcashApiException
import com.cyribex.model.SetupStage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file holds one part of the MainViewModel class: the iCash connection, disconnection
// and store refresh actions. The members below are declared in other parts of the class and
// are used here:
//   fun refreshTemplatesFromMenu()
//   private fun availableBindingKeysFor(state: MainUiState): List<String>
//   private fun fallbackStageFor(state: MainUiState): SetupStage
//   private fun setLoading(value: Boolean)
class MainViewModel(
    private val repository: AppRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState
    private var saleItemsRefreshJob: Job? = null
    private var operationLoadRequestVersion = 0L

    companion object {
        fun factory(repository: AppRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(repository) as T
        }
    }

    fun connectIcash() {
        // The draft is read once, before launching, so edits made while the request runs do not
        // affect this attempt.
        val draft = _uiState.value.credentialsDraft
        // Whitespace-only values count as missing. No request is sent until all five fields are
        // filled.
        if (
            draft.baseUrl.isBlank() ||
            draft.apiKey.isBlank() ||
            draft.secretKey.isBlank() ||
            draft.warehouseId.isBlank() ||
            draft.userId.isBlank()
        ) {
            _uiState.update { it.copy(errorMessage = "All iCash connection fields are required") }
            return
        }

        viewModelScope.launch {
            setLoading(true)
            // Repository exceptions are caught here, so a failed connect reaches onFailure and
            // setLoading(false) still runs.
            val result = runCatching { repository.connectIcash(draft) }
            result.onSuccess { connectResult ->
                val templatesResult = runCatching { repository.refreshTemplatesFromMenu(connectResult.session) }
                val refreshedData = repository.loadStoredData()
                val refreshedTemplates = if (templatesResult.isSuccess) {
                    templatesResult.getOrThrow()
                } else {
                    refreshedData.templates
                }
                // A stored selection wins. Otherwise the first synced template is chosen, or null
                // when there are none.
                val selectedTemplateId = refreshedData.selectedTemplateId ?: refreshedTemplates.firstOrNull()?.id
                _uiState.update { current ->
                    val connected = current.copy(
                        errorMessage = null,
                        setupStage = SetupStage.PRINTER,
                        session = refreshedData.session ?: connectResult.session,
                        stores = connectResult.stores,
                        selectedStoreIndex = 0,
                        templates = refreshedTemplates,
                        selectedTemplateId = selectedTemplateId,
                        statusMessage = if (templatesResult.isSuccess) {
                            "iCash connected. /get-stores validation passed. Synced templates: ${refreshedTemplates.size}"
                        } else {
                            "iCash connected. Template sync skipped: ${templatesResult.exceptionOrNull()?.message}"
                        },
                    )
                    // Binding keys are computed before the stage, because fallbackStageFor reads
                    // the state that already holds them. The PRINTER stage set above may be
                    // replaced there.
                    val withBindingKeys = connected.copy(availableBindingKeys = availableBindingKeysFor(connected))
                    withBindingKeys.copy(setupStage = fallbackStageFor(withBindingKeys))
                }
            }.onFailure { throwable ->
                _uiState.update {
                    // On failure the previous session and stores stay as they were. Only the
                    // messages change.
                    it.copy(
                        statusMessage = null,
                        errorMessage = when (throwable) {
                            is IcashApiException -> throwable.message ?: "Failed to connect to iCash"
                            else -> throwable.message ?: "Failed to connect to iCash"
                        },
                    )
                }
            }
            setLoading(false)
        }
    }

    fun disconnectIcash() {
        // Stops any running sale-items refresh before its state is cleared below.
        saleItemsRefreshJob?.cancel()
        operationLoadRequestVersion = 0L
        repository.clearIcash()
        _uiState.update { current ->
            val cleared = current.copy(
                session = null,
                stores = emptyList(),
                fetchedSaleItems = emptyList(),
                saleItemsPage = 0,
                selectedStoreIndex = 0,
                appliedTemplate = null,
                appliedTemplateFieldBindings = emptyMap(),
                appliedPrintBindings = emptyMap(),
                selectedSaleItem = null,
                requestResults = emptyList(),
                loadedOperations = emptyList(),
                loadedOperationCount = 0,
                failedOperationCount = 0,
                operationLoadSource = OperationLoadSource.NONE,
                completedSaleOperationIds = emptySet(),
                statusMessage = "iCash connection removed",
                templateDetailsLoading = false,
                resolvedSelectedTemplate = null,
                selectedSaleItemLookupLoading = false,
                lastRefreshedOperationId = null,
                printFlowRequest = null,
                autoPrintOnNextRefresh = false,
                saleItemsRefreshLoading = false,
                saleItemsRefreshMessage = null,
                editingTransaction = false,
            )
            // The stage is derived from the cleared state, not left at its previous value.
            cleared.copy(setupStage = fallbackStageFor(cleared))
        }
    }

    fun refreshStores() {
        // Without a session this does nothing and shows no error.
        val session = _uiState.value.session ?: return
        viewModelScope.launch {
            setLoading(true)
            val result = runCatching { repository.loadStores(session) }
            // selectedStoreIndex is kept, even if the new list is shorter.
            result.onSuccess { stores ->
                _uiState.update { current ->
                    current.copy(stores = stores, errorMessage = null, statusMessage = "Stores refreshed")
                }
            }.onFailure { throwable ->
                _uiState.update { current ->
                    current.copy(errorMessage = throwable.message ?: "Store refresh failed")
                }
            }
            setLoading(false)
        }
    }

}
