/*
 * Holds screen state in one MainUiState flow and leads the user through the stages of remote
 * session, printer, template and sale items, each unlocked by workflowState. Public methods edit
 * drafts synchronously through _uiState.update or launch a coroutine that calls AppRepository,
 * re-reads stored data and writes a new state. Long tasks keep their Job so a new call can cancel
 * the old one, and version counters drop stale operation and search replies. Paper size from the
 * printer's RFID tag or a typed code goes to both the selected printer and template, whose sizes
 * must match before printing.
 */
package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.cyribex.data.AppRepository
import com.cyribex.data.searchSaleItems
import com.cyribex.label.LabelRenderer
import com.cyribex.model.IcashCredentialsDraft
import com.cyribex.model.IcashOperationDetails
import com.cyribex.model.IcashOperationSaleItem
import com.cyribex.model.IcashOperationSummary
import com.cyribex.model.IcashOperationsResult
import com.cyribex.model.IcashSessionData
import com.cyribex.model.LabelTemplate
import com.cyribex.model.PaperSizeInfo
import com.cyribex.model.PrinterLabelTypeMode
import com.cyribex.model.PrinterProfile
import com.cyribex.model.PrinterTaskMode
import com.cyribex.model.PrinterTransportKind
import com.cyribex.model.SaleItem
import com.cyribex.model.SetupStage
import com.cyribex.model.TemplateBarcodeType
import com.cyribex.model.TemplateElement
import com.cyribex.model.TemplateElementType
import com.cyribex.model.TemplateStaticTextPosition
import com.cyribex.model.TemplateTextAlign
import com.cyribex.model.WorkflowState
import com.cyribex.printer.BluetoothPrinterDevice
import com.cyribex.printer.NiimbotLabelType
import com.cyribex.printer.NiimbotModelCatalog
import com.cyribex.printer.NiimbotPrintTask
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Page size for operation lists. A page index becomes an offset of index times 10, so page 2
 * starts at offset 20, and toPageLoadResult keeps at most this many items on one page.
 */
private const val OPERATION_PAGE_SIZE = 10

/**
 * Gets its repository from the constructor, which factory in the companion supplies. The
 * repository and the mutable state flow are internal, so other code in the same module can reach
 * both directly.
 */
class MainViewModel(
    internal val repository: AppRepository,
) : ViewModel() {
    /**
     * Running Bluetooth scan. refreshBondedDevices cancels and replaces it, and
     * cancelBluetoothOperations cancels it and sets it to null.
     */
    private var bluetoothDiscoveryJob: Job? = null
    /**
     * Running pair-then-detect coroutine. Each useBluetoothDeviceAndDetectPaper call cancels the
     * previous one before starting its own.
     */
    private var bluetoothPairingJob: Job? = null
    /**
     * Key made of base URL, warehouse id and session id for which contragentNameCache was filled.
     * When a different key arrives, the cache is emptied before use.
     */
    private var contragentCacheSessionKey: String? = null
    /**
     * Pending write of the language tag. Each setAppLanguage call cancels the previous one before
     * launching a new one.
     */
    private var languagePersistenceJob: Job? = null
    // Counter, bumped by each operation load or close, to detect stale operation load responses.
    // If two tabs are switched rapidly, only the last request's result is applied.
    private var operationLoadRequestVersion: Long = 0L
    /**
     * Current print coroutine. printSelectionError refuses a new print while it is active,
     * cancelPrinting cancels it, and the job's own finally block sets it back to null.
     */
    private var printJob: Job? = null
    /**
     * Current sale-item search coroutine. It is cancelled when a new search starts, on disconnect
     * and when the app closes.
     */
    private var saleItemsRefreshJob: Job? = null
    /**
     * Incremented at the start of each loadSaleItemsInternal call. A call whose captured number no
     * longer equals this value drops its result and leaves the loading flag to the newer call.
     */
    private var saleItemsRequestVersion: Long = 0L
    /**
     * Stops maybeRunStartupPaperCheck from starting a second check while one is still reading the
     * paper tag.
     */
    private var startupPaperCheckInProgress = false
    /**
     * Single source of screen state. Every change goes through update with copy, and update may
     * run its lambda more than once under contention, so the transforms should only compute a new
     * state.
     */
    internal val _uiState = MutableStateFlow(MainUiState())
    /**
     * Read-only view of the state that the UI collects.
     */
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()
    /**
     * True until the startup paper check has run to its end, or has found no printer or address to
     * check. It stays true when Bluetooth is off or no paper was detected.
     */
    private var pendingStartupPaperCheck = true
    /**
     * Maps contragent id to name. It is filled in batches by resolveOperationContragentNames and
     * loadAllOperationsByType and reused across pages while the session key stays the same.
     */
    private val contragentNameCache: MutableMap<Int, String> = LinkedHashMap()
    private val OPERATION_NAME = "AppGetSaleItemImageWDC"
    private var credentialsDraftDetached: Boolean = false

    /**
     * Restores persisted data during construction, so the first state the UI collects already
     * holds the saved printers, templates and session.
     */
    init {
        bootstrap()
    }

    /**
     * Restores state in a fixed order: build the state from stored data, match the selected
     * printer's paper size to the selected template, revalidate any saved session in the
     * background, then try the startup paper check. When a stored selected id matches nothing, the
     * first printer or template becomes selected, but the drafts keep their defaults because they
     * are filled only from matched entries.
     */
    private fun bootstrap() {
        // Reads everything persisted in one call. The two lookups below resolve the saved
        // selections against these lists.
        val stored = repository.loadStoredData()
        // A saved selectedPrinterId that matches no printer gives null here. The state below then
        // falls back to the first printer for the id only.
        val selectedPrinter = stored.printers.firstOrNull { it.id == stored.selectedPrinterId }
        val selectedTemplate = stored.templates.firstOrNull { it.id == stored.selectedTemplateId }
        // With no matched template, the editor starts from DEFAULT_TEMPLATE_ELEMENTS and the first
        // of them becomes selected.
        val initialElements = selectedTemplate?.elements ?: DEFAULT_TEMPLATE_ELEMENTS
        // Builds the restored state in three copies. Size drafts take the template size first,
        // then the printer size: a 50 by 30 mm template with a printer saved at 40 by 30 mm gives
        // a 50 mm width draft. Paper code and source drafts follow the same order and end as empty
        // strings when neither has one. A saved session refills the connection form, turning the
        // numeric user id into text and taking warehouseCode for the warehouse field.
        _uiState.update { state ->
            val withStored = state.copy(
                appLanguageTag = stored.appLanguageTag,
                credentialsDraft = stored.session?.let { session ->
                    state.credentialsDraft.copy(
                        baseUrl = session.baseUrl,
                        templateApiBaseUrl = session.templateApiBaseUrl,
                        apiKey = session.apiKey,
                        secretKey = session.secretKey,
                        warehouseId = session.warehouseCode,
                        userId = session.userId.toString(),
                    )
                } ?: state.credentialsDraft,
                session = stored.session,
                printers = stored.printers,
                selectedPrinterId = selectedPrinter?.id ?: stored.printers.firstOrNull()?.id,
                isBluetoothEnabled = repository.isBluetoothEnabled(),
                printerNameDraft = selectedPrinter?.printerName ?: state.printerNameDraft,
                printerMacDraft = selectedPrinter?.macAddress ?: state.printerMacDraft,
                printerTransportDraft = selectedPrinter?.transportKind?.name ?: state.printerTransportDraft,
                printerModelDraft = selectedPrinter?.printerModel ?: state.printerModelDraft,
                printerModelIdDraft = selectedPrinter?.printerModelId,
                printerProtocolVersionDraft = selectedPrinter?.protocolVersion,
                printerTaskModeDraft = selectedPrinter?.taskMode?.name ?: state.printerTaskModeDraft,
                printerTaskDraft = selectedPrinter?.printTask ?: state.printerTaskDraft,
                printerLabelTypeModeDraft = selectedPrinter?.labelTypeMode?.name ?: state.printerLabelTypeModeDraft,
                printerManualLabelTypeDraft = selectedPrinter?.manualLabelType?.toString()
                    ?: state.printerManualLabelTypeDraft,
                printerLabelWidthDraft = selectedTemplate?.labelWidthMm?.toString()
                    ?: selectedPrinter?.labelWidthMm?.toString()
                    ?: state.printerLabelWidthDraft,
                printerLabelHeightDraft = selectedTemplate?.labelHeightMm?.toString()
                    ?: selectedPrinter?.labelHeightMm?.toString()
                    ?: state.printerLabelHeightDraft,
                printerDpiDraft = selectedPrinter?.dpi?.toString() ?: state.printerDpiDraft,
                printerDensityDraft = selectedPrinter?.density?.toString() ?: state.printerDensityDraft,
                printerPaperOneCodeDraft = selectedTemplate?.paperOneCode ?: selectedPrinter?.paperOneCode ?: "",
                printerPaperSourceDraft = selectedTemplate?.paperSourceLabel
                    ?: selectedPrinter?.paperSourceLabel
                    ?: "",
                templates = stored.templates,
                selectedTemplateId = selectedTemplate?.id ?: stored.templates.firstOrNull()?.id,
                editingTemplateName = selectedTemplate?.templateName ?: "Default Template",
                editingTemplateWidthMm = selectedTemplate?.labelWidthMm?.toString() ?: "40",
                editingTemplateHeightMm = selectedTemplate?.labelHeightMm?.toString() ?: "30",
                editingTemplateElements = initialElements,
                selectedEditingElementId = initialElements.firstOrNull()?.id,
            )
            // Bindings are derived from the fully populated stored state and applied before the
            // setup stage.
            val withBindings = withStored.copy(
                availableBindingKeys = availableBindingKeysFor(withStored),
            )
            // The stage is chosen last, from the fully restored state. startupStageFor opens the
            // most advanced unlocked stage, so a fully set-up app starts on SALE_ITEMS.
            withBindings.copy(setupStage = startupStageFor(withBindings))
        }
        // Makes the printer's paper size equal to the template's, which printSelectionError
        // requires before printing. The call persists the printer and re-reads storage; it uses
        // the first printer when none is selected.
        if (selectedTemplate != null) {
            syncSelectedPrinterPaperSize(
                selectedTemplate.labelWidthMm,
                selectedTemplate.labelHeightMm,
                "Template:${selectedTemplate.templateName}",
            )
        }
        // Runs asynchronously. Until it finishes, the restored session is shown as if it were
        // valid; on failure it is cleared and the stage falls back.
        stored.session?.let { session ->
            validateSavedSession(session)
        }
        // Called last, so the restored printer drafts are already in state when the runtime
        // profile is built from them.
        maybeRunStartupPaperCheck()
    }

    /**
     * Maps the tag to either bg or en, so "  BG " becomes bg and "de" becomes en. The state
     * changes at once, while the storage write runs on the IO dispatcher.
     */
    fun setAppLanguage(languageTag: String) {
        // Only Bulgarian is kept as-is; every other tag falls back to English.
        val normalized = if (languageTag.trim().lowercase(Locale.ROOT) == "bg") "bg" else "en"
        // An unchanged tag returns early, so no storage write is made.
        if (_uiState.value.appLanguageTag == normalized) return
        _uiState.update { it.copy(appLanguageTag = normalized) }
        // Cancelling the previous write first means rapid switches leave only the latest write
        // pending. A write already running inside a blocking call is not interrupted by this
        // cancel.
        languagePersistenceJob?.cancel()
        languagePersistenceJob = viewModelScope.launch(Dispatchers.IO) {
            repository.setAppLanguageTag(normalized)
        }
    }

    /**
     * Revalidates a stored session by listing its stores. On success it keeps the stored store
     * when it still exists, otherwise takes the first one, then refreshes templates; a template
     * failure is tolerated and the stored templates are kept. If the store call fails, the stored
     * connection is wiped and the session is removed from state. The loading flag is set around
     * the whole sequence.
     */
    private fun validateSavedSession(session: IcashSessionData) {
        viewModelScope.launch {
            setLoading(true)
            // Only the store call decides whether the session is valid. Its exception is captured,
            // so exactly one of the two branches below runs.
            val storesResult = runCatching { repository.loadStores(session) }
            storesResult.onSuccess { stores ->
                val selectedStore = stores.firstOrNull { it.id == session.selectedStoreId }
                    ?: stores.firstOrNull()
                // With an empty store list no store is selected and the session stays as it was.
                // Otherwise updateSelectedStore returns the session with the chosen store.
                val refreshedSession = selectedStore?.let {
                    repository.updateSelectedStore(session, it)
                } ?: session
                // The template refresh is wrapped on its own, so its failure changes only the
                // status text.
                val templatesResult = runCatching { repository.refreshTemplatesFromMenu(refreshedSession) }
                // Storage is read again after the refresh. Its session wins over refreshedSession
                // when present, so anything the repository persisted during the refresh reaches
                // the state.
                val storedData = repository.loadStoredData()
                val finalSession = storedData.session ?: refreshedSession
                // If the template refresh failed, the templates already in storage are shown
                // instead.
                val finalTemplates = templatesResult.getOrDefault(storedData.templates)
                // The stored template selection is kept. Only when none is stored does the first
                // template become selected.
                val defaultTemplateId = storedData.selectedTemplateId ?: finalTemplates.firstOrNull()?.id
                _uiState.update { current ->
                    var state = current.copy(
                        errorMessage = null,
                        statusMessage = if (templatesResult.isSuccess) {
                            "Saved iCash session validated with /get-stores. Synced templates: ${finalTemplates.size}"
                        } else {
                            "Saved iCash validated. Template sync skipped: ${templatesResult.exceptionOrNull()?.message}"
                        },
                        session = finalSession,
                        stores = stores,
                        templates = finalTemplates,
                        selectedTemplateId = defaultTemplateId,
                    )
                    // Binding keys are taken from the new templates before the stage is chosen.
                    state = state.copy(availableBindingKeys = availableBindingKeysFor(state))
                    // startupStageFor can move the user forward here, for example to SALE_ITEMS,
                    // now that templates may have arrived.
                    state.copy(setupStage = startupStageFor(state))
                }
            }
            storesResult.onFailure { error ->
                repository.clearIcash()
                // The stored connection was cleared on the line above. The state drops the session
                // and stores, and fallbackStageFor then leaves any stage that the lost session had
                // unlocked.
                _uiState.update { current ->
                    val state = current.copy(
                        errorMessage = "Saved iCash session is no longer valid: ${error.message}",
                        statusMessage = null,
                        session = null,
                        stores = emptyList(),
                    )
                    state.copy(setupStage = fallbackStageFor(state))
                }
            }
            // Reached after whichever branch ran, clearing the shared loading flag.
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

    /**
     * Shared helper for the credential setters. Each setter replaces one field of the form draft
     * and leaves the session in state untouched.
     */
    private fun updateDraft(transform: (IcashCredentialsDraft) -> IcashCredentialsDraft) {
        _uiState.update { state ->
            state.copy(credentialsDraft = transform(state.credentialsDraft))
        }
    }

    /**
     * Opens a stage only when workflowState unlocks it; otherwise the stage stays and a lock
     * message names the missing step. Entering PRINTER or TEMPLATE always lands on its list step.
     * Entering SALE_ITEMS or PRINT also clears previous search results and the selection.
     */
    fun openStage(stage: SetupStage) {
        // Set inside the update lambda and acted on after it. This way the clearing, which is
        // itself a state update, runs outside the first transform.
        var shouldClearSaleSearch = false
        _uiState.update { state ->
            if (!canOpenStage(stage, state.workflowState)) {
                state.copy(errorMessage = stageLockMessage(stage))
            } else {
                shouldClearSaleSearch = stage == SetupStage.SALE_ITEMS || stage == SetupStage.PRINT
                state.copy(
                    errorMessage = null,
                    setupStage = stage,
                    printerSetupStep = if (stage == SetupStage.PRINTER) PrinterSetupStep.LIST else state.printerSetupStep,
                    templateBuilderStep = if (stage == SetupStage.TEMPLATE) TemplateBuilderStep.LIST else state.templateBuilderStep,
                )
            }
        }
        if (shouldClearSaleSearch) {
            clearSaleItemsForSearch()
        }
    }

    /**
     * Empties the result list, page, total, selected ids and copy counts, and puts a search prompt
     * in the status line.
     */
    private fun clearSaleItemsForSearch() {
        _uiState.update { state ->
            state.copy(
                errorMessage = null,
                statusMessage = "Search iCash sale items to load up to 10 results",
                saleItems = emptyList(),
                saleItemsPageIndex = 0,
                totalSaleItems = 0,
                selectedSaleItemIds = emptySet(),
                saleItemCopies = emptyMap(),
            )
        }
    }

    /**
     * Checks that all five connection fields are filled, then connects in the background. The
     * draft is read before launch, so edits made while connecting are not used. On success
     * templates are refreshed (a failure is tolerated), storage is re-read, and the user goes to
     * PRINTER unless fallbackStageFor moves them. On failure only the error is shown and the stage
     * is unchanged.
     */
    fun connectIcash() {
        val draft = _uiState.value.credentialsDraft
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
            // Any exception from connectIcash, including a failed store check, ends in onFailure
            // below.
            val result = runCatching { repository.connectIcash(draft) }
            result.onSuccess { connectResult ->
                val templatesResult = runCatching { repository.refreshTemplatesFromMenu(connectResult.session) }
                val refreshedData = repository.loadStoredData()
                // When the refresh failed, the stored templates stand in, so the list shows what
                // was already stored.
                val refreshedTemplates = if (templatesResult.isSuccess) {
                    templatesResult.getOrThrow()
                } else {
                    refreshedData.templates
                }
                // Keeps the stored template selection, else the first template. The result is null
                // when no templates exist.
                val selectedTemplateId = refreshedData.selectedTemplateId ?: refreshedTemplates.firstOrNull()?.id
                _uiState.update { current ->
                    val connected = current.copy(
                        errorMessage = null,
                        setupStage = SetupStage.PRINTER,
                        session = refreshedData.session ?: connectResult.session,
                        stores = connectResult.stores,
                        templates = refreshedTemplates,
                        selectedTemplateId = selectedTemplateId,
                        statusMessage = if (templatesResult.isSuccess) {
                            "iCash connected. /get-stores validation passed. Synced templates: ${refreshedTemplates.size}"
                        } else {
                            "iCash connected. Template sync skipped: ${templatesResult.exceptionOrNull()?.message}"
                        },
                    )
                    // Binding keys are computed before the stage. The PRINTER stage set above may
                    // be replaced there.
                    val withBindingKeys = connected.copy(availableBindingKeys = availableBindingKeysFor(connected))
                    withBindingKeys.copy(setupStage = fallbackStageFor(withBindingKeys))
                }
            }.onFailure { throwable ->
                _uiState.update {
                    it.copy(
                        statusMessage = null,
                        errorMessage = throwable.message ?: "Failed to connect to iCash",
                    )
                }
            }
            // Reached after the result handlers and clears the shared loading flag.
            setLoading(false)
        }
    }

    /**
     * Removes the connection synchronously. It stops any search, wipes stored credentials and
     * clears session state, then falls back to a stage that still opens. Templates, printers and
     * the sale-item selection in state are not touched here.
     */
    fun disconnectIcash() {
        saleItemsRefreshJob?.cancel()
        // Any operation load in flight holds a version of at least 1. After this reset its reply
        // no longer matches and is dropped, unless new loads bring the counter back to that same
        // number first.
        operationLoadRequestVersion = 0L
        repository.clearIcash()
        _uiState.update { current ->
            val cleared = current.copy(
                session = null,
                stores = emptyList(),
                saleItems = emptyList(),
                saleItemsPageIndex = 0,
                activeOperationLoadSource = OperationLoadSource.NONE,
                statusMessage = "iCash connection removed",
            )
            cleared.copy(setupStage = fallbackStageFor(cleared))
        }
    }

    /**
     * Reloads the store list for the current session and does nothing without one. The session is
     * captured before launch, and a failure leaves the old list in place.
     */
    fun refreshStores() {
        val session = _uiState.value.session ?: return
        viewModelScope.launch {
            setLoading(true)
            val result = runCatching { repository.loadStores(session) }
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

    /**
     * Selects a store synchronously. The call is ignored without a session or when the id is not
     * in the loaded list. The repository returns the session with the new store, and the result
     * list and total are emptied so no rows from the previous store stay visible.
     */
    fun selectStore(storeId: Int) {
        val state = uiState.value
        val session = state.session ?: return
        val store = state.stores.firstOrNull { it.id == storeId } ?: return
        val selectedSession = repository.updateSelectedStore(session, store)
        _uiState.update {
            it.copy(
                statusMessage = "Selected store: ${store.name}",
                errorMessage = null,
                session = selectedSession,
                saleItems = emptyList(),
                totalSaleItems = 0
            )
        }
    }

    /**
     * Reads the adapter state. When Bluetooth is off, it closes any open printer connection and
     * empties the device list, scan flag and pairing marker. When Bluetooth is on, these stay as
     * they are.
     */
    fun syncBluetoothState() {
        val enabled = repository.isBluetoothEnabled()
        if (!enabled) {
            repository.closePrinterConnection()
        }
        _uiState.update {
            it.copy(
                isBluetoothEnabled = enabled,
                bondedDevices = if (enabled) it.bondedDevices else emptyList(),
                isScanningNearbyDevices = if (enabled) it.isScanningNearbyDevices else false,
                pairingBluetoothAddress = if (enabled) it.pairingBluetoothAddress else null,
            )
        }
    }

    /**
     * A denied permission is handled like Bluetooth being off, with an explanatory error added. A
     * grant re-reads the real adapter state instead of assuming Bluetooth is on.
     */
    fun onBluetoothPermissionResult(granted: Boolean) {
        if (granted) {
            syncBluetoothState()
        } else {
            repository.closePrinterConnection()
            _uiState.update {
                it.copy(
                    bondedDevices = emptyList(),
                    isBluetoothEnabled = false,
                    pairingBluetoothAddress = null,
                    isScanningNearbyDevices = false,
                    statusMessage = null,
                    errorMessage = "Nearby devices permission is required to discover and pair NIIMBOT printers"
                )
            }
        }
    }

    /**
     * Handles the result of the enable request. Turning Bluetooth on clears the error and keeps
     * the device list; declining closes the printer connection and empties the list. Unlike
     * syncBluetoothState, it leaves the scan flag and pairing marker unchanged.
     */
    fun onBluetoothEnableResult(enabled: Boolean) {
        if (!enabled) {
            repository.closePrinterConnection()
        }
        _uiState.update {
            it.copy(
                isBluetoothEnabled = enabled,
                bondedDevices = if (enabled) it.bondedDevices else emptyList(),
                statusMessage = if (enabled) "Bluetooth enabled" else it.statusMessage,
                errorMessage = if (enabled) null else "Bluetooth must be enabled to discover NIIMBOT printers"
            )
        }
    }

    /**
     * Scans for nearby printers. With Bluetooth off it resets the Bluetooth fields and stops.
     * Otherwise it replaces any running scan and marks scanning; on success it shows the devices
     * found, and on failure it falls back to the already bonded devices. A cancellation that
     * arrives as a failure value is rethrown, so the job ends as cancelled instead of showing a
     * discovery error.
     */
    fun refreshBondedDevices() {
        if (!repository.isBluetoothEnabled()) {
            _uiState.update {
                it.copy(
                    bondedDevices = emptyList(),
                    isBluetoothEnabled = false,
                    isScanningNearbyDevices = false,
                    statusMessage = null,
                    errorMessage = "Bluetooth is disabled. Turn it on to discover nearby NIIMBOT printers.",
                    pairingBluetoothAddress = null
                )
            }
            return
        }

        // Cancelling first keeps at most one scan started from here running at a time.
        bluetoothDiscoveryJob?.cancel()
        bluetoothDiscoveryJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isBluetoothEnabled = true,
                    isScanningNearbyDevices = true,
                    errorMessage = null
                )
            }
            try {
                // fold handles the returned Result, so scan errors arrive as a failure value
                // rather than as a thrown exception.
                repository.scanNearbyNiimbotDevices().fold(
                    onSuccess = { devices ->
                        _uiState.update {
                            it.copy(
                                bondedDevices = devices,
                                isBluetoothEnabled = true,
                                errorMessage = null,
                                statusMessage = if (devices.isEmpty()) {
                                    "No nearby NIIMBOT printers found"
                                } else {
                                    "Found ${devices.size} nearby NIIMBOT printer(s)"
                                }
                            )
                        }
                    },
                    onFailure = { throwable ->
                        if (throwable is CancellationException) throw throwable
                        // Fall back to the already bonded devices when the scan fails
                        _uiState.update {
                            it.copy(
                                bondedDevices = repository.getBondedBluetoothDevices(),
                                isBluetoothEnabled = repository.isBluetoothEnabled(),
                                statusMessage = null,
                                errorMessage = "Bluetooth discovery failed: ${throwable.message}"
                            )
                        }
                    }
                )
            } finally {
                // Runs after success, failure and cancellation alike, so the scanning flag is
                // always reset by this job.
                _uiState.update { it.copy(isScanningNearbyDevices = false) }
            }
        }
    }

    /**
     * Teardown when the app closes. It stops the search and print jobs and any Bluetooth scan or
     * pairing, then closes the printer connection.
     */
    fun onApplicationClosing() {
        saleItemsRefreshJob?.cancel()
        printJob?.cancel()
        cancelBluetoothOperations()
        repository.closePrinterConnection()
    }

    /**
     * Copies a chosen device into the printer drafts. If the catalog recognises the model from the
     * device name, that model's task, dpi, default density and default label size fill the drafts,
     * including the template size drafts. An unrecognised name changes only name, address and
     * transport.
     */
    fun applyBluetoothDevice(device: BluetoothPrinterDevice) {
        _uiState.update {
            // Prefill the printer drafts from the model detected in the device name, if known
            val detectedModel = NiimbotModelCatalog.detectModelFromDeviceName(device.name)
            // Capabilities are looked up only for a detected model. When the catalog has no entry
            // for it, they are null and the old drafts stay.
            val capabilities = detectedModel?.let(NiimbotModelCatalog::capabilitiesForModel)
            it.copy(
                printerNameDraft = device.name,
                printerMacDraft = device.address,
                printerTransportDraft = device.transportKind.name,
                printerModelDraft = detectedModel ?: it.printerModelDraft,
                printerTaskDraft = capabilities?.defaultTask?.name ?: it.printerTaskDraft,
                printerDpiDraft = capabilities?.dpi?.toString() ?: it.printerDpiDraft,
                printerDensityDraft = capabilities?.densityDefault?.toString() ?: it.printerDensityDraft,
                printerLabelWidthDraft = capabilities?.defaultWidthMm?.toString() ?: it.printerLabelWidthDraft,
                printerLabelHeightDraft = capabilities?.defaultHeightMm?.toString() ?: it.printerLabelHeightDraft,
                editingTemplateWidthMm = capabilities?.defaultWidthMm?.toString() ?: it.editingTemplateWidthMm,
                editingTemplateHeightMm = capabilities?.defaultHeightMm?.toString() ?: it.editingTemplateHeightMm
            )
        }
    }

    /**
     * Pairs with a classic device, or skips pairing for BLE, then fills the drafts from the
     * device, marks it paired in the device list and starts paper detection. Any previous pairing
     * job is cancelled first. pairingBluetoothAddress marks the device in progress and is cleared
     * in finally, whatever the outcome.
     */
    fun useBluetoothDeviceAndDetectPaper(device: BluetoothPrinterDevice) {
        bluetoothPairingJob?.cancel()
        bluetoothPairingJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    pairingBluetoothAddress = device.address,
                    errorMessage = null,
                    statusMessage = if (device.isPaired) {
                        "Connecting to ${device.name}"
                    } else {
                        "Pairing with ${device.name}"
                    }
                )
            }
            try {
                // Bluetooth LE devices skip pairing
                val pairingResult = if (device.transportKind == PrinterTransportKind.BLUETOOTH_LE) {
                    Result.success(Unit)
                } else {
                    // Classic devices go through the repository's pairing call, which reports
                    // failure as a Result value.
                    repository.pairBluetoothPrinter(device.address)
                }
                pairingResult
                    .onSuccess {
                        // isPaired is forced to true on the copy, so the drafts describe the
                        // now-paired device.
                        applyBluetoothDevice(device.copy(isPaired = true))
                        _uiState.update {
                            it.copy(
                                errorMessage = null,
                                statusMessage = "Paired with ${device.name}",
                                bondedDevices = it.bondedDevices.map { item ->
                                    if (item.address.equals(device.address, true)) {
                                        item.copy(isPaired = true)
                                    } else {
                                        item
                                    }
                                }
                            )
                        }
                        // autoDetectPaperFromPrinter launches its own coroutine in viewModelScope.
                        // Cancelling this pairing job afterwards does not stop the paper read.
                        autoDetectPaperFromPrinter()
                    }
                    .onFailure { error ->
                        if (error is CancellationException) {
                            // Rethrowing keeps a cancelled pairing from being reported as a
                            // pairing error.
                            throw error
                        }
                        _uiState.update {
                            it.copy(
                                errorMessage = "Bluetooth pairing failed: ${error.message}",
                                statusMessage = null
                            )
                        }
                    }
            } finally {
                // Runs after success, failure or cancellation, so this job always clears its
                // in-progress marker.
                _uiState.update {
                    it.copy(pairingBluetoothAddress = null)
                }
            }
        }
    }

    /**
     * Stops scanning and pairing, drops both job references and clears their UI flags at once. It
     * does not wait for the cancelled jobs to reach their finally blocks.
     */
    fun cancelBluetoothOperations() {
        bluetoothDiscoveryJob?.cancel()
        bluetoothDiscoveryJob = null
        bluetoothPairingJob?.cancel()
        bluetoothPairingJob = null
        _uiState.update {
            it.copy(
                isScanningNearbyDevices = false,
                pairingBluetoothAddress = null
            )
        }
    }

    /**
     * Typing a name re-resolves the model. A name the catalog recognises overrides the model
     * draft; otherwise the current draft stays, or D11 when it is blank. Unless the task mode is
     * MANUAL, the task draft becomes the catalog's task for that model.
     */
    fun updatePrinterName(value: String) {
        _uiState.update {
            val resolvedModel = resolveAutoModel(value, it.printerModelDraft)
            val defaultTask = NiimbotModelCatalog.resolvePrintTask(resolvedModel, NiimbotPrintTask.AUTO).name
            it.copy(
                printerNameDraft = value,
                printerModelDraft = resolvedModel,
                printerTaskDraft = if (it.printerTaskModeDraft == "MANUAL") {
                    it.printerTaskDraft
                } else {
                    defaultTask
                }
            )
        }
    }

    fun updatePrinterMac(value: String) {
        _uiState.update {
            it.copy(printerMacDraft = value)
        }
    }

    /**
     * Switches the form to USB and uses the literal USB as the address placeholder that
     * savePrinterDraft and selectBluetoothPrinterTransport check for. Any open printer connection
     * is closed first.
     */
    fun selectUsbPrinterTransport() {
        repository.closePrinterConnection()
        _uiState.update {
            it.copy(
                printerTransportDraft = "USB",
                printerMacDraft = "USB"
            )
        }
    }

    /**
     * Only undoes the USB placeholder: when the address draft is anything other than USB, the
     * state is returned unchanged. Otherwise it restores the selected saved printer's address,
     * unless that is USB too, in which case the address is left empty to fill in.
     */
    fun selectBluetoothPrinterTransport() {
        _uiState.update {
            if (!it.printerMacDraft.equals("USB", true)) {
                return@update it
            }
            val savedPrinterMac = it.printers
                .firstOrNull { printer -> printer.id == it.selectedPrinterId }
                ?.macAddress
                ?.takeUnless { mac -> mac.equals("USB", true) }
                .orEmpty()
            it.copy(
                printerTransportDraft = "BLUETOOTH_CLASSIC",
                printerMacDraft = savedPrinterMac
            )
        }
    }

    /**
     * A model the catalog knows replaces the draft with the catalog's own spelling and resets dpi
     * and density to its defaults. The task follows the model unless the mode is MANUAL, and
     * becomes AUTO when the model has no default task. An unknown model is stored as typed and
     * nothing else changes.
     */
    fun updatePrinterModel(value: String) {
        _uiState.update {
            val capabilities = NiimbotModelCatalog.capabilitiesForModel(value)
            if (capabilities == null) {
                it.copy(printerModelDraft = value)
            } else {
                val nextTask = if (it.printerTaskModeDraft == "MANUAL") {
                    it.printerTaskDraft
                } else {
                    capabilities.defaultTask?.name ?: "AUTO"
                }
                it.copy(
                    printerModelDraft = capabilities.model,
                    printerDpiDraft = capabilities.dpi.toString(),
                    printerDensityDraft = capabilities.densityDefault.toString(),
                    printerTaskDraft = nextTask
                )
            }
        }
    }

    /**
     * Choosing AUTO in any letter case switches the mode to AUTO. Any other value switches the
     * mode to MANUAL and becomes the task draft as given.
     */
    fun updatePrinterTask(value: String) {
        _uiState.update {
            it.copy(
                printerTaskModeDraft = if (value.equals("AUTO", true)) "AUTO" else "MANUAL",
                printerTaskDraft = value
            )
        }
    }

    fun updatePrinterLabelTypeMode(value: String) {
        _uiState.update {
            it.copy(printerLabelTypeModeDraft = value)
        }
    }

    // --- Printer field updaters ---
    // Each one updates ONLY the printer form state (labelType, width, height, etc).

    fun updatePrinterManualLabelType(value: String) {
        _uiState.update { it.copy(printerManualLabelTypeDraft = value) }
    }

    fun updatePrinterWidth(value: String) {
        _uiState.update { it.copy(printerLabelWidthDraft = value) }
    }

    fun updatePrinterHeight(value: String) {
        _uiState.update { it.copy(printerLabelHeightDraft = value) }
    }

    fun updatePrinterDpi(value: String) {
        _uiState.update { it.copy(printerDpiDraft = value) }
    }

    fun updatePrinterDensity(value: String) {
        _uiState.update { it.copy(printerDensityDraft = value) }
    }

    fun updatePrinterPaperOneCode(value: String) {
        _uiState.update { it.copy(printerPaperOneCodeDraft = value) }
    }

    // --- Paper auto-detect from printer RFID ---

    fun autoDetectPaperFromPrinter() {
        // Reads the RFID tag of the loaded paper through the runtime printer profile, which
        // combines the drafts with the saved printer. It needs an unlocked printer stage and an
        // address. A known consumables type preselects the manual label type. Each one-code
        // candidate from the tag is then looked up in turn, and the first that resolves sets the
        // paper size on both printer and template. Each early exit clears the loading flag itself.
        val state = _uiState.value
        if (!state.workflowState.canOpenPrinterSetup) {
            _uiState.update { it.copy(errorMessage = "Connect iCash first") }
            return
        }

        // Unsaved draft values are used, so detection also works for a printer still being set up
        // in the form.
        val runtimeProfile = runtimePrinterProfile(state)
        if (runtimeProfile == null || runtimeProfile.macAddress.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Select a printer or enter a valid MAC address first") }
            return
        }

        viewModelScope.launch {
            setLoading(true)
            // Returns a Result instead of throwing, so a failed read is handled by the isFailure
            // branch.
            val rfidResult = repository.readPrinterPaperRfid(runtimeProfile)
            if (rfidResult.isFailure) {
                _uiState.update {
                    it.copy(
                        errorMessage = "Failed to read paper RFID from printer: ${rfidResult.exceptionOrNull()?.message}",
                        statusMessage = null,
                    )
                }
                setLoading(false)
                return@launch
            }
            val rfid = rfidResult.getOrThrow()

            // Preselect the label type when the tag reports a known consumables type.
            if (NiimbotLabelType.fromProtocolValue(rfid.consumablesType) != null) {
                // This runs before the tag-present check, so a valid type in the reply updates the
                // draft even when the next check stops the method.
                _uiState.update { it.copy(printerManualLabelTypeDraft = rfid.consumablesType.toString()) }
            }

            // Without a tag there is no code to look up, so the method stops with an error.
            if (!rfid.tagPresent) {
                _uiState.update {
                    it.copy(
                        errorMessage = "No NIIMBOT RFID paper detected. Insert a tagged roll and try again.",
                        statusMessage = null,
                    )
                }
                setLoading(false)
                return@launch
            }

            // A bar code and a serial can each yield several candidate codes; an empty list means
            // neither gave anything usable.
            val candidates = extractRfidOneCodeCandidates(rfid.barCode, rfid.serialNumber)
            if (candidates.isEmpty()) {
                _uiState.update {
                    it.copy(
                        errorMessage = "RFID tag read succeeded, but no usable paper code was found.",
                        statusMessage = null,
                    )
                }
                setLoading(false)
                return@launch
            }

            var resolvedOneCode: String? = null
            var resolvedPaper: PaperSizeInfo? = null
            var lastError: Throwable? = null

            // Candidates are tried in order, and the loop stops at the first successful lookup.
            // Only failures set lastError, so it holds the error of the latest code that failed.
            for (candidate in candidates) {
                val paperResult = runCatching { repository.fetchPaperSizeByOneCode(candidate) }
                if (paperResult.isSuccess) {
                    resolvedOneCode = candidate
                    resolvedPaper = paperResult.getOrNull()
                    break
                } else {
                    lastError = paperResult.exceptionOrNull()
                }
            }

            val paper = resolvedPaper
            val oneCode = resolvedOneCode
            if (paper != null && oneCode != null) {
                // The source label records where the size came from. With a tag UUID it starts
                // with RFID, a colon and the first eight UUID characters; without one it is just
                // RFID. The lookup's own label is appended after a plus sign.
                val sourcePrefix = "RFID" + (if (rfid.uuid.isNotBlank()) ":${rfid.uuid.take(8)}" else "")
                applyPaperSizeToPrinterAndTemplate(
                    widthMm = paper.widthMm,
                    heightMm = paper.heightMm,
                    oneCode = oneCode,
                    sourceLabel = "$sourcePrefix + ${paper.sourceLabel}",
                    status = "Paper auto-detected: ${paper.widthMm}x${paper.heightMm}mm",
                )
            } else {
                // Lists every candidate that was tried. trim removes the trailing space left when
                // there is no lookup error message.
                _uiState.update {
                    it.copy(
                        errorMessage = "RFID was read, but paper lookup failed for detected codes: ${candidates.joinToString(", ")}. ${lastError?.message.orEmpty()}".trim(),
                        statusMessage = null,
                    )
                }
            }

            setLoading(false)
        }
    }

    /**
     * Manual fallback to RFID. It looks up the typed paper one-code and, on success, applies the
     * returned size, code and source label to printer and template the same way automatic
     * detection does. Blank input is rejected before any request.
     */
    fun loadPaperSizeFromNfs() {
        val code = uiState.value.printerPaperOneCodeDraft.trim()
        if (code.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Enter paper one-code for manual fallback") }
            return
        }
        viewModelScope.launch {
            setLoading(true)
            runCatching { repository.fetchPaperSizeByOneCode(code) }
                .onSuccess { info ->
                    applyPaperSizeToPrinterAndTemplate(info.widthMm, info.heightMm, info.oneCode, info.sourceLabel, "NFS paper size loaded: ${info.widthMm}x${info.heightMm}mm")
                }
                .onFailure { throwable ->
                    _uiState.update {
                        it.copy(
                            errorMessage = "Failed to load paper size from NFS: ${throwable.message}",
                            statusMessage = null,
                        )
                    }
                }
            setLoading(false)
        }
    }

    fun openPrinterListFlow() {
        _uiState.update { it.copy(errorMessage = null, printerSetupStep = PrinterSetupStep.LIST) }
    }

    /**
     * Resets every printer draft to the defaults for a new printer and opens the editor. The label
     * size is the only value carried over: existing width and height drafts stay, and blank ones
     * become 40 and 30 mm.
     */
    fun startAddPrinterFlow() {
        _uiState.update {
            val defaultWidth = it.printerLabelWidthDraft.ifBlank { "40" }
            val defaultHeight = it.printerLabelHeightDraft.ifBlank { "30" }
            it.copy(
                printerNameDraft = "",
                printerMacDraft = "",
                printerTransportDraft = "BLUETOOTH_CLASSIC",
                printerModelDraft = "D11",
                printerModelIdDraft = null,
                printerProtocolVersionDraft = null,
                printerTaskModeDraft = "AUTO",
                printerTaskDraft = "AUTO",
                printerLabelTypeModeDraft = "AUTO",
                printerManualLabelTypeDraft = "1",
                printerLabelWidthDraft = defaultWidth,
                printerLabelHeightDraft = defaultHeight,
                printerDpiDraft = "203",
                printerDensityDraft = "2",
                printerPaperOneCodeDraft = "",
                printerPaperSourceDraft = "",
                printerSetupStep = PrinterSetupStep.EDITOR,
                errorMessage = null,
            )
        }
    }

    /**
     * Loads the printer into the drafts through selectPrinter, which also persists it as selected
     * and closes the previous printer's connection, then opens the editor.
     */
    fun editPrinterFlow(printerId: String) {
        selectPrinter(printerId)
        _uiState.update { it.copy(errorMessage = null, printerSetupStep = PrinterSetupStep.EDITOR) }
    }

    /**
     * Validates the form, builds a PrinterProfile and saves it only after a live test succeeds.
     * The test returns the printer's identity, whose model, model id, protocol version and label
     * type replace the typed values, and the task is resolved again for the identified model. A
     * model with no verified automatic task is refused, except K3 over USB; in that case the
     * identified values go into the drafts so a task can be chosen.
     */
    fun savePrinterDraft() {
        if (!uiState.value.workflowState.canOpenPrinterSetup) {
            _uiState.update {
                it.copy(
                    errorMessage = "Connect iCash first"
                )
            }
            return
        }
        val state = uiState.value
        // Numeric fields are parsed here. Any non-number, including an empty draft, fails the
        // check below.
        val width = state.printerLabelWidthDraft.toIntOrNull()
        val height = state.printerLabelHeightDraft.toIntOrNull()
        val dpi = state.printerDpiDraft.toIntOrNull()
        val density = state.printerDensityDraft.toIntOrNull()
        if (
            state.printerNameDraft.isBlank() ||
            state.printerMacDraft.isBlank() ||
            width == null ||
            height == null ||
            dpi == null ||
            density == null
        ) {
            _uiState.update { it.copy(errorMessage = "Printer name, MAC, size, DPI and density are required") }
            return
        }
        val selected = selectedPrinter(state)
        // For an already saved printer, its stored model is the fallback. The name still wins when
        // the catalog recognises it.
        val resolvedModel = resolveAutoModel(state.printerNameDraft, selected?.printerModel ?: state.printerModelDraft)
        // An unrecognised mode string counts as AUTO.
        val taskMode = PrinterTaskMode.values().find { it.name.equals(state.printerTaskModeDraft, true) }
            ?: PrinterTaskMode.AUTO
        val requestedTask = if (taskMode == PrinterTaskMode.MANUAL) {
            NiimbotPrintTask.fromPersisted(state.printerTaskDraft)
        } else {
            NiimbotPrintTask.AUTO
        }
        // The catalog turns the requested task into a concrete one for this model and protocol
        // version. With AUTO, the result depends on what the catalog knows about the model.
        val resolvedTask = NiimbotModelCatalog.resolvePrintTask(
            resolvedModel,
            requestedTask,
            state.printerProtocolVersionDraft
        )
        // An explicit transport draft wins. Otherwise the USB placeholder address means USB, and
        // any other address means classic Bluetooth.
        val typedTransport = PrinterTransportKind.values().find { it.name.equals(state.printerTransportDraft, true) }
            ?: if (state.printerMacDraft.equals("USB", ignoreCase = true)) {
                PrinterTransportKind.USB
            } else {
                PrinterTransportKind.BLUETOOTH_CLASSIC
            }
        // Density is clamped to the model's allowed range before the test.
        val resolvedDensity = NiimbotModelCatalog.clampDensity(resolvedModel, density)
        // Blank paper code and source become null. A label type that the protocol does not
        // recognise, or that is not a number, is saved as 1.
        val profile = PrinterProfile(
            printerName = state.printerNameDraft.trim(),
            macAddress = state.printerMacDraft.trim(),
            transportKind = typedTransport,
            printerModel = resolvedModel,
            printerModelId = state.printerModelIdDraft,
            protocolVersion = state.printerProtocolVersionDraft,
            taskMode = taskMode,
            printTask = resolvedTask.name,
            labelTypeMode = PrinterLabelTypeMode.values()
                .find { it.name.equals(state.printerLabelTypeModeDraft, true) }
                ?: PrinterLabelTypeMode.AUTO,
            manualLabelType = state.printerManualLabelTypeDraft
                .toIntOrNull()
                ?.takeIf { NiimbotLabelType.fromProtocolValue(it) != null }
                ?: 1,
            labelWidthMm = width,
            labelHeightMm = height,
            dpi = dpi,
            density = resolvedDensity,
            paperOneCode = state.printerPaperOneCodeDraft.trim().ifBlank { null },
            paperSourceLabel = state.printerPaperSourceDraft.trim().ifBlank { null }
        )
        viewModelScope.launch {
            setLoading(true)
            // testPrinter returns the printer's identity as a Result. On failure the form stays
            // open and shows the error.
            val testResult = repository.testPrinter(profile)
            if (testResult.isFailure) {
                _uiState.update {
                    it.copy(
                        errorMessage = "Printer test failed: ${testResult.exceptionOrNull()?.message}",
                        statusMessage = null
                    )
                }
                setLoading(false)
                return@launch
            }
            val identity = testResult.getOrThrow()
            // The identified model is preferred. The profile's model is used when the printer does
            // not report one.
            val identifiedModel = identity.model ?: profile.printerModel
            // Resolved against the identified model and its protocol version, so a task chosen for
            // the typed model can change here.
            val identifiedTask = NiimbotModelCatalog.resolvePrintTask(
                model = identifiedModel,
                requestedTask = if (profile.taskMode == PrinterTaskMode.MANUAL) {
                    NiimbotPrintTask.fromPersisted(profile.printTask)
                } else {
                    NiimbotPrintTask.AUTO
                },
                protocolVersion = identity.protocolVersion
            )
            // Only K3 models over USB are accepted without a verified automatic task.
            if (
                identifiedTask == NiimbotPrintTask.AUTO &&
                !(
                    profile.transportKind == PrinterTransportKind.USB &&
                        NiimbotModelCatalog.normalizeModel(identifiedModel) in setOf("K3", "K3_W")
                )
            ) {
                _uiState.update {
                    it.copy(
                        errorMessage = "Connected to $identifiedModel, but it has no verified automatic task. " +
                            "Select a task manually and test again.",
                        statusMessage = null,
                        printerModelDraft = identifiedModel,
                        printerModelIdDraft = identity.modelId,
                        printerProtocolVersionDraft = identity.protocolVersion
                    )
                }
                setLoading(false)
                return@launch
            }
            // The catalog's dpi for the identified model replaces the typed dpi, and density is
            // clamped again for that model.
            val identifiedCapabilities = NiimbotModelCatalog.capabilitiesForModel(identifiedModel)
            val savedProfile = profile.copy(
                printerModel = identifiedModel,
                printerModelId = identity.modelId ?: profile.printerModelId,
                protocolVersion = identity.protocolVersion ?: profile.protocolVersion,
                printTask = identifiedTask.name,
                manualLabelType = identity.labelType ?: profile.manualLabelType,
                dpi = identifiedCapabilities?.dpi ?: profile.dpi,
                density = NiimbotModelCatalog.clampDensity(identifiedModel, profile.density)
            )
            // The printer is saved first, then storage is re-read so the printer list in state
            // matches what was persisted.
            repository.savePrinter(savedProfile)
            val storedAfterSave = repository.loadStoredData()
            _uiState.update {
                val updated = it.copy(
                    errorMessage = null,
                    statusMessage = "Printer saved and tested: ${savedProfile.printerName}",
                    setupStage = SetupStage.PRINTER,
                    printers = storedAfterSave.printers, selectedPrinterId = savedProfile.id,
                    printerModelDraft = savedProfile.printerModel,
                    printerModelIdDraft = savedProfile.printerModelId,
                    printerProtocolVersionDraft = savedProfile.protocolVersion,
                    printerTaskDraft = savedProfile.printTask,
                    printerManualLabelTypeDraft = savedProfile.manualLabelType.toString(),
                    printerSetupStep = PrinterSetupStep.LIST,
                    printerLabelWidthDraft = width.toString(),
                    printerLabelHeightDraft = height.toString()
                )
                // Stage PRINTER was set just above; fallbackStageFor keeps it while the printer
                // stage is open. The size drafts are written back from the parsed width and
                // height.
                updated.copy(setupStage = fallbackStageFor(updated))
            }
            setLoading(false)
        }
    }

    /**
     * Closes the printer's connection before deleting it. Both the printer list and the new
     * selected id are then taken from storage, so the repository decides what becomes selected
     * after removal. fallbackStageFor leaves the current stage if it no longer opens.
     */
    fun removePrinter(printerId: String) {
        val printer = uiState.value.printers.firstOrNull { it.id == printerId }
        if (printer != null) {
            repository.closePrinterConnection(printer.macAddress)
        }
        repository.removePrinter(printerId)
        val stored = repository.loadStoredData()
        _uiState.update {
            val updated = it.copy(errorMessage = null, statusMessage = "Printer removed", printers = stored.printers,
                selectedPrinterId = stored.selectedPrinterId,
                printerSetupStep = PrinterSetupStep.LIST)
            updated.copy(setupStage = fallbackStageFor(updated))
        }
    }

    /**
     * Closes the old connection only when the choice really changes, so selecting the same printer
     * again keeps its link. The selection is persisted, and the drafts and template size drafts
     * take the printer's values. An id not in the list still becomes selectedPrinterId while the
     * drafts stay as they were, except model id and protocol version, which become null.
     */
    fun selectPrinter(printerId: String) {
        val previousPrinter = selectedPrinter(uiState.value)
        if (previousPrinter?.id != printerId) {
            previousPrinter?.let { repository.closePrinterConnection(it.macAddress) }
        }
        repository.setSelectedPrinter(printerId)
        val selected = uiState.value.printers.firstOrNull { it.id == printerId }
        _uiState.update {
            it.copy(
                selectedPrinterId = printerId,
                printerNameDraft = selected?.printerName ?: it.printerNameDraft,
                printerMacDraft = selected?.macAddress ?: it.printerMacDraft,
                printerTransportDraft = selected?.transportKind?.name ?: it.printerTransportDraft,
                printerModelDraft = selected?.printerModel ?: it.printerModelDraft,
                printerModelIdDraft = selected?.printerModelId,
                printerProtocolVersionDraft = selected?.protocolVersion,
                printerTaskModeDraft = selected?.taskMode?.name ?: it.printerTaskModeDraft,
                printerTaskDraft = selected?.printTask ?: it.printerTaskDraft,
                printerLabelTypeModeDraft = selected?.labelTypeMode?.name ?: it.printerLabelTypeModeDraft,
                printerManualLabelTypeDraft = selected?.manualLabelType?.toString() ?: it.printerManualLabelTypeDraft,
                printerLabelWidthDraft = selected?.labelWidthMm?.toString() ?: it.printerLabelWidthDraft,
                printerLabelHeightDraft = selected?.labelHeightMm?.toString() ?: it.printerLabelHeightDraft,
                printerDpiDraft = selected?.dpi?.toString() ?: it.printerDpiDraft,
                printerDensityDraft = selected?.density?.toString() ?: it.printerDensityDraft,
                printerPaperOneCodeDraft = selected?.paperOneCode ?: it.printerPaperOneCodeDraft,
                printerPaperSourceDraft = selected?.paperSourceLabel ?: it.printerPaperSourceDraft,
                editingTemplateWidthMm = selected?.labelWidthMm?.toString() ?: it.editingTemplateWidthMm,
                editingTemplateHeightMm = selected?.labelHeightMm?.toString() ?: it.editingTemplateHeightMm,
            )
        }
    }

    /**
     * Resets the editor to a new, unsaved template. With no editing id, saving creates a fresh id.
     * The name follows the current count, so with two templates it is Template 3. The size comes
     * from the selected printer's label, or stays as the current editor size without a printer,
     * and the default element set is loaded.
     */
    fun startNewTemplate() {
        val selectedPrinter = selectedPrinter(uiState.value)
        val freshElements = DEFAULT_TEMPLATE_ELEMENTS
        _uiState.update {
            val withNewTemplate = it.copy(
                errorMessage = null,
                editingTemplateId = null,
                editingTemplateName = "Template ${it.templates.size + 1}",
                editingTemplateWidthMm = selectedPrinter?.labelWidthMm?.toString() ?: it.editingTemplateWidthMm,
                editingTemplateHeightMm = selectedPrinter?.labelHeightMm?.toString() ?: it.editingTemplateHeightMm,
                editingTemplateElements = freshElements,
                selectedEditingElementId = freshElements.firstOrNull()?.id,
            )
            // Binding keys depend on the freshly reset template state.
            withNewTemplate.copy(
                availableBindingKeys = availableBindingKeysFor(withNewTemplate),
            )
        }
    }

    /**
     * Resets the editor, then opens the details step.
     */
    fun startNewTemplateFlow() {
        startNewTemplate()
        _uiState.update {
            it.copy(
                templateBuilderStep = TemplateBuilderStep.DETAILS,
            )
        }
    }

    /**
     * openTemplate returns without a change for an unknown id, but the step still moves to
     * DETAILS.
     */
    fun editTemplateFlow(templateId: String) {
        openTemplate(templateId)
        _uiState.update {
            it.copy(
                templateBuilderStep = TemplateBuilderStep.DETAILS,
            )
        }
    }

    /**
     * Like editTemplateFlow, but opens straight in the design step.
     */
    fun previewTemplateFlow(templateId: String) {
        openTemplate(templateId)
        _uiState.update {
            it.copy(
                errorMessage = null,
                templateBuilderStep = TemplateBuilderStep.DESIGN,
            )
        }
    }

    /**
     * Returns to the list. The element selection is cleared, while the editor's elements stay in
     * state.
     */
    fun openTemplateListFlow() {
        _uiState.update {
            it.copy(
                errorMessage = null,
                selectedEditingElementId = null,
                templateBuilderStep = TemplateBuilderStep.LIST,
            )
        }
    }

    /**
     * Pulls templates from the remote menu using the session in state, even when that session is
     * null. On success the stored selection is kept, or the first template is chosen. An empty
     * result adds the session's warehouse id and user id to the status line.
     */
    fun refreshTemplatesFromMenu() {
        viewModelScope.launch {
            setLoading(true)
            runCatching {
                // The session is read when the coroutine runs, not when the method is called.
                repository.refreshTemplatesFromMenu(uiState.value.session)
            }.onSuccess { refreshed ->
                val storedData = repository.loadStoredData()
                // The stored selection wins. Only when none is stored does the first refreshed
                // template become selected.
                val selectedTemplateId = storedData.selectedTemplateId ?: refreshed.firstOrNull()?.id
                _uiState.update {
                    val session = storedData.session ?: it.session
                    val warehouseId = session?.warehouseId
                    val userId = session?.userId
                    val withTemplates = it.copy(
                        errorMessage = null,
                        statusMessage = if (refreshed.isEmpty()) {
                            "Templates refreshed: 0 (WH=$warehouseId, User=$userId)"
                        } else {
                            "Templates refreshed: ${refreshed.size}"
                        },
                        session = session,
                        templates = refreshed,
                        selectedTemplateId = selectedTemplateId,
                    )
                    // Binding keys and the setup stage are derived from the refreshed state.
                    val withBindings = withTemplates.copy(
                        availableBindingKeys = availableBindingKeysFor(withTemplates),
                    )
                    // The stage is computed after the binding keys.
                    withBindings.copy(
                        setupStage = fallbackStageFor(withBindings),
                    )
                }
            }.onFailure {
                _uiState.update { state ->
                    state.copy(
                        errorMessage = "Template refresh failed: ${it.message}",
                        statusMessage = null,
                    )
                }
            }
            setLoading(false)
        }
    }

    /**
     * Requires a name and positive whole-number sizes before entering the designer. It then fits
     * every element into the new size at the current dpi and selects the first element. Zero or
     * negative sizes are rejected here, while saveEditingTemplate only requires numbers.
     */
    fun continueTemplateToDesigner() {
        val state = uiState.value
        val widthMm = state.editingTemplateWidthMm.toIntOrNull()
        val heightMm = state.editingTemplateHeightMm.toIntOrNull()
        if (state.editingTemplateName.isBlank() || widthMm == null || heightMm == null || widthMm <= 0 || heightMm <= 0) {
            _uiState.update { it.copy(errorMessage = "Template name and valid positive size are required") }
            return
        }
        // Uses the editor's current elements, with dpi from the selected printer, then the dpi
        // draft, then 203.
        val normalizedElements = normalizeTemplateElementsForSize(state.editingTemplateElements, widthMm, heightMm, state)
        _uiState.update {
            it.copy(
                errorMessage = null,
                editingTemplateElements = normalizedElements,
                selectedEditingElementId = normalizedElements.firstOrNull()?.id,
                templateBuilderStep = TemplateBuilderStep.DESIGN,
            )
        }
    }

    fun backToTemplateDetails() {
        _uiState.update {
            it.copy(
                errorMessage = null,
                templateBuilderStep = TemplateBuilderStep.DETAILS,
            )
        }
    }

    /**
     * Loads a saved template into the editor and makes it the selected template, both in storage
     * and in state. The paper code and source drafts follow the template when it has them. The
     * selected printer is then resized to the template's size and persisted, so the two sizes
     * match for printing.
     */
    fun openTemplate(templateId: String) {
        val template = uiState.value.templates.firstOrNull { it.id == templateId } ?: return
        repository.setSelectedTemplate(templateId)
        _uiState.update { state ->
            val opened = state.copy(
                errorMessage = null,
                editingTemplateId = template.id,
                editingTemplateName = template.templateName,
                editingTemplateWidthMm = template.labelWidthMm.toString(),
                editingTemplateHeightMm = template.labelHeightMm.toString(),
                editingTemplateElements = template.elements,
                selectedEditingElementId = template.elements.firstOrNull()?.id,
                selectedTemplateId = template.id,
                printerPaperOneCodeDraft = template.paperOneCode ?: state.printerPaperOneCodeDraft,
                printerPaperSourceDraft = template.paperSourceLabel ?: state.printerPaperSourceDraft,
            )
            // Binding keys are derived from the state that already holds the opened template.
            opened.copy(availableBindingKeys = availableBindingKeysFor(opened))
        }
        syncSelectedPrinterPaperSize(
            template.labelWidthMm,
            template.labelHeightMm,
            "Template:${template.templateName}",
        )
    }

    fun updateEditingTemplateName(value: String) {
        _uiState.update { it.copy(editingTemplateName = value) }
    }

    /**
     * The width draft is shared: changing the template width also changes the printer width draft,
     * so the printer form shows the same size. The height setter below does the same.
     */
    fun updateEditingTemplateWidth(value: String) {
        _uiState.update {
            it.copy(
                printerLabelWidthDraft = value,
                editingTemplateWidthMm = value,
            )
        }
    }

    fun updateEditingTemplateHeight(value: String) {
        _uiState.update {
            it.copy(
                printerLabelHeightDraft = value,
                editingTemplateHeightMm = value,
            )
        }
    }

    fun updateElementType(value: TemplateElementType) {
        _uiState.update { it.copy(elementTypeDraft = value) }
    }

    fun updateElementX(value: String) {
        _uiState.update { it.copy(elementXDraft = value) }
    }

    fun updateElementY(value: String) {
        _uiState.update { it.copy(elementYDraft = value) }
    }

    fun updateElementWidth(value: String) {
        _uiState.update { it.copy(elementWidthDraft = value) }
    }

    fun updateElementHeight(value: String) {
        _uiState.update { it.copy(elementHeightDraft = value) }
    }

    fun updateElementFontSize(value: String) {
        _uiState.update { it.copy(elementFontSizeDraft = value) }
    }

    fun updateElementBold(value: Boolean) {
        _uiState.update { it.copy(elementBoldDraft = value) }
    }

    fun updateElementAlign(value: TemplateTextAlign) {
        _uiState.update { it.copy(elementAlignDraft = value) }
    }

    fun updateElementBarcodeType(value: TemplateBarcodeType) {
        _uiState.update { it.copy(elementBarcodeTypeDraft = value) }
    }

    fun updateElementBinding(value: String) {
        _uiState.update { it.copy(elementBindingDraft = value) }
    }

    fun updateElementStaticText(value: String) {
        _uiState.update { it.copy(elementStaticTextDraft = value) }
    }

    fun updateElementStaticTextPosition(value: TemplateStaticTextPosition) {
        _uiState.update { it.copy(elementStaticTextPositionDraft = value) }
    }

    /**
     * Adds one element from the element drafts. Blank or non-numeric drafts fall back to defaults:
     * 150 by 32 px, font 14, and a position on a two-column grid. With three elements already
     * present, the new one goes to x 8 + 1*160 = 168 and y 8 + 1*42 = 50. The type is inferred
     * from the binding rather than taken from the type draft, and the element is clamped into the
     * label.
     */
    fun addElementToEditingTemplate() {
        if (!_uiState.value.workflowState.canOpenTemplateEditor) {
            _uiState.update { it.copy(errorMessage = "Add and test a printer first") }
            return
        }
        val state = _uiState.value
        // Without explicit drafts, new elements are placed in a two-column grid.
        val defaultX = 8 + ((state.editingTemplateElements.size % 2) * 160)
        val defaultY = 8 + ((state.editingTemplateElements.size / 2) * 42)
        val x = state.elementXDraft.toIntOrNull() ?: defaultX
        val y = state.elementYDraft.toIntOrNull() ?: defaultY
        val width = state.elementWidthDraft.toIntOrNull() ?: 150
        val height = state.elementHeightDraft.toIntOrNull() ?: 32
        val fontSize = state.elementFontSizeDraft.toIntOrNull() ?: 14
        // Only explicitly typed zero or negative sizes reach this check. x and y are not checked
        // because clampElementToLabel moves them inside the label.
        if (width <= 0 || height <= 0) {
            _uiState.update { it.copy(errorMessage = "Element x/y/width/height must be valid positive numbers") }
            return
        }
        // A binding outside the allowed field set becomes SaleItemName.
        val bindingValue = normalizeBindingDraft(state.elementBindingDraft)
        val resolvedType = inferElementTypeFromBinding(bindingValue)
        val newElement = clampElementToLabel(TemplateElement(
            type = resolvedType,
            x = x,
            y = y,
            width = width,
            height = height,
            fontSize = maxOf(8, fontSize),
            bold = state.elementBoldDraft,
            align = state.elementAlignDraft,
            binding = bindingValue,
            staticText = state.elementStaticTextDraft.trim().takeIf { it.isNotBlank() },
            staticTextPosition = state.elementStaticTextPositionDraft,
            barcodeType = state.elementBarcodeTypeDraft
        ), state)
        // Binding keys are recomputed because the new element's binding joins the key list.
        _uiState.update {
            it.copy(
                editingTemplateElements = it.editingTemplateElements + newElement,
                selectedEditingElementId = newElement.id,
                statusMessage = "Element added",
                errorMessage = null
            ).let { updated -> updated.copy(availableBindingKeys = availableBindingKeysFor(updated)) }
        }
    }

    /**
     * Adds one box for each available binding key that no element uses yet, two per row. With a
     * label 320 px wide, boxWidth is 320/2 - 16 = 144, columns start at x 8 and 160, and rows at y
     * 8, 48, 88. The 90 px width floor applies before clamping, so a narrow label can still cut a
     * box back to its edge. Name and sell price boxes are bold.
     */
    fun addBoxesForAllSaleItemFields() {
        if (!_uiState.value.workflowState.canOpenTemplateEditor) {
            _uiState.update { it.copy(errorMessage = "Add and test a printer first") }
            return
        }
        val state = _uiState.value
        val existingBindings = state.editingTemplateElements.mapNotNull { it.binding }.toSet()
        val fieldsToAdd = state.availableBindingKeys.filterNot { existingBindings.contains(it) }
        if (fieldsToAdd.isEmpty()) {
            _uiState.update { it.copy(statusMessage = "All sale-item fields are already present in the template") }
            return
        }

        // Only the label width in pixels is needed; the destructuring takes the first value of the
        // pair.
        val (labelWidthPx) = labelBounds(state)
        val boxWidth = (labelWidthPx / 2) - 16
        val boxHeight = 32
        // Boxes fill the label in two columns, row by row.
        val stagedElements = fieldsToAdd.mapIndexed { index, binding ->
            val column = index % 2
            val row = index / 2
            val resolvedType = inferElementTypeFromBinding(binding)
            clampElementToLabel(
                TemplateElement(
                    type = resolvedType,
                    x = 8 + (column * (boxWidth + 8)),
                    y = 8 + (row * (boxHeight + 8)),
                    width = boxWidth.coerceAtLeast(90),
                    height = boxHeight,
                    fontSize = 14,
                    bold = binding == "SaleItemName" || binding == "SaleItemSellPrice",
                    binding = binding
                ),
                state
            )
        }
        // The last added box becomes selected. The earlier selection is kept only if nothing was
        // added.
        _uiState.update {
            it.copy(
                editingTemplateElements = it.editingTemplateElements + stagedElements,
                selectedEditingElementId = stagedElements.lastOrNull()?.id ?: it.selectedEditingElementId,
                statusMessage = "Added ${stagedElements.size} field boxes",
                errorMessage = null
            ).let { updated -> updated.copy(availableBindingKeys = availableBindingKeysFor(updated)) }
        }
    }

    /**
     * Removing the selected element moves the selection to the first remaining element, or to null
     * when the list becomes empty. Removing any other element keeps the selection.
     */
    fun removeElementFromEditingTemplate(elementId: String) {
        _uiState.update {
            val updated = it.editingTemplateElements.filterNot { it.id == elementId }
            it.copy(
                editingTemplateElements = updated,
                selectedEditingElementId = when {
                    it.selectedEditingElementId == elementId -> updated.firstOrNull()?.id
                    else -> it.selectedEditingElementId
                }
            ).let { updatedState -> updatedState.copy(availableBindingKeys = availableBindingKeysFor(updatedState)) }
        }
    }

    fun removeSelectedEditingElement() {
        val elementId = _uiState.value.selectedEditingElementId ?: return
        removeElementFromEditingTemplate(elementId)
    }

    fun selectEditingElement(elementId: String?) {
        _uiState.update { it.copy(selectedEditingElementId = elementId) }
    }

    /**
     * Moves by a pixel delta and clamps back into the label, so dragging past an edge stops at it.
     * A zero move returns before any update. The moved element becomes selected.
     */
    fun moveEditingElement(elementId: String, deltaX: Int, deltaY: Int) {
        if (deltaX == 0 && deltaY == 0) return
        _uiState.update {
            val updated = it.editingTemplateElements.map { element ->
                if (element.id == elementId) clampElementToLabel(element.copy(
                    x = element.x + deltaX,
                    y = element.y + deltaY
                ), it) else element
            }
            it.copy(editingTemplateElements = updated, selectedEditingElementId = elementId)
        }
    }

    /**
     * Applies minimums of 32 by 20 px before clamping. Near the label's right or bottom edge, the
     * clamp can still make the element smaller than that.
     */
    fun resizeEditingElement(elementId: String, deltaWidth: Int, deltaHeight: Int) {
        if (deltaWidth == 0 && deltaHeight == 0) return
        _uiState.update {
            val updated = it.editingTemplateElements.map { element ->
                if (element.id == elementId) clampElementToLabel(element.copy(
                    width = (element.width + deltaWidth).coerceAtLeast(32),
                    height = (element.height + deltaHeight).coerceAtLeast(20)
                ), it) else element
            }
            it.copy(editingTemplateElements = updated, selectedEditingElementId = elementId)
        }
    }

    fun updateSelectedElementType(value: TemplateElementType) = updateSelectedElement { it.copy(type = value) }
    fun updateSelectedElementBarcodeType(value: TemplateBarcodeType) = updateSelectedElement { it.copy(barcodeType = value) }
    /**
     * A binding outside the allowed set is ignored entirely. An accepted one also switches the
     * element to the inferred type, replacing any type chosen before.
     */
    fun updateSelectedElementBinding(value: String) {
        val normalizedValue = sanitizeBindingValue(value) ?: return
        val resolvedType = inferElementTypeFromBinding(normalizedValue)
        updateSelectedElement { it.copy(binding = normalizedValue, type = resolvedType) }
    }
    fun updateSelectedElementStaticText(value: String) = updateSelectedElement { it.copy(staticText = value) }

    fun updateSelectedElementStaticTextPosition(value: TemplateStaticTextPosition) {
        updateSelectedElement { it.copy(staticTextPosition = value) }
    }

    /**
     * Non-numeric input is ignored. Numbers are kept within 8 to 96, so 4 becomes 8 and 120
     * becomes 96.
     */
    fun updateSelectedElementFontSize(value: String) {
        val parsed = value.toIntOrNull() ?: return
        updateSelectedElement { it.copy(fontSize = parsed.coerceIn(8, 96)) }
    }

    fun updateSelectedElementBold(value: Boolean) {
        updateSelectedElement { it.copy(bold = value) }
    }

    fun updateSelectedElementAlign(value: TemplateTextAlign) {
        updateSelectedElement { it.copy(align = value) }
    }

    fun updateSelectedElementVisibility(value: Boolean) {
        updateSelectedElement { it.copy(visible = value) }
    }

    /**
     * Validates the editor's template, saves it and syncs it with the remote menu. Elements are
     * fitted into the label at the selected printer's dpi, or 203 without one. The saved template
     * can come back with a new id, so it is looked up again in the returned list before the editor
     * and selection point to it. Afterwards the printer's paper size is set to the template's.
     */
    fun saveEditingTemplate() {
        if (!uiState.value.workflowState.canOpenTemplateEditor) {
            _uiState.update { it.copy(errorMessage = "Add and test a printer first") }
            return
        }
        val state = uiState.value
        val widthMm = state.editingTemplateWidthMm.toIntOrNull()
        val heightMm = state.editingTemplateHeightMm.toIntOrNull()
        if (state.editingTemplateName.isBlank() || widthMm == null || heightMm == null) {
            _uiState.update { it.copy(errorMessage = "Template name and size are required") }
            return
        }
        if (state.editingTemplateElements.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "Template must contain at least one element") }
            return
        }

        // mmToPx converts the size. Here there is no 64 px floor, and the dpi draft is not
        // consulted, unlike normalizeTemplateElementsForSize.
        val printerDpi = selectedPrinter(state)?.dpi ?: 203
        val maxWidthPx = LabelRenderer.mmToPx(widthMm, printerDpi)
        val maxHeightPx = LabelRenderer.mmToPx(heightMm, printerDpi)
        // Keep every element inside the label bounds at the printer's resolution.
        val normalizedElements = state.editingTemplateElements.map { element ->
            val x = element.x.coerceAtLeast(0).coerceAtMost(maxWidthPx - 1)
            val y = element.y.coerceAtLeast(0).coerceAtMost(maxHeightPx - 1)
            val width = element.width.coerceAtLeast(1).coerceAtMost(maxWidthPx - x)
            val height = element.height.coerceAtLeast(1).coerceAtMost(maxHeightPx - y)
            element.copy(x = x, y = y, width = width, height = height)
        }

        // A new template gets a random UUID as its id. Editing an existing one keeps its id and
        // its remoteTemplateId, and blank paper drafts become null.
        val template = LabelTemplate(
            state.editingTemplateId ?: UUID.randomUUID().toString(),
            state.editingTemplateName.trim(),
            widthMm,
            heightMm,
            normalizedElements,
            state.printerPaperOneCodeDraft.trim().ifBlank { null },
            state.printerPaperSourceDraft.trim().ifBlank { null },
            state.templates.firstOrNull { it.id == state.editingTemplateId }?.remoteTemplateId
        )

        viewModelScope.launch {
            setLoading(true)
            // Exceptions from the save or the sync go to onFailure, and the editor state stays as
            // it is.
            runCatching { repository.saveTemplateAndSyncWithMenu(state.session, template) }
                .onSuccess { templates ->
                    val data = repository.loadStoredData()
                    // The synced list may have replaced the local id; match by id, then remote id, then name and size.
                    val saved = templates.firstOrNull { it.id == template.id }
                        ?: template.remoteTemplateId?.let { remoteId ->
                            templates.firstOrNull { it.remoteTemplateId == remoteId }
                        }
                        ?: templates.firstOrNull {
                            it.templateName.equals(template.templateName, ignoreCase = true) &&
                                it.labelWidthMm == template.labelWidthMm &&
                                it.labelHeightMm == template.labelHeightMm
                        }
                        ?: template
                    // When no match is found, the local template object is used and its id becomes
                    // the selection.
                    val savedId = saved.id
                    _uiState.update { current ->
                        val withTemplate = current.copy(
                            errorMessage = null,
                            statusMessage = "Template saved",
                            setupStage = SetupStage.TEMPLATE,
                            session = data.session ?: current.session,
                            templates = templates,
                            selectedTemplateId = savedId,
                            editingTemplateId = savedId,
                            editingTemplateElements = saved.elements,
                            selectedEditingElementId = saved.elements.firstOrNull()?.id,
                            templateBuilderStep = TemplateBuilderStep.LIST
                        )
                        // Binding keys are recomputed first, then the fallback stage.
                        val withKeys = withTemplate.copy(availableBindingKeys = availableBindingKeysFor(withTemplate))
                        withKeys.copy(setupStage = fallbackStageFor(withKeys))
                    }
                    // Uses the sizes validated before launch, which are the saved template's
                    // sizes.
                    syncSelectedPrinterPaperSize(widthMm, heightMm, "Template:${template.templateName}")
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(errorMessage = "Template save failed: ${e.message}", statusMessage = null)
                    }
                }
            setLoading(false)
        }
    }

    /**
     * Selecting works the same as opening: it also loads the template into the editor and resizes
     * the printer.
     */
    fun selectTemplate(templateId: String) {
        openTemplate(templateId)
    }

    /**
     * Removes a template locally and from the remote menu. The result says whether a local copy
     * was found, and its stored data replaces the templates, the selection and, when present, the
     * session.
     */
    fun removeTemplate(templateId: String) {
        viewModelScope.launch {
            setLoading(true)
            runCatching {
                repository.removeTemplateAndSyncWithMenu(
                    session = uiState.value.session,
                    templateId = templateId,
                )
            }.onSuccess { result ->
                _uiState.update {
                    // Order matters: binding keys are derived from the state that already holds
                    // the new templates, and the fallback stage after them.
                    it.copy(
                        statusMessage = if (result.removedLocal) "Template removed" else "Template not found",
                        session = result.stored.session ?: it.session,
                        templates = result.stored.templates,
                        selectedTemplateId = result.stored.selectedTemplateId,
                    ).let { state ->
                        state.copy(availableBindingKeys = availableBindingKeysFor(state))
                    }.let { state ->
                        state.copy(setupStage = fallbackStageFor(state))
                    }
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        errorMessage = "Template remove failed: ${error.message}",
                        statusMessage = null,
                    )
                }
            }
            setLoading(false)
        }
    }

    /**
     * Any change to the search text discards the current results and marks the search as not
     * submitted. toggleSaleItemsSortDirection then does not rerun it until searchSaleItems is
     * called again.
     */
    fun updateSaleItemsSearch(value: String) {
        _uiState.update {
            it.copy(
                saleItemsSearch = value,
                saleItems = emptyList(),
                totalSaleItems = 0,
                saleItemsPageIndex = 0,
                hasSubmittedSaleItemsSearch = false,
            )
        }
    }

    /**
     * Unknown field names fall back to SaleItemName. Results are reset in the same way as for the
     * search text.
     */
    fun updateSaleItemsSearchField(value: String) {
        _uiState.update {
            it.copy(
                saleItemsSearchField = normalizeSaleItemsSearchField(value),
                saleItems = emptyList(),
                totalSaleItems = 0,
                saleItemsPageIndex = 0,
                hasSubmittedSaleItemsSearch = false,
            )
        }
    }

    /**
     * Unknown sort fields fall back to SaleItemName, and results are reset.
     */
    fun updateSaleItemsSort(value: String) {
        _uiState.update {
            it.copy(
                saleItemsSort = normalizeSaleItemsSortField(value),
                saleItems = emptyList(),
                totalSaleItems = 0,
                saleItemsPageIndex = 0,
                hasSubmittedSaleItemsSearch = false,
            )
        }
    }

    /**
     * The submitted flag is read before the flip, so only a search that was already submitted and
     * is not blank is rerun with the new direction.
     */
    fun toggleSaleItemsSortDirection() {
        val wasSubmitted = uiState.value.hasSubmittedSaleItemsSearch && uiState.value.saleItemsSearch.isNotBlank()
        _uiState.update { it.copy(saleItemsAscending = !it.saleItemsAscending) }
        if (wasSubmitted) {
            searchSaleItems()
        }
    }

    fun refreshSaleItems() {
        searchSaleItems()
    }

    /**
     * Blank search text resets the results with an error and makes no request. Otherwise any
     * running search is cancelled and replaced by a new one.
     */
    fun searchSaleItems() {
        if (uiState.value.saleItemsSearch.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Type a search value first",
                    saleItems = emptyList(),
                    totalSaleItems = 0,
                    hasSubmittedSaleItemsSearch = false,
                )
            }
            return
        }
        saleItemsRefreshJob?.cancel()
        saleItemsRefreshJob = viewModelScope.launch {
            loadSaleItemsInternal(force = true)
        }
    }

    /**
     * Loads one page of sale operations. Negative page numbers become 0, and the active source is
     * set to SALES before the request. Sales use the SALES_OPERATION_STATUSES set and sort by
     * creation date.
     */
    fun loadSalesOperations(pageIndex: Int = 0) {
        val targetPageIndex = pageIndex.coerceAtLeast(0)
        // The error is cleared and the page and load source recorded before loading.
        _uiState.update {
            it.copy(
                errorMessage = null,
                salesOperationsPageIndex = targetPageIndex,
                activeOperationLoadSource = OperationLoadSource.SALES,
            )
        }
        loadOperationsByType(
            operationType = "Sell",
            operationStatuses = SALES_OPERATION_STATUSES,
            forSales = true,
            sortByCreationDate = true,
            pageIndex = targetPageIndex,
        )
    }

    /**
     * Ignored while a load is running or when the last page reported no next page.
     */
    fun loadNextSalesOperationsPage() {
        val current = uiState.value
        if (!current.salesOperationsHasNextPage || current.isLoadingSalesOperations) return
        loadSalesOperations(current.salesOperationsPageIndex + 1)
    }

    /**
     * Ignored on the first page or while a load is running.
     */
    fun loadPreviousSalesOperationsPage() {
        val current = uiState.value
        if (current.salesOperationsPageIndex <= 0 || current.isLoadingSalesOperations) return
        loadSalesOperations(current.salesOperationsPageIndex - 1)
    }

    /**
     * Deliveries use only the NORMAL status and sort by completion date.
     */
    fun loadDeliveryOperations(pageIndex: Int = 0) {
        val targetPageIndex = pageIndex.coerceAtLeast(0)
        _uiState.update {
            it.copy(
                errorMessage = null,
                deliveryOperationsPageIndex = targetPageIndex,
                activeOperationLoadSource = OperationLoadSource.DELIVERIES,
            )
        }
        loadOperationsByType(
            operationType = "Delivery",
            operationStatuses = setOf("NORMAL"),
            forSales = false,
            pageIndex = targetPageIndex,
        )
    }

    fun loadNextDeliveryOperationsPage() {
        val current = uiState.value
        if (!current.deliveryOperationsHasNextPage || current.isLoadingDeliveryOperations) return
        loadDeliveryOperations(current.deliveryOperationsPageIndex + 1)
    }

    fun loadPreviousDeliveryOperationsPage() {
        val current = uiState.value
        if (current.deliveryOperationsPageIndex <= 0 || current.isLoadingDeliveryOperations) return
        loadDeliveryOperations(current.deliveryOperationsPageIndex - 1)
    }

    /**
     * Leaves the operation picker for the plain sale-item list, and the version bump drops late
     * operation replies. If a page index was saved before an operation preview, that page is
     * restored and the visible items are emptied; otherwise the list stays as it is.
     */
    fun closeOperationLoadMode() {
        val previousPage = uiState.value.saleItemsPageIndexBeforeOperation
        val hadOperationPreview = previousPage != null
        // Bumping the counter makes any operation load still in flight stale.
        operationLoadRequestVersion += 1L
        _uiState.update {
            it.copy(
                errorMessage = null,
                statusMessage = "Returned to all sale items",
                setupStage = SetupStage.SALE_ITEMS,
                saleItems = if (hadOperationPreview) emptyList() else it.saleItems,
                totalSaleItems = if (hadOperationPreview) 0 else it.totalSaleItems,
                saleItemsPageIndex = previousPage ?: it.saleItemsPageIndex,
                salesOperations = emptyList(),
                deliveryOperations = emptyList(),
                salesOperationsPageIndex = 0,
                deliveryOperationsPageIndex = 0,
                salesOperationsHasNextPage = false,
                deliveryOperationsHasNextPage = false,
                activeOperationLoadSource = OperationLoadSource.NONE,
                saleItemsPageIndexBeforeOperation = null,
            )
        }
    }

    /**
     * Looks up the operation in the loaded list to pass its type, status and preloaded rows. An id
     * not in the list passes nulls and an empty row list, and the details load then falls back to
     * its default type.
     */
    fun selectSalesOperation(operationId: Int) {
        val op = uiState.value.salesOperations.firstOrNull { it.operationId == operationId }
        applyOperationToSaleItems(
            operationId = operationId,
            fromSales = true,
            operationType = op?.operationType,
            operationStatus = op?.operationStatus,
            preloadedSaleItems = op?.saleItems.orEmpty()
        )
    }

    fun selectDeliveryOperation(operationId: Int) {
        val op = uiState.value.deliveryOperations.firstOrNull { it.operationId == operationId }
        applyOperationToSaleItems(
            operationId = operationId,
            fromSales = false,
            operationType = op?.operationType,
            operationStatus = op?.operationStatus,
            preloadedSaleItems = op?.saleItems.orEmpty()
        )
    }

    /**
     * Toggles one item and keeps three maps in step: the id set, the copy counts (1 when newly
     * selected, never below 1) and the item snapshot from the visible list. An item missing from
     * the visible list is selected without a snapshot. When something ends up selected and no
     * operation source is active, the visible list, total, submitted flag and preview are cleared.
     */
    fun toggleSaleItemSelection(itemId: Int) {
        _uiState.update { state ->
            val updatedSelected = state.selectedSaleItemIds.toMutableSet().apply {
                if (contains(itemId)) remove(itemId) else add(itemId)
            }
            val updatedCopies = state.saleItemCopies.toMutableMap().apply {
                if (updatedSelected.contains(itemId)) {
                    val currentCopies = this[itemId] ?: 1
                    this[itemId] = currentCopies.coerceAtLeast(1)
                } else {
                    remove(itemId)
                }
            }
            val updatedSelectedSaleItems = state.selectedSaleItemsById.toMutableMap().apply {
                if (updatedSelected.contains(itemId)) {
                    state.saleItems.firstOrNull { item -> item.saleItemId == itemId }?.let { item ->
                        this[itemId] = item
                    }
                } else {
                    remove(itemId)
                }
            }
            // With a selection and no operation loaded, the visible search results are dropped
            val shouldClearVisibleList = updatedSelected.isNotEmpty() && state.activeOperationLoadSource == OperationLoadSource.NONE
            val refreshedSaleItems = if (shouldClearVisibleList) emptyList() else state.saleItems
            val refreshedTotalSaleItems = if (shouldClearVisibleList) 0 else state.totalSaleItems
            val refreshedHasSearched = if (shouldClearVisibleList) false else state.hasSubmittedSaleItemsSearch
            state.copy(
                saleItems = refreshedSaleItems,
                totalSaleItems = refreshedTotalSaleItems,
                hasSubmittedSaleItemsSearch = refreshedHasSearched,
                previewBitmap = if (shouldClearVisibleList) null else state.previewBitmap,
                selectedSaleItemIds = updatedSelected,
                saleItemCopies = updatedCopies,
                selectedSaleItemsById = updatedSelectedSaleItems
            )
        }
    }

    /**
     * Adds every visible item to the selection, with at least one copy and a snapshot each, and
     * unselects nothing. The same clearing rule as in toggleSaleItemSelection then applies.
     */
    fun selectAllVisibleSaleItems() {
        _uiState.update { state ->
            val visibleIds = state.saleItems.map { it.saleItemId }
            val updatedSelected = state.selectedSaleItemIds.toMutableSet().apply {
                visibleIds.forEach { add(it) }
            }
            val updatedCopies = state.saleItemCopies.toMutableMap().apply {
                visibleIds.forEach { itemId ->
                    val currentCopies = this[itemId] ?: 1
                    this[itemId] = currentCopies.coerceAtLeast(1)
                }
            }
            val updatedSelectedSaleItems = state.selectedSaleItemsById.toMutableMap().apply {
                state.saleItems.forEach { item -> this[item.saleItemId] = item }
            }
            // With a selection and no operation loaded, the visible search results are dropped
            val shouldClearVisibleList = updatedSelected.isNotEmpty() && state.activeOperationLoadSource == OperationLoadSource.NONE
            val refreshedSaleItems = if (shouldClearVisibleList) emptyList() else state.saleItems
            val refreshedTotalSaleItems = if (shouldClearVisibleList) 0 else state.totalSaleItems
            val refreshedHasSearched = if (shouldClearVisibleList) false else state.hasSubmittedSaleItemsSearch
            state.copy(
                saleItems = refreshedSaleItems,
                totalSaleItems = refreshedTotalSaleItems,
                hasSubmittedSaleItemsSearch = refreshedHasSearched,
                previewBitmap = if (shouldClearVisibleList) null else state.previewBitmap,
                selectedSaleItemIds = updatedSelected,
                saleItemCopies = updatedCopies,
                selectedSaleItemsById = updatedSelectedSaleItems
            )
        }
    }

    /**
     * Reads a snapshot first. If every visible item is already selected, the whole selection is
     * cleared, including items not visible; otherwise all visible items are added. With no visible
     * items it takes the select path, which adds nothing.
     */
    fun toggleSelectAllVisibleSaleItems() {
        val snapshot = uiState.value
        val visibleIds = snapshot.saleItems.map { it.saleItemId }
        val allVisibleSelected = visibleIds.isNotEmpty() && visibleIds.all { snapshot.selectedSaleItemIds.contains(it) }
        if (allVisibleSelected) {
            clearSaleItemSelection()
        } else {
            selectAllVisibleSaleItems()
        }
    }

    fun clearSaleItemSelection() {
        _uiState.update { state ->
            state.copy(
                selectedSaleItemIds = emptySet(),
                saleItemCopies = emptyMap(),
                selectedSaleItemsById = emptyMap()
            )
        }
    }

    /**
     * Only selected items have counts. A missing count is treated as 1, so the first increase
     * gives 2.
     */
    fun increaseSaleItemCopies(itemId: Int) {
        _uiState.update { state ->
            if (!state.selectedSaleItemIds.contains(itemId)) {
                return@update state
            }
            val updatedCopies = state.saleItemCopies.toMutableMap().apply {
                val current = this[itemId] ?: 1
                this[itemId] = current.coerceAtLeast(1) + 1
            }
            state.copy(saleItemCopies = updatedCopies)
        }
    }

    /**
     * Never goes below 1: decreasing 1 gives 1, and decreasing 3 gives 2.
     */
    fun decreaseSaleItemCopies(itemId: Int) {
        _uiState.update { state ->
            if (!state.selectedSaleItemIds.contains(itemId)) {
                return@update state
            }
            val updatedCopies = state.saleItemCopies.toMutableMap().apply {
                val current = this[itemId] ?: 1
                this[itemId] = (current.coerceAtLeast(1) - 1).coerceAtLeast(1)
            }
            state.copy(saleItemCopies = updatedCopies)
        }
    }

    /**
     * Renders a preview from the visible list only; an id not in it returns silently. The
     * session's firm fields fill blank item fields first. The template is rendered as saved at the
     * printer's dpi, converted to monochrome and stored as previewBitmap.
     */
    fun generatePreviewForSaleItem(itemId: Int) {
        val state = uiState.value
        val selectedItem = state.saleItems.firstOrNull { it.saleItemId == itemId } ?: return
        val template = selectedTemplate(state)
        val printer = selectedPrinter(state)
        if (template == null || printer == null) {
            _uiState.update {
                it.copy(errorMessage = "Select both a template and a printer before preview")
            }
            return
        }
        // The preview uses the template without printer normalization.
        val preview = LabelRenderer.render(
            template = template,
            saleItem = withSessionFirmFields(state.session, selectedItem),
            storeLabel = state.session?.selectedStoreName ?: "Store",
            dpi = printer.dpi
        )
        val monochrome = LabelRenderer.toMonochrome(preview)
        _uiState.update { it.copy(previewBitmap = monochrome, errorMessage = null, statusMessage = "Preview ready for ${selectedItem.saleItemName}") }
    }

    /**
     * Runs the same checks as the start of a print, for the UI to call beforehand. It sets the
     * error and returns false on the first failure.
     */
    fun validateSelectedItemsForPrint(): Boolean {
        val error = printSelectionError(uiState.value)
        if (error != null) {
            _uiState.update { it.copy(errorMessage = error, statusMessage = null) }
            return false
        }
        return true
    }

    /**
     * Everything comes from this snapshot, so selection changes made during the job do not
     * affect it.
     */
    fun printSelectedItems() {
        // The checks run against the snapshot. Any failure, including a print job already running,
        // only sets the error.
        val stateAtStart = uiState.value
        val preError = printSelectionError(stateAtStart)
        if (preError != null) {
            _uiState.update { it.copy(errorMessage = preError, statusMessage = null) }
            return
        }

        // These checks cannot fail here, because printSelectionError already returned an error
        // when the session, printer or template was missing.
        val selectedPrinter = checkNotNull(selectedPrinter(stateAtStart))
        val selectedTemplate = checkNotNull(selectedTemplate(stateAtStart))
        val session = checkNotNull(stateAtStart.session)
        val selectedIds = stateAtStart.selectedSaleItemIds.toList()
        val selectedStoreName = session.selectedStoreName ?: "Store"
        // The total is the sum of copies, with at least 1 per item: ids 5 and 7 with copies {5: 3}
        // give 3 + 1 = 4.
        val totalLabels = selectedIds.sumOf { itemId -> (stateAtStart.saleItemCopies[itemId] ?: 1).coerceAtLeast(1) }

        // The template's elements are fitted to its label at the printer's dpi before rendering.
        val templateForPrinter = selectedTemplate.copy(
            elements = normalizeTemplateElementsForSize(
                selectedTemplate.elements, selectedTemplate.labelWidthMm, selectedTemplate.labelHeightMm, stateAtStart,
            ),
        )

        // The seven-argument printSelectedItems overload receives the snapshot values. Any
        // exception it throws becomes an error message here, and a cancellation becomes a
        // cancelled status.
        val job = viewModelScope.launch {
            try {
                printSelectedItems(
                    stateAtStart, selectedPrinter, totalLabels, selectedIds, session, templateForPrinter, selectedStoreName,
                )
            } catch (cancelled: CancellationException) {
                _uiState.update {
                    it.copy(
                        isPrinting = false,
                        errorMessage = null,
                        statusMessage = localized("Print cancelled", "Печатът е отказан")
                    )
                }
            } catch (error: Throwable) {
                _uiState.update {
                    it.copy(
                        isPrinting = false,
                        errorMessage = error.message ?: localized("Printing failed", "Печатът е неуспешен")
                    )
                }
            } finally {
                // Unless the status is the cancel message, progress is shown as the full total. In
                // every case it is capped at printProgressTotal.
                _uiState.update { finalState ->
                    val completedLabels = if (finalState.statusMessage == localized("Print cancelled", "Печатът е отказан")) {
                        finalState.printProgressCompleted
                    } else {
                        finalState.printProgressTotal
                    }
                    finalState.copy(
                        isPrinting = false,
                        printProgressCompleted = completedLabels.coerceAtMost(finalState.printProgressTotal),
                    )
                }
                printJob = null
            }
        }

        // Runs once the job has completed, after its finally block. When the job ended by
        // cancellation, it sets both progress counters to zero and shows the cancelled status.
        job.invokeOnCompletion { error ->
            if (error is CancellationException) {
                _uiState.update {
                    it.copy(
                        isPrinting = false,
                        printProgressCompleted = 0,
                        printProgressTotal = 0,
                        statusMessage = localized("Print cancelled", "\u041f\u0435\u0447\u0430\u0442\u044a\u0442 \u0435 \u043e\u0442\u043a\u0430\u0437\u0430\u043d")
                    )
                }
            }
        }

        // Stored after launch. printSelectionError reads it to refuse a second print while this
        // one is active.
        printJob = job
    }

    /**
     * Checks in a fixed order and returns the first failure: a missing session, printer or
     * template; an empty selection; no visible element; a template size different from the
     * printer's paper size; a print job still running. null means printing may start.
     */
    private fun printSelectionError(state: MainUiState): String? {
        val selectedPrinter = selectedPrinter(state)
        val selectedTemplate = selectedTemplate(state)
        return when {
            state.session == null || selectedPrinter == null || selectedTemplate == null -> "iCash, printer, and template must be selected"
            state.selectedSaleItemIds.isEmpty() -> "Select at least one sale item"
            selectedTemplate.elements.none { it.visible } -> "Template must contain at least one visible element"
            selectedTemplate.labelWidthMm != selectedPrinter.labelWidthMm || selectedTemplate.labelHeightMm != selectedPrinter.labelHeightMm -> "Template size must match active printer paper size before printing"
            printJob?.isActive == true -> "A print job is already running"
            else -> null
        }
    }

    /**
     * The job's catch block and completion handler set the state that follows the cancel.
     */
    fun cancelPrinting() {
        printJob?.cancel()
    }

    fun clearMessages() {
        _uiState.update {
            it.copy(
                errorMessage = null,
                statusMessage = null
            )
        }
    }

    /**
     * Progress text such as Printing 3/10 in English. The language is read at call time through
     * localized.
     */
    internal fun printProgressMessage(done: Int, total: Int): String =
        localized("Printing $done/$total", "\u041F\u0435\u0447\u0430\u0442 $done/$total")

    /**
     * Picks one of four texts depending on whether the list returned to all sale items and whether
     * any items were skipped. With 6 labels from 2 items and none skipped, the English text is
     * Printed 6 label(s) from 2 item(s).
     */
    internal fun printCompleteMessage(
        printedLabels: Int,
        printedItems: Int,
        skippedCount: Int,
        returnedToAllSaleItems: Boolean
    ): String = when {
        returnedToAllSaleItems -> when {
            skippedCount > 0 -> localized(
                "Printed $printedLabels label(s), skipped $skippedCount item(s). Returned to all sale items.",
                "\u041E\u0442\u043F\u0435\u0447\u0430\u0442\u0430\u043D\u0438 $printedLabels \u0435\u0442\u0438\u043A\u0435\u0442\u0430, \u043F\u0440\u043E\u043F\u0443\u0441\u043D\u0430\u0442\u0438 $skippedCount \u0430\u0440\u0442\u0438\u043A\u0443\u043B\u0430. \u0412\u044A\u0440\u043D\u0430\u0442\u043E \u043A\u044A\u043C \u0432\u0441\u0438\u0447\u043A\u0438 \u0430\u0440\u0442\u0438\u043A\u0443\u043B\u0438."
            )
            else -> localized(
                "Printed $printedLabels label(s). Returned to all sale items.",
                "\u041E\u0442\u043F\u0435\u0447\u0430\u0442\u0430\u043D\u0438 $printedLabels \u0435\u0442\u0438\u043A\u0435\u0442\u0430. \u0412\u044A\u0440\u043D\u0430\u0442\u043E \u043A\u044A\u043C \u0432\u0441\u0438\u0447\u043A\u0438 \u0430\u0440\u0442\u0438\u043A\u0443\u043B\u0438."
            )
        }
        skippedCount > 0 -> localized(
            "Printed $printedLabels label(s) from $printedItems item(s), skipped $skippedCount item(s)",
            "\u041E\u0442\u043F\u0435\u0447\u0430\u0442\u0430\u043D\u0438 $printedLabels \u0435\u0442\u0438\u043A\u0435\u0442\u0430 \u043E\u0442 $printedItems \u0430\u0440\u0442\u0438\u043A\u0443\u043B\u0430, \u043F\u0440\u043E\u043F\u0443\u0441\u043D\u0430\u0442\u0438 $skippedCount \u0430\u0440\u0442\u0438\u043A\u0443\u043B\u0430"
        )
        else -> localized(
            "Printed $printedLabels label(s) from $printedItems item(s)",
            "\u041E\u0442\u043F\u0435\u0447\u0430\u0442\u0430\u043D\u0438 $printedLabels \u0435\u0442\u0438\u043A\u0435\u0442\u0430 \u043E\u0442 $printedItems \u0430\u0440\u0442\u0438\u043A\u0443\u043B\u0430"
        )
    }

    /**
     * Reads the current language tag, so texts follow the latest setAppLanguage. Any tag other
     * than bg gets the English text.
     */
    private fun localized(en: String, bg: String): String {
        return if (_uiState.value.appLanguageTag == "bg") bg else en
    }

    // Fetches one page for a single operation type tab and applies the result to that tab's state.
    private fun loadOperationsByType(
        operationType: String,
        operationStatuses: Set<String>,
        forSales: Boolean,
        sortByCreationDate: Boolean = false,
        pageIndex: Int = 0
    ) {
        // Without a session it only sets an error. The page index and source already set by the
        // caller stay as they are.
        val session = _uiState.value.session ?: run {
            _uiState.update { it.copy(errorMessage = "Connect iCash first") }
            return
        }
        viewModelScope.launch {
            // Assign a version before spawning I/O.
            // After the fetch completes we discard the result if a newer request has been issued,
            // preventing a slow response from overwriting a newer one.
            val requestVersion = ++operationLoadRequestVersion
            val requestedPage = pageIndex.coerceAtLeast(0)
            // Only the loading flag and page of the requested tab change, so a delivery load
            // leaves the sales list visible.
            _uiState.update {
                if (forSales) {
                    it.copy(
                        isLoadingSalesOperations = true,
                        errorMessage = null,
                        salesOperationsPageIndex = requestedPage
                    )
                } else {
                    it.copy(
                        isLoadingDeliveryOperations = true,
                        errorMessage = null,
                        deliveryOperationsPageIndex = requestedPage
                    )
                }
            }

            // Any failure in the page load, the status fallbacks or the name lookup ends in
            // onFailure.
            runCatching {
                loadOperationsPageByType(
                    session = session,
                    operationType = operationType,
                    operationStatuses = operationStatuses,
                    sortByCreationDate = sortByCreationDate,
                    pageIndex = requestedPage
                )
            }
                .onSuccess { result ->
                    // Skip stale response.
                    if (requestVersion != operationLoadRequestVersion) return@onSuccess
                    // A previously selected operation stays selected only if it is on the new
                    // page.
                    _uiState.update {
                        if (forSales) {
                            it.copy(
                                errorMessage = null,
                                statusMessage = "Loaded ${result.operations.size} sale operation(s)",
                                salesOperations = result.operations,
                                saleOperationsTotalRows = result.totalRecords,
                                salesOperationsHasNextPage = result.hasNextPage,
                                selectedSalesOperationId = it.selectedSalesOperationId?.takeIf { id ->
                                    result.operations.any { op -> op.operationId == id }
                                }
                            )
                        } else {
                            it.copy(
                                errorMessage = null,
                                statusMessage = "Loaded ${result.operations.size} delivery operation(s)",
                                deliveryOperations = result.operations,
                                deliveryOperationsTotalRows = result.totalRecords,
                                deliveryOperationsHasNextPage = result.hasNextPage,
                                selectedDeliveryOperationId = it.selectedDeliveryOperationId?.takeIf { id ->
                                    result.operations.any { op -> op.operationId == id }
                                }
                            )
                        }
                    }
                }
                .onFailure { error ->
                    if (requestVersion != operationLoadRequestVersion) return@onFailure
                    // Clear operations only for the failing tab.
                    _uiState.update {
                        if (forSales) {
                            it.copy(
                                errorMessage = "Failed to load sale operations: ${error.message}",
                                statusMessage = null,
                                salesOperations = emptyList(),
                                saleOperationsTotalRows = null,
                                salesOperationsHasNextPage = false,
                                selectedSalesOperationId = null
                            )
                        } else {
                            it.copy(
                                errorMessage = "Failed to load delivery operations: ${error.message}",
                                statusMessage = null,
                                deliveryOperations = emptyList(),
                                deliveryOperationsTotalRows = null,
                                deliveryOperationsHasNextPage = false,
                                selectedDeliveryOperationId = null
                            )
                        }
                    }
                }
            // A stale request also leaves the loading flag alone; the request that owns the
            // current version clears it when it finishes.
            if (requestVersion != operationLoadRequestVersion) return@launch
            // Clear the loading flag of this tab.
            _uiState.update {
                if (forSales) {
                    it.copy(isLoadingSalesOperations = false)
                } else {
                    it.copy(isLoadingDeliveryOperations = false)
                }
            }
        }
    }

    // Loads one page of operations for a given type and set of statuses, choosing
    // between a combined load, a merged load and a single-status load, then resolving
    // contragent names on the page.
    private suspend fun loadOperationsPageByType(
        session: IcashSessionData,
        operationType: String,
        operationStatuses: Set<String>,
        sortByCreationDate: Boolean,
        pageIndex: Int
    ): OperationPageLoadResult {
        // Status names are trimmed and upper-cased, and blanks are dropped. An empty set becomes
        // NORMAL, and " pos_open " becomes POS_OPEN.
        val statuses = operationStatuses
            .ifEmpty { setOf("NORMAL") }
            .map { it.trim().uppercase(Locale.ROOT) }
            .filter { it.isNotBlank() }
            .toSet()
        // Page 3 gives offset 30 with a page size of 10.
        val offset = pageIndex.coerceAtLeast(0) * OPERATION_PAGE_SIZE
        // Creation date or completion date, as chosen by the caller.
        val sortField = if (sortByCreationDate) "OperationDate" else "OperationCompleteDate"

        // Only sales with more than one status try combined filters. A null result from that
        // attempt falls back to loading each status separately and merging.
        val result = if (operationType == "Sell" && statuses.size > 1) {
            // Fall back to merging per-status pages when the combined request yields nothing
            loadCombinedOperationsPage(session, operationType, statuses, offset, sortField)
                ?: loadMergedOperationStatusPages(
                    session,
                    operationType,
                    statuses,
                    offset,
                    sortByCreationDate,
                    sortField
                )
        } else {
            // Other requests ask for a single status, the first in the set, and cut the reply to
            // one page.
            loadSingleStatusOperationsPage(
                session,
                operationType,
                statuses.firstOrNull() ?: "NORMAL",
                offset,
                OPERATION_PAGE_SIZE,
                sortByCreationDate,
                sortField
            ).toPageLoadResult(offset)
        }

        // Blank contragent names are filled from the cache or a batch lookup before the page
        // reaches the state.
        return result.copy(operations = resolveOperationContragentNames(session, result.operations))
    }

    // Tries each status variant in turn and returns the first page that has matching items or a positive total.
    private suspend fun loadCombinedOperationsPage(
        session: IcashSessionData,
        operationType: String,
        statuses: Set<String>,
        offset: Int,
        sortField: String?
    ): OperationPageLoadResult? {
        // Reduced forms such as posopen let the reply's statuses be compared whatever their
        // spelling.
        val normalizedStatuses = statuses
            .map { normalizeOperationStatus(it) }
            .filter { it.isNotBlank() }
            .toSet()

        // For TEMP and NORMAL the filters tried are TEMP,NORMAL, then TEMP, NORMAL, then
        // TEMP||NORMAL, then TEMP;NORMAL. A request that throws is skipped.
        combinedOperationStatusVariants(statuses).forEach { statusValue ->
            val result = runCatching {
                repository.loadOperationsPage(
                    session = session,
                    operationType = operationType,
                    operationStatus = statusValue,
                    offset = offset,
                    count = OPERATION_PAGE_SIZE,
                    sortField = sortField
                )
            }.getOrNull() ?: return@forEach

            // Items with a blank status are kept. Items whose status is not among the requested
            // ones are dropped.
            val filtered = result.items.filter { item ->
                val status = normalizeOperationStatus(item.operationStatus)
                status.isEmpty() || normalizedStatuses.contains(status)
            }
            // A positive total counts as a hit even when filtering removed every item.
            if (filtered.isNotEmpty() || (result.totalRecords ?: 0) > 0) {
                return IcashOperationsResult(result.totalRecords, filtered).toPageLoadResult(offset)
            }
        }
        // null tells the caller to switch to per-status merging.
        return null
    }

    // Loads each status separately from the start, merges and de-duplicates the items, then cuts out the requested page.
    private suspend fun loadMergedOperationStatusPages(
        session: IcashSessionData,
        operationType: String,
        statuses: Set<String>,
        offset: Int,
        sortByCreationDate: Boolean,
        sortField: String?
    ): OperationPageLoadResult {
        // Each status is fetched from offset 0, far enough to cover the requested page: offset 20
        // needs 30 items. The batch size is at least 10 and at most 100.
        val batchSize = (offset + OPERATION_PAGE_SIZE).coerceIn(OPERATION_PAGE_SIZE, 100)
        val results = statuses.map { status ->
            loadSingleStatusOperationsPage(
                session = session,
                operationType = operationType,
                requestedStatus = status,
                offset = 0,
                limit = batchSize,
                sortByCreationDate = sortByCreationDate,
                sortField = sortField
            )
        }

        // Merged items are de-duplicated by operation id, keeping the first one seen, and sorted
        // newest first before the page is cut out.
        val merged = results
            .flatMap { it.items }
            .distinctBy { it.operationId }
            .sortedWith(operationComparator(sortByCreationDate))
        val pageItems = merged.drop(offset).take(OPERATION_PAGE_SIZE)
        val totals = results.map { it.totalRecords }
        // The total is the sum of all statuses' totals, or unknown when any status reported none.
        val total = if (totals.any { it == null }) {
            null
        } else {
            totals.filterNotNull().sum()
        }
        val hasMoreInFetchedPages = merged.size > offset + OPERATION_PAGE_SIZE
        // A status has more on the server when its total is larger than the batch, or, without a
        // total, when it filled the whole batch.
        val hasMoreInApi = results.any { statusResult ->
            statusResult.totalRecords?.let { batchSize < it }
                ?: (statusResult.items.size >= batchSize)
        }
        // With a known total, more pages exist while offset plus this page's items is below it.
        // Otherwise it guesses from overflow past this page or a status that filled or exceeded
        // its batch.
        val likelyMore = total?.let { offset + pageItems.size < it }
            ?: (hasMoreInFetchedPages || hasMoreInApi)
        return OperationPageLoadResult(
            operations = pageItems,
            totalRecords = total,
            hasNextPage = likelyMore
        )
    }

    // Tries each request form of the status in turn; the first page that has data wins,
    // otherwise the last successful empty page is returned.
    private suspend fun loadSingleStatusOperationsPage(
        session: IcashSessionData,
        operationType: String,
        requestedStatus: String,
        offset: Int,
        limit: Int,
        sortByCreationDate: Boolean,
        sortField: String?
    ): IcashOperationsResult {
        var lastSuccessful: IcashOperationsResult? = null
        // Each spelling of the status is tried in turn. A request that throws moves on to the next
        // spelling.
        for (statusVariant in statusOperationRequestVariants(requestedStatus)) {
            val result = runCatching {
                repository.loadOperationsPage(
                    session,
                    operationType,
                    statusVariant,
                    offset,
                    limit,
                    sortField
                )
            }.getOrNull() ?: continue

            // The first reply with items or a positive total wins. Its items are de-duplicated by
            // id and sorted with the same comparator as merged pages.
            if (result.items.isNotEmpty() || (result.totalRecords ?: 0) > 0) {
                return result.copy(
                    items = result.items
                        .distinctBy { it.operationId }
                        .sortedWith(operationComparator(sortByCreationDate))
                )
            }
            lastSuccessful = result
        }

        // When every spelling returned an empty page, the last of those is returned. When every
        // request threw, the result is empty with an unknown total.
        return lastSuccessful ?: IcashOperationsResult(
            totalRecords = null,
            items = emptyList()
        )
    }

    /**
     * Fills blank contragent names on a page. The cache belongs to a key of base URL, warehouse id
     * and session id and is emptied when the key changes. Only positive ids not yet cached are
     * requested, in one batch, and an error from that request goes up to the caller. Operations
     * that already have a name, have no id, or got no name back stay unchanged.
     */
    private suspend fun resolveOperationContragentNames(
        session: IcashSessionData,
        operations: List<IcashOperationSummary>
    ): List<IcashOperationSummary> {
        val cacheKey = "${session.baseUrl}|${session.warehouseId}|${session.sessionId}"
        if (contragentCacheSessionKey != cacheKey) {
            contragentNameCache.clear()
            contragentCacheSessionKey = cacheKey
        }

        val missingIds = operations.asSequence()
            .filter { it.operationContragentName.isNullOrBlank() }
            .mapNotNull { it.operationContragentId }
            .filter { it > 0 && !contragentNameCache.containsKey(it) }
            .toSet()

        if (missingIds.isNotEmpty()) {
            val loaded = repository.loadContragentNamesByIds(session, missingIds)
            contragentNameCache.putAll(loaded)
        }

        return operations.map { operation ->
            if (!operation.operationContragentName.isNullOrBlank()) {
                operation
            } else {
                val contragentId = operation.operationContragentId
                val resolvedName = contragentId?.let { contragentNameCache[it] }
                if (resolvedName.isNullOrBlank()) operation else operation.copy(operationContragentName = resolvedName)
            }
        }
    }

    /**
     * Keeps at most 10 items and decides whether a next page exists. With a known total, offset 10
     * plus 10 items against a total of 25 gives 20 < 25, so true. Without a total, a reply of 10
     * or more items counts as having a next page.
     */
    private fun IcashOperationsResult.toPageLoadResult(
        offset: Int
    ): OperationPageLoadResult {
        val cleanItems = items.take(OPERATION_PAGE_SIZE)
        val hasNextPage = totalRecords?.let { total ->
            offset + cleanItems.size < total
        } ?: (items.size >= OPERATION_PAGE_SIZE)
        return OperationPageLoadResult(
            cleanItems,
            totalRecords,
            hasNextPage
        )
    }

    /**
     * Sorts newest first by the primary date, with the other dates and then the id as tie
     * breakers. compareByDescending puts null dates after non-null ones.
     */
    private fun operationComparator(sortByCreationDate: Boolean): Comparator<IcashOperationSummary> {
        return if (sortByCreationDate) {
            compareByDescending<IcashOperationSummary> { it.operationDate }
                .thenByDescending { it.operationCreateDate }
                .thenByDescending { it.operationCompleteDate }
                .thenByDescending { it.operationId }
        } else {
            compareByDescending<IcashOperationSummary> { it.operationCompleteDate }
                .thenByDescending { it.operationDate }
                .thenByDescending { it.operationCreateDate }
                .thenByDescending { it.operationId }
        }
    }

    /**
     * Joins the statuses with four separators in set order and removes duplicates. For a single
     * status all four strings are equal, leaving one entry.
     */
    private fun combinedOperationStatusVariants(statuses: Set<String>): List<String> {
        val ordered = statuses.toList()
        return listOf(
            ordered.joinToString(","),
            ordered.joinToString(", "),
            ordered.joinToString("||"),
            ordered.joinToString(";")
        ).distinct()
    }

    /**
     * Fetches every page of every requested status, each through its spelling variants. For sales
     * with several statuses it also fetches a fixed list of combined filters and keeps rows whose
     * status matches. All rows are de-duplicated by id, sorted newest first with operationNum as a
     * tie breaker, and given contragent names through the same cache and key as
     * resolveOperationContragentNames.
     */
    private suspend fun loadAllOperationsByType(
        session: IcashSessionData,
        operationType: String,
        operationStatuses: Set<String>,
        sortByCreationDate: Boolean
    ): List<IcashOperationSummary> {
        val statuses = (if (operationStatuses.isEmpty()) setOf("NORMAL") else operationStatuses)
            .map { it.trim().uppercase() }
            .filter { it.isNotBlank() }
            .toSet()
        val sortField = if (sortByCreationDate) "OperationDate" else "OperationCompleteDate"
        val all = buildList {
            statuses.forEach { status ->
                loadOperationsByStatusWithVariants(session, operationType, status, sortField)?.let { addAll(it) }
            }
            // Продажи с несколькими статусами дополнительно запрашиваем комбинированными фильтрами.
            if (operationType == "Sell" && statuses.size > 1) {
                val requestedStatusFilter = statuses
                    .map(::normalizeOperationStatus)
                    .filter { it.isNotBlank() }
                    .toSet()
                // These combined filters are fixed strings that do not depend on the requested
                // statuses. The filter below still drops rows whose status was not requested.
                val variants = listOf(
                    "TEMP,NORMAL,POS_OPEN",
                    "TEMP||NORMAL||POS_OPEN",
                    "TEMP, NORMAL, POS_OPEN",
                    "TEMP;NORMAL;POS_OPEN"
                )
                variants.forEach { variant ->
                    val pageOps = runCatching {
                        loadOperationsByStatusPageSet(
                            session = session,
                            operationType = operationType,
                            operationStatus = variant,
                            sort = sortField
                        )
                    }.getOrNull()
                    if (!pageOps.isNullOrEmpty()) {
                        addAll(
                            pageOps.filter { op ->
                                val normalized = normalizeOperationStatus(op.operationStatus)
                                // Если статус пустой, не отбрасываем запись.
                                normalized.isEmpty() || requestedStatusFilter.contains(normalized)
                            }
                        )
                    }
                }
            }
        }
        val sessionCacheKey = "${session.baseUrl}|${session.warehouseId}|${session.sessionId}"
        if (sessionCacheKey != contragentCacheSessionKey) {
            contragentNameCache.clear()
            contragentCacheSessionKey = sessionCacheKey
        }
        // The same row can arrive from both per-status and combined requests, so only the first
        // copy of each id is kept.
        val deduplicated = all.distinctBy { it.operationId }
        val sorted = deduplicated.sortedWith(
            if (sortByCreationDate) {
                compareByDescending<IcashOperationSummary> { it.operationDate }
                    .thenByDescending { it.operationCompleteDate }
                    .thenByDescending { it.operationNum }
                    .thenByDescending { it.operationId }
            } else {
                compareByDescending<IcashOperationSummary> { it.operationCompleteDate }
                    .thenByDescending { it.operationDate }
                    .thenByDescending { it.operationNum }
                    .thenByDescending { it.operationId }
            }
        )
        val unresolvedIds = sorted
            .asSequence()
            .filter { it.operationContragentName.isNullOrBlank() }
            .mapNotNull { it.operationContragentId }
            .filter { it > 0 && !contragentNameCache.containsKey(it) }
            .toSet()
        if (unresolvedIds.isNotEmpty()) {
            val resolved = repository.loadContragentNamesByIds(session, unresolvedIds)
            contragentNameCache.putAll(resolved)
        }
        return sorted.map { op ->
            if (op.operationContragentName.isNullOrBlank()) {
                val cachedName = op.operationContragentId?.let { contragentNameCache[it] }
                if (!cachedName.isNullOrBlank()) op.copy(operationContragentName = cachedName) else op
            } else op
        }
    }

    // Tries each spelling of the requested status until the repository returns operations.
    // For "Sell" a non-matching result is kept as a fallback while the other spellings are tried.
    private suspend fun loadOperationsByStatusWithVariants(
        session: IcashSessionData,
        operationType: String,
        requestedStatus: String,
        sort: String,
    ): List<IcashOperationSummary>? {
        // Holds the latest non-empty sales reply that did not contain the requested status. A
        // later reply of that kind replaces an earlier one.
        var bestEffort: List<IcashOperationSummary>? = null
        statusOperationRequestVariants(requestedStatus).forEach { statusCandidate ->
            val result = runCatching {
                loadOperationsByStatusPageSet(
                    session = session,
                    operationType = operationType,
                    operationStatus = statusCandidate,
                    sort = sort,
                )
            }.getOrNull()
            if (result.isNullOrEmpty()) return@forEach

            // For NORMAL, the first non-empty reply is accepted without checking its statuses.
            if (requestedStatus == "NORMAL") {
                return result
            }

            val hasRequestedStatus = result.any { operation ->
                normalizeOperationStatus(operation.operationStatus) == normalizeOperationStatus(requestedStatus)
            }
            if (hasRequestedStatus || operationType != "Sell") {
                return result
            }

            bestEffort = result
        }
        // For any type other than Sell, reaching this point gives null, so the caller adds
        // nothing.
        return if (operationType == "Sell") bestEffort else null
    }

    /**
     * Builds spelling variants of a status. For POS_OPEN the distinct list is POS_OPEN, pos_open,
     * Pos_open, POSOPEN, posopen, POS OPEN, POS-OPEN; for NORMAL it is NORMAL, normal, Normal.
     * Blank input gives an empty list, so callers then make no request.
     */
    private fun statusOperationRequestVariants(status: String): List<String> {
        val trimmed = status.trim()
        if (trimmed.isBlank()) return emptyList()

        val candidates = mutableListOf<String>()
        candidates += trimmed
        candidates += trimmed.lowercase()
        candidates += trimmed.lowercase().replaceFirstChar { ch -> ch.uppercase() }
        candidates += trimmed.replace(" ", "_")
        candidates += trimmed.replace("_", "")

        if (trimmed.contains("_")) {
            candidates += trimmed.replace("_", "")
            candidates += trimmed.replace("_", "").lowercase()
            candidates += trimmed.replace("_", " ")
            candidates += trimmed.replace("_", "-")
        }

        if (trimmed.contains(" ")) {
            candidates += trimmed.replace(" ", "")
            candidates += trimmed.replace(" ", "").lowercase()
            candidates += trimmed.replace(" ", "").uppercase()
            candidates += trimmed.replace(" ", "_")
            candidates += trimmed.replace(" ", "-")
        }

        if (trimmed.contains("-")) {
            candidates += trimmed.replace("-", " ")
            candidates += trimmed.replace("-", "_")
        }

        return candidates.distinct()
    }

    /**
     * Reduces a status to lower case without separators, so POS_OPEN, pos-open and Pos Open all
     * become posopen. null gives an empty string.
     */
    private fun normalizeOperationStatus(status: String?): String {
        return status
            ?.trim()
            .orEmpty()
            .replace("_", "")
            .replace("-", "")
            .replace(" ", "")
            .lowercase()
    }

    /**
     * Pages through one status in steps of 10 until a page is empty or shorter than 10, or until
     * the offset reaches 10,000, which limits it to 1,000 requests. Exceptions are not caught
     * here; the callers wrap the call.
     */
    private suspend fun loadOperationsByStatusPageSet(
        session: IcashSessionData,
        operationType: String,
        operationStatus: String,
        sort: String = "OperationCompleteDate",
    ): List<IcashOperationSummary> {
        val pageSize = 10
        var offset = 0
        val result = mutableListOf<IcashOperationSummary>()
        val maxLoadScan = 10_000
        while (offset < maxLoadScan) {
            val page = repository.loadOperationsList(
                session,
                operationType,
                operationStatus,
                offset,
                pageSize,
                sort,
            )
            if (page.isEmpty()) break
            result += page
            if (page.size < pageSize) break
            offset += pageSize
        }
        return result
    }

    // Loads the rows of the chosen operation and preselects their sale items with copy counts.
    private fun applyOperationToSaleItems(
        operationId: Int,
        fromSales: Boolean,
        operationType: String?,
        operationStatus: String?,
        preloadedSaleItems: List<IcashOperationSaleItem>,
    ) {
        // The session is read once, and the coroutine below keeps using this value even if the
        // session changes meanwhile. Without a session, or while sale items are locked, only an
        // error is set.
        val session = uiState.value.session
        if (session == null) {
            _uiState.update { it.copy(errorMessage = "Connect iCash first") }
            return
        }
        if (!uiState.value.workflowState.canOpenSaleItems) {
            _uiState.update { it.copy(errorMessage = "Complete setup before loading operation items") }
            return
        }
        _uiState.update {
            if (fromSales) {
                it.copy(errorMessage = null, selectedSalesOperationId = operationId)
            } else {
                it.copy(errorMessage = null, selectedDeliveryOperationId = operationId)
            }
        }

        viewModelScope.launch {
            setLoading(true)

            // Details are requested with several type and status spellings. A failure only shows
            // an error and leaves the existing selection as it was.
            val operationResult = loadOperationDetailsWithFallbacks(
                session = session,
                operationId = operationId,
                operationType = operationType ?: if (fromSales) "Sell" else "Delivery",
                operationStatus = operationStatus,
            )
            if (operationResult.isFailure) {
                val e = operationResult.exceptionOrNull()
                _uiState.update {
                    it.copy(
                        errorMessage = "Failed to load operation details: ${e?.message}",
                        statusMessage = null,
                    )
                }
                setLoading(false)
                return@launch
            }
            val operation = operationResult.getOrThrow()
            // When the detail reply has no rows, the rows that came with the list entry are used
            // instead.
            val operationItems = operation.saleItems.ifEmpty { preloadedSaleItems }

            if (operationItems.isEmpty()) {
                _uiState.update {
                    it.copy(
                        errorMessage = "Selected operation does not contain items",
                        statusMessage = null,
                    )
                }
                setLoading(false)
                return@launch
            }

            // Quantities of repeated rows for the same item are summed, keeping first-seen order:
            // rows of 1.5 and 2 give 3.5.
            val requestedQuantityById = linkedMapOf<Int, Double>()
            operationItems.forEach { item ->
                requestedQuantityById[item.saleItemId] = (requestedQuantityById[item.saleItemId] ?: 0.0) + item.quantity
            }

            val currentCatalog = uiState.value.saleItems.associateBy { it.saleItemId }.toMutableMap()
            val resolvedCatalog = mutableListOf<SaleItem>()
            val preselectedCopiesByItem = linkedMapOf<Int, Int>()
            val preselectedItemsById = linkedMapOf<Int, SaleItem>()

            // Each item comes from the visible list, else from a lookup by id, else from a
            // placeholder, and then gets the session's firm fields. Lookups run one after another.
            // The copy count is the total quantity rounded up, so 3.5 gives 4.
            requestedQuantityById.forEach { (saleItemId, totalQuantity) ->
                val saleItem = currentCatalog[saleItemId]
                    ?: fetchSaleItemById(session, saleItemId)
                    ?: fallbackSaleItem(saleItemId)
                val saleItemWithFirmData = withSessionFirmFields(session, saleItem)
                currentCatalog[saleItemId] = saleItemWithFirmData
                resolvedCatalog += saleItemWithFirmData
                preselectedItemsById[saleItemId] = saleItemWithFirmData
                preselectedCopiesByItem[saleItemId] = quantityToCopies(totalQuantity)
            }

            // The new selection replaces the previous one rather than adding to it, and print
            // progress is reset along with it.
            val selectedIds = resolvedCatalog.map { it.saleItemId }.toSet()
            // Print progress is reset, so nothing from an earlier print run carries over to the new
            // selection.
            _uiState.update {
                val updated = it.copy(
                    errorMessage = null,
                    statusMessage = "Selected ${resolvedCatalog.size} item(s) from operation #$operationId",
                    setupStage = SetupStage.SALE_ITEMS,
                    printProgressCompleted = 0,
                    printProgressTotal = 0,
                    isPrinting = false,
                    selectedSalesOperationId = null,
                    selectedDeliveryOperationId = null,
                    activeOperationLoadSource = OperationLoadSource.NONE,
                    selectedSaleItemIds = selectedIds,
                    saleItemCopies = preselectedCopiesByItem,
                    selectedSaleItemsById = preselectedItemsById,
                )
                updated.copy(availableBindingKeys = availableBindingKeysFor(updated))
            }
            setLoading(false)
        }
    }

    /**
     * Applies a paper size everywhere. It clamps the size to 6..250 mm, so a 300 mm reading
     * becomes 250, then updates the editor and printer drafts and fits the editor's elements. If a
     * template is selected, it saves that template with the new size, code and source and reloads
     * it into the editor. Last, it resizes and saves the selected printer.
     */
    private fun applyPaperSizeToPrinterAndTemplate(
        widthMm: Int,
        heightMm: Int,
        oneCode: String,
        sourceLabel: String,
        status: String
    ) {
        val width = widthMm.coerceIn(PAPER_PARSE_MIN_MM, PAPER_PARSE_MAX_MM)
        val height = heightMm.coerceIn(PAPER_PARSE_MIN_MM, PAPER_PARSE_MAX_MM)
        _uiState.update { state ->
            state.copy(
                errorMessage = null,
                editingTemplateWidthMm = width.toString(),
                editingTemplateHeightMm = height.toString(),
                editingTemplateElements = normalizeTemplateElementsForSize(
                    state.editingTemplateElements,
                    width,
                    height,
                    state
                ),
                printerLabelWidthDraft = width.toString(),
                printerLabelHeightDraft = height.toString(),
                printerPaperOneCodeDraft = oneCode,
                printerPaperSourceDraft = sourceLabel,
                statusMessage = status
            )
        }

        // The selected template is looked up after the draft update. The first template is used
        // when no selected id matches.
        val currentState = uiState.value
        val template = selectedTemplate(currentState)
        if (template != null) {
            val nextElements = normalizeTemplateElementsForSize(
                template.elements,
                width,
                height,
                currentState
            )
            // The new element list is fitted from the saved template's own elements, not the
            // editor's, and this fitted list replaces the editor content.
            repository.saveTemplate(
                template.copy(
                    labelWidthMm = width,
                    labelHeightMm = height,
                    elements = nextElements,
                    paperOneCode = oneCode,
                    paperSourceLabel = sourceLabel
                )
            )
            val persisted = repository.loadStoredData()
            _uiState.update {
                it.copy(
                    templates = persisted.templates,
                    selectedTemplateId = template.id,
                    editingTemplateId = template.id,
                    editingTemplateWidthMm = width.toString(),
                    editingTemplateHeightMm = height.toString(),
                    editingTemplateElements = nextElements,
                    selectedEditingElementId = nextElements.firstOrNull()?.id
                ).let { updated -> updated.copy(availableBindingKeys = availableBindingKeysFor(updated)) }
            }
        }

        // The one-code is passed along, so the printer's saved code is replaced too.
        syncSelectedPrinterPaperSize(width, height, sourceLabel, oneCode)
    }

    /**
     * Writes the size to the selected printer, or to the first printer when none is selected,
     * persists it and mirrors it in the drafts. A null oneCode keeps the printer's code, but
     * sourceLabel is always overwritten, even with null. Without any printer it does nothing.
     */
    private fun syncSelectedPrinterPaperSize(
        widthMm: Int,
        heightMm: Int,
        sourceLabel: String?,
        oneCode: String? = null
    ) {
        val printer = selectedPrinter(uiState.value) ?: return
        val nextPrinter = printer.copy(
            labelWidthMm = widthMm,
            labelHeightMm = heightMm,
            paperOneCode = oneCode ?: printer.paperOneCode,
            paperSourceLabel = sourceLabel
        )
        repository.savePrinter(nextPrinter)
        val persisted = repository.loadStoredData()
        _uiState.update {
            it.copy(
                printers = persisted.printers,
                selectedPrinterId = nextPrinter.id,
                printerLabelWidthDraft = widthMm.toString(),
                printerLabelHeightDraft = heightMm.toString(),
                printerPaperOneCodeDraft = nextPrinter.paperOneCode.orEmpty(),
                printerPaperSourceDraft = nextPrinter.paperSourceLabel.orEmpty()
            )
        }
    }

    // Tries each operation type / status combination until one returns sale items.
    private suspend fun loadOperationDetailsWithFallbacks(
        session: IcashSessionData,
        operationId: Int,
        operationType: String?,
        operationStatus: String?
    ): Result<IcashOperationDetails> {
        // Type candidates are the given type, then Sell when the type is blank or missing, then
        // null. Delivery gives Delivery, null; a missing type gives Sell, null.
        val typeCandidates = (listOfNotNull(
            operationType?.takeIf { it.isNotBlank() },
            operationType?.takeIf { it.isNotBlank() }.orEmpty().ifBlank { "Sell" }
        ) + listOf<String?>(null)).distinct()
        // Status candidates are the given status, its spelling variants, its separator-free
        // upper-case form and null, with blanks removed. NORMAL gives NORMAL, normal, Normal,
        // null; a missing status gives only null.
        val statusCandidates = listOf<String?>(
            operationStatus,
            *statusOperationRequestVariants(operationStatus.orEmpty()).toTypedArray(),
            normalizeOperationStatus(operationStatus).uppercase(Locale.ROOT),
            null
        ).filter { it == null || it.isNotBlank() }.distinct()
        // Every type is paired with every status, so Delivery with NORMAL makes up to eight
        // requests.
        val candidates = typeCandidates
            .flatMap { type -> statusCandidates.map { status -> type to status } }
            .ifEmpty { statusCandidates.map { null to it } }

        var lastError: Throwable? = null
        // The first reply with rows is returned. lastError is overwritten on each attempt, so a
        // successful empty reply resets it to null, and the last attempt alone decides between a
        // failure and an empty success.
        candidates.forEach { (type, status) ->
            val result = runCatching { repository.loadOperationDetails(session, operationId, type, status) }
            if (result.getOrNull()?.saleItems?.isNotEmpty() == true) {
                return result
            }
            lastError = result.exceptionOrNull()
        }
        val error = lastError
        return if (error != null) {
            Result.failure(error)
        } else {
            Result.success(IcashOperationDetails(operationId, operationType.orEmpty(), emptyList()))
        }
    }

    /**
     * Runs the paper check once per app start. With no printer or address there is nothing to
     * check, and the pending flag is dropped. With Bluetooth off, or when no paper is detected,
     * the flag stays set so another call can try again. A size or code that differs from the
     * selected printer or template is applied to both.
     */
    private fun maybeRunStartupPaperCheck() {
        if (!pendingStartupPaperCheck || startupPaperCheckInProgress) return
        val state = uiState.value
        val profile = runtimePrinterProfile(state) ?: run {
            pendingStartupPaperCheck = false
            return
        }
        if (profile.macAddress.isBlank()) {
            pendingStartupPaperCheck = false
            return
        }
        if (!repository.isBluetoothEnabled()) return

        startupPaperCheckInProgress = true
        viewModelScope.launch {
            try {
                // Returning here skips the line that clears the pending flag, while the finally
                // block still ends the in-progress state.
                val detection = detectPaperFromPrinter(profile) ?: return@launch

                val safeWidthMm = detection.paper.widthMm.coerceIn(PAPER_PARSE_MIN_MM, PAPER_PARSE_MAX_MM)
                val safeHeightMm = detection.paper.heightMm.coerceIn(PAPER_PARSE_MIN_MM, PAPER_PARSE_MAX_MM)
                val current = uiState.value
                val selectedPrinter = selectedPrinter(current)
                val selectedTemplate = selectedTemplate(current)

                // A missing printer or template counts as unchanged. Codes are compared trimmed
                // and ignoring case.
                val printerChanged = selectedPrinter?.let {
                    it.labelWidthMm != safeWidthMm ||
                        it.labelHeightMm != safeHeightMm ||
                        !paperCodesEqual(it.paperOneCode, detection.oneCode)
                } ?: false
                val templateChanged = selectedTemplate?.let {
                    it.labelWidthMm != safeWidthMm ||
                        it.labelHeightMm != safeHeightMm ||
                        !paperCodesEqual(it.paperOneCode, detection.oneCode)
                } ?: false

                if (printerChanged || templateChanged) {
                    applyPaperSizeToPrinterAndTemplate(
                        widthMm = safeWidthMm,
                        heightMm = safeHeightMm,
                        oneCode = detection.oneCode,
                        sourceLabel = detection.sourceLabel,
                        status = "Paper changed. Applied ${safeWidthMm}x${safeHeightMm}mm automatically.",
                    )
                }
                pendingStartupPaperCheck = false
            } finally {
                startupPaperCheckInProgress = false
            }
        }
    }

    // Reads the paper's RFID tag and resolves its size from the first one-code candidate that matches.
    private suspend fun detectPaperFromPrinter(profile: PrinterProfile): PaperDetectionResult? {
        // A failed read, a missing tag or no usable candidate all return null rather than an
        // error, so the startup check shows nothing in those cases.
        val rfid = repository.readPrinterPaperRfid(profile).getOrNull() ?: return null
        if (!rfid.tagPresent) return null

        val oneCodeCandidates = extractRfidOneCodeCandidates(
            barCode = rfid.barCode,
            serial = rfid.serialNumber,
        )
        if (oneCodeCandidates.isEmpty()) return null

        // Looks up the candidates in order and stops at the first one that resolves. A lookup
        // exception counts as a miss.
        val (resolvedOneCode, paper) = oneCodeCandidates.firstNotNullOfOrNull { oneCode ->
            val resolved = runCatching { repository.fetchPaperSizeByOneCode(oneCode) }.getOrNull()
            if (resolved != null) oneCode to resolved else null
        } ?: return null

        // Uses the same source format as autoDetectPaperFromPrinter: RFID, an optional colon with
        // eight UUID characters, then a plus and the lookup's label.
        val source = buildString {
            append("RFID")
            if (rfid.uuid.isNotBlank()) {
                append(":")
                append(rfid.uuid.take(8))
            }
            append(" + ")
            append(paper.sourceLabel)
        }
        return PaperDetectionResult(
            paper = paper,
            oneCode = resolvedOneCode,
            sourceLabel = source,
        )
    }

    /**
     * null and blank count as equal, and " ab " equals "AB".
     */
    private fun paperCodesEqual(a: String?, b: String?): Boolean {
        val left = a?.trim().orEmpty()
        val right = b?.trim().orEmpty()
        return left.equals(right, ignoreCase = true)
    }

    /**
     * Fits elements into a label of the given size. dpi comes from the selected printer, then the
     * dpi draft, then 203, and each side is at least 64 px. Positions are kept within 0..size-1,
     * and width and height are cut so the element ends at the edge at most: x 300 in a 240 px
     * label becomes 239 with width 1.
     */
    private fun normalizeTemplateElementsForSize(
        elements: List<TemplateElement>,
        widthMm: Int,
        heightMm: Int,
        state: MainUiState,
    ): List<TemplateElement> {
        val printer = selectedPrinter(state)
        val dpi = printer?.dpi ?: state.printerDpiDraft.toIntOrNull() ?: 203
        val widthPx = LabelRenderer.mmToPx(widthMm, dpi).coerceAtLeast(64)
        val heightPx = LabelRenderer.mmToPx(heightMm, dpi).coerceAtLeast(64)

        return elements.map { element ->
            val x = element.x.coerceIn(0, widthPx - 1)
            val y = element.y.coerceIn(0, heightPx - 1)
            element.copy(
                x = x,
                y = y,
                width = element.width.coerceAtLeast(1).coerceAtMost(widthPx - x),
                height = element.height.coerceAtLeast(1).coerceAtMost(heightPx - y),
            )
        }
    }

    /**
     * Changes only the selected element and clamps it into the label; with nothing selected the
     * state is unchanged. Binding keys are recomputed because the change may be a binding.
     */
    private fun updateSelectedElement(transform: (TemplateElement) -> TemplateElement) {
        _uiState.update { state ->
            val editingId = state.selectedEditingElementId ?: return@update state
            val updated = state.copy(
                editingTemplateElements = state.editingTemplateElements.map { element ->
                    if (element.id == editingId) clampElementToLabel(transform(element), state) else element
                },
            )
            updated.copy(availableBindingKeys = availableBindingKeysFor(updated))
        }
    }

    /**
     * Collects binding keys from the visible sale items, every saved template and the editor, on
     * top of the keys already in state. Keeping the previous list as a baseline means keys already
     * offered stay after the results are cleared.
     */
    private fun availableBindingKeysFor(state: MainUiState): List<String> {
        return mergeSaleItemFieldKeys(
            items = state.saleItems,
            extraKeys = state.templates
                .flatMap { it.elements }
                .mapNotNull { normalizeBindingKey(it.binding) } +
                state.editingTemplateElements.mapNotNull { normalizeBindingKey(it.binding) },
            baselineKeys = state.availableBindingKeys,
        )
    }

    /**
     * DEFAULT_SALE_ITEM_FIELDS always come first. From the other sources only names in
     * ALLOWED_SALE_ITEM_FIELD_SET are kept, and duplicates are removed while keeping the first
     * position, in the order baseline, templates, rows.
     */
    private fun mergeSaleItemFieldKeys(
        items: List<SaleItem>,
        extraKeys: List<String>,
        baselineKeys: List<String>
    ): List<String> {
        val baseline = baselineKeys.mapNotNull(::sanitizeBindingKey)
        val provided = extraKeys.mapNotNull(::sanitizeBindingKey)
        val fromRows = items.flatMap { it.rawFields.keys }
            .mapNotNull(::sanitizeBindingKey)
        return (DEFAULT_SALE_ITEM_FIELDS + baseline + provided + fromRows).distinct()
    }

    /**
     * Trims the value and turns blank or null into null.
     */
    private fun normalizeBindingKey(value: String?): String? =
        value?.trim().orEmpty().takeIf { it.isNotBlank() }

    private fun sanitizeBindingKey(value: String?): String? =
        normalizeBindingKey(value)?.takeIf { it in ALLOWED_SALE_ITEM_FIELD_SET }

    private fun sanitizeBindingValue(value: String?): String? =
        sanitizeBindingKey(value)

    /**
     * A draft outside the allowed set becomes SaleItemName.
     */
    private fun normalizeBindingDraft(draftBinding: String): String =
        sanitizeBindingValue(draftBinding.trim()) ?: "SaleItemName"

    /**
     * Infers the element type from the binding name, and the order of checks decides overlaps. A
     * key containing both barcode and price becomes BARCODE, and SaleItemInventoryName becomes SKU
     * before the name rule is reached. Blank or unmatched keys give DYNAMIC_TEXT.
     */
    private fun inferElementTypeFromBinding(binding: String?): TemplateElementType {
        val key = binding?.trim().orEmpty()
        return when {
            key.isBlank() -> TemplateElementType.DYNAMIC_TEXT
            key.equals("SaleItemBarcode", ignoreCase = true) ||
                key.equals("SaleItemBarcodeBarcode", ignoreCase = true) ||
                key.contains("barcode", ignoreCase = true) -> TemplateElementType.BARCODE
            key.equals("SaleItemSellPrice", ignoreCase = true) ||
                key.contains("price", ignoreCase = true) -> TemplateElementType.PRICE
            key.equals("SaleItemInventoryID", ignoreCase = true) ||
                key.contains("inventory", ignoreCase = true) ||
                key.contains("sku", ignoreCase = true) -> TemplateElementType.SKU
            key.equals("SaleItemName", ignoreCase = true) ||
                key.contains("name", ignoreCase = true) -> TemplateElementType.PRODUCT_NAME
            key.equals("SaleItemComment", ignoreCase = true) ||
                key.contains("description", ignoreCase = true) ||
                key.contains("comment", ignoreCase = true) -> TemplateElementType.DESCRIPTION
            key.equals("SaleItemCashRegisterName", ignoreCase = true) ||
                key.contains("store", ignoreCase = true) -> TemplateElementType.STORE
            else -> TemplateElementType.DYNAMIC_TEXT
        }
    }

    /**
     * Label size in pixels from the editor's size drafts, defaulting to 40 by 30 mm. dpi comes
     * from the printer, then the dpi draft, then 203, and each side is at least 64 px.
     */
    private fun labelBounds(state: MainUiState): Pair<Int, Int> {
        val widthMm = state.editingTemplateWidthMm.toIntOrNull() ?: 40
        val heightMm = state.editingTemplateHeightMm.toIntOrNull() ?: 30
        val dpi = (selectedPrinter(state)?.dpi ?: state.printerDpiDraft.toIntOrNull() ?: 203)
        val labelWidth = LabelRenderer.mmToPx(widthMm, dpi).coerceAtLeast(64)
        val labelHeight = LabelRenderer.mmToPx(heightMm, dpi).coerceAtLeast(64)
        return labelWidth to labelHeight
    }

    /**
     * Moves the element inside the label, then shrinks it to fit. In a 320 px wide label, x 400
     * becomes 319 and the width is cut to 1, while x -5 becomes 0. Width and height are at least
     * 1.
     */
    private fun clampElementToLabel(element: TemplateElement, state: MainUiState): TemplateElement {
        val (labelWidth, labelHeight) = labelBounds(state)
        val clampedX = element.x.coerceIn(0, (labelWidth - 1).coerceAtLeast(0))
        val clampedY = element.y.coerceIn(0, (labelHeight - 1).coerceAtLeast(0))
        val maxWidthFromX = (labelWidth - clampedX).coerceAtLeast(1)
        val maxHeightFromY = (labelHeight - clampedY).coerceAtLeast(1)
        val clampedWidth = element.width.coerceIn(1, maxWidthFromX)
        val clampedHeight = element.height.coerceIn(1, maxHeightFromY)
        return element.copy(
            x = clampedX,
            y = clampedY,
            width = clampedWidth,
            height = clampedHeight
        )
    }

    /**
     * ICASH always opens; the other stages depend on workflowState flags, and all sale-item and
     * print stages share canOpenSaleItems.
     */
    private fun canOpenStage(stage: SetupStage, workflow: WorkflowState): Boolean {
        return when (stage) {
            SetupStage.ICASH -> true
            SetupStage.PRINTER -> workflow.canOpenPrinterSetup
            SetupStage.TEMPLATE -> workflow.canOpenTemplateEditor
            SetupStage.LOAD_FROM_SALES,
            SetupStage.LOAD_FROM_DELIVERIES,
            SetupStage.SALE_ITEMS,
            SetupStage.PRINT -> workflow.canOpenSaleItems
        }
    }

    /**
     * Lock message for each stage, naming the step that is still missing.
     */
    private fun stageLockMessage(stage: SetupStage): String {
        return when (stage) {
            SetupStage.ICASH -> "iCash setup is always available"
            SetupStage.PRINTER -> "Complete iCash login + /get-stores validation first"
            SetupStage.TEMPLATE -> "Add and test at least one printer first"
            SetupStage.LOAD_FROM_SALES,
            SetupStage.LOAD_FROM_DELIVERIES,
            SetupStage.SALE_ITEMS,
            SetupStage.PRINT -> "Create at least one template first"
        }
    }

    /**
     * Keeps the current stage while it opens, otherwise drops back to the most advanced open setup
     * stage. Unlike startupStageFor, it never chooses a sale-item stage.
     */
    private fun fallbackStageFor(state: MainUiState): SetupStage {
        return when {
            canOpenStage(state.setupStage, state.workflowState) -> state.setupStage
            state.workflowState.canOpenTemplateEditor -> SetupStage.TEMPLATE
            state.workflowState.canOpenPrinterSetup -> SetupStage.PRINTER
            else -> SetupStage.ICASH
        }
    }

    /**
     * Used at start-up and after revalidation. It goes to the most advanced open stage, checking
     * SALE_ITEMS first.
     */
    private fun startupStageFor(state: MainUiState): SetupStage {
        return when {
            state.workflowState.canOpenSaleItems -> SetupStage.SALE_ITEMS
            state.workflowState.canOpenTemplateEditor -> SetupStage.TEMPLATE
            state.workflowState.canOpenPrinterSetup -> SetupStage.PRINTER
            else -> SetupStage.ICASH
        }
    }

    /**
     * One flag shared by every loader, so whichever call sets it last decides what the UI shows.
     */
    private fun setLoading(value: Boolean) {
        _uiState.update { it.copy(isLoading = value) }
    }

    /**
     * Runs one search with the current text, sort field and direction. It returns without a
     * session, while sale items are locked, or with blank text. The version is taken before the
     * request; if a newer search has started meanwhile, this one drops both its result and its
     * loading reset. Found rows get the session's firm fields.
     */
    private suspend fun loadSaleItemsInternal(force: Boolean = false) {
        val current = _uiState.value
        val activeSession = current.session ?: return
        if (!current.workflowState.canOpenSaleItems) return
        if (current.saleItemsSearch.isBlank()) return
        val requestVersion = saleItemsRequestVersion + 1
        saleItemsRequestVersion = requestVersion
        setLoading(true)
        val result = runCatching {
            repository.searchSaleItems(
                session = activeSession,
                search = current.saleItemsSearch.trim(),
                sort = current.saleItemsSort,
                ascending = current.saleItemsAscending,
                pageSize = SALE_ITEMS_PAGE_SIZE
            )
        }
        // A newer search has started; its outcome owns the state.
        if (requestVersion != saleItemsRequestVersion) return
        result.onSuccess { response ->
            _uiState.update { currentState ->
                val selectedIds = currentState.selectedSaleItemIds.toSet()
                val mappedItems = response.items.map { item -> withSessionFirmFields(currentState.session, item) }
                // Snapshots of selected items that appear in the new results are replaced with the
                // fresh rows; other snapshots stay.
                val mergedMap = currentState.selectedSaleItemsById.toMutableMap()
                mappedItems.forEach { item ->
                    if (item.saleItemId in selectedIds) mergedMap[item.saleItemId] = item
                }
                currentState.copy(
                    errorMessage = null,
                    statusMessage = "Found ${response.items.size} of ${response.totalRecords} item(s)",
                    saleItems = mappedItems,
                    totalSaleItems = response.totalRecords,
                    selectedSaleItemsById = mergedMap,
                    hasSubmittedSaleItemsSearch = true,
                    previewBitmap = null
                ).let { updated ->
                    updated.copy(
                        availableBindingKeys = availableBindingKeysFor(updated)
                    )
                }
            }
        }.onFailure { error ->
            if (error is CancellationException) {
                // Cancellation is not reported as a failed request.
                return@onFailure
            }
            _uiState.update { it.copy(errorMessage = "Sale items request failed: ${error.message}") }
        }
        if (requestVersion == saleItemsRequestVersion) {
            setLoading(false)
        }
    }

    /**
     * Looks up one item by searching the SaleItemID column for its number. The search can return
     * up to 10 rows, so only the row whose id equals the requested id is used. Ids of 0 or below
     * and failed requests give null.
     */
    private suspend fun fetchSaleItemById(
        session: IcashSessionData?,
        saleItemId: Int,
    ): SaleItem? {
        if (saleItemId <= 0) return null
        val items = runCatching {
            repository.loadSaleItems(
                session = session,
                searchText = saleItemId.toString(),
                searchByColumn = "SaleItemID",
                orderByColumn = "SaleItemName",
                ascending = true,
                from = 0,
                limit = 10,
            ).items
        }.getOrNull() ?: return null

        return items.firstOrNull { it.saleItemId == saleItemId }
    }

    /**
     * Placeholder for an operation row whose item cannot be found. It is named after its id, and
     * its rawFields also carry SaleItemID and SaleItemName with those values.
     */
    private fun fallbackSaleItem(saleItemId: Int): SaleItem {
        val fallbackName = "Sale item #$saleItemId"

        return SaleItem(
            saleItemId,
            null,
            null,
            fallbackName,
            null,
            null,
            0.0,
            null,
            "Loaded from operation",
            null,
            null,
            mapOf(
                "SaleItemID" to saleItemId.toString(),
                "SaleItemName" to fallbackName,
            ),
        )
    }

    /**
     * Fills blank item fields from the session's firm fields for each key in FIRM_FIELD_KEYS. In
     * both maps a key is matched exactly first, then ignoring case. Non-blank values are never
     * replaced, and the same item is returned when nothing was filled or the session has no
     * non-blank firm field.
     */
    internal fun withSessionFirmFields(session: IcashSessionData?, saleItem: SaleItem): SaleItem {
        if (session == null) return saleItem
        val firmFields = session.firmFields ?: return saleItem
        if (firmFields.values.all { it.isBlank() }) return saleItem

        val enriched = saleItem.rawFields.toMutableMap()
        var changed = false

        FIRM_FIELD_KEYS.forEach { key ->
            val currentValue = enriched[key]
                ?: enriched.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value

            if (currentValue.isNullOrBlank()) {
                val firmValue = firmFields[key]
                    ?: firmFields.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value

                val trimmedFirmValue = firmValue?.trim().orEmpty()
                if (trimmedFirmValue.isNotBlank()) {
                    // The value is stored under the key's spelling from FIRM_FIELD_KEYS, even when
                    // the item held a differently cased blank entry.
                    enriched[key] = trimmedFirmValue
                    changed = true
                }
            }
        }

        return if (changed) saleItem.copy(rawFields = enriched) else saleItem
    }

    /**
     * Rounds the quantity up to whole labels, at least one: 2.1 gives 3, and 0 or negative
     * quantities give 1.
     */
    private fun quantityToCopies(quantity: Double): Int {
        return ceil(quantity).toInt().coerceAtLeast(1)
    }

    /**
     * Falls back to the first printer when the selected id matches none. The result is null only
     * when there are no printers.
     */
    private fun selectedPrinter(state: MainUiState): PrinterProfile? {
        return state.printers.firstOrNull { it.id == state.selectedPrinterId } ?: state.printers.firstOrNull()
    }

    /**
     * Builds the profile used to talk to the printer right now. Draft values win over the saved
     * printer, and saved values and fixed defaults (40 by 30 mm, 203 dpi, density 2) fill the
     * gaps. It returns null when neither the address draft nor the saved printer has an address.
     * Paper code and source always come from the saved printer.
     */
    private fun runtimePrinterProfile(state: MainUiState): PrinterProfile? {
        val selected = selectedPrinter(state)
        val mac = state.printerMacDraft.trim().ifBlank { selected?.macAddress.orEmpty() }
        if (mac.isBlank()) return null

        val printerName = state.printerNameDraft.ifBlank { selected?.printerName.orEmpty() }
        val requestedModel = selected?.printerModel ?: state.printerModelDraft
        val resolvedPrinterModel = resolveAutoModel(
            printerName = printerName,
            fallbackModel = requestedModel,
        )
        // toIntOrNull lets a blank or non-numeric draft fall through to the saved value.
        val requestedWidth = state.printerLabelWidthDraft.toIntOrNull() ?: selected?.labelWidthMm ?: 40
        val requestedHeight = state.printerLabelHeightDraft.toIntOrNull() ?: selected?.labelHeightMm ?: 30
        val resolvedDpi = state.printerDpiDraft.toIntOrNull() ?: selected?.dpi ?: 203
        val requestedDensity = state.printerDensityDraft.toIntOrNull() ?: selected?.density ?: 2

        val resolvedTaskMode = state.printerTaskModeDraft.enumValueOrDefault(selected?.taskMode ?: PrinterTaskMode.AUTO)
        val requestedTask = if (resolvedTaskMode == PrinterTaskMode.MANUAL) {
            NiimbotPrintTask.fromPersisted(state.printerTaskDraft)
        } else {
            NiimbotPrintTask.AUTO
        }
        val requestedProtocolVersion = state.printerProtocolVersionDraft ?: selected?.protocolVersion
        val resolvedPrintTask = NiimbotModelCatalog.resolvePrintTask(
            resolvedPrinterModel,
            requestedTask,
            requestedProtocolVersion,
        ).name

        // Without a saved printer, a fresh profile is started from name and address. Every listed
        // field is then overwritten in either case.
        return (selected ?: PrinterProfile(
            printerName = state.printerNameDraft.trim().ifBlank { "NIIMBOT" },
            macAddress = mac,
        )).copy(
            printerName = state.printerNameDraft.trim().ifBlank { selected?.printerName ?: "NIIMBOT" },
            macAddress = mac,
            transportKind = state.printerTransportDraft.enumValueOrDefault(selected?.transportKind ?: PrinterTransportKind.BLUETOOTH_CLASSIC),
            printerModel = resolvedPrinterModel,
            printerModelId = state.printerModelIdDraft ?: selected?.printerModelId,
            protocolVersion = state.printerProtocolVersionDraft ?: selected?.protocolVersion,
            taskMode = resolvedTaskMode,
            printTask = resolvedPrintTask,
            labelTypeMode = state.printerLabelTypeModeDraft.enumValueOrDefault(selected?.labelTypeMode ?: PrinterLabelTypeMode.AUTO),
            manualLabelType = state.printerManualLabelTypeDraft.toIntOrNull() ?: selected?.manualLabelType ?: 1,
            labelWidthMm = requestedWidth,
            labelHeightMm = requestedHeight,
            dpi = resolvedDpi,
            density = NiimbotModelCatalog.clampDensity(
                model = resolvedPrinterModel,
                requestedDensity = requestedDensity,
            ),
            paperOneCode = selected?.paperOneCode,
            paperSourceLabel = selected?.paperSourceLabel,
        )
    }

    /**
     * Name detection wins over the fallback, and a blank or missing fallback gives D11.
     */
    private fun resolveAutoModel(
        printerName: String,
        fallbackModel: String?,
    ): String {
        val detected = NiimbotModelCatalog.detectModelFromDeviceName(printerName)
        if (detected != null) return detected

        fallbackModel?.trim()?.takeIf { it.isNotBlank() }?.let { fallback ->
            return fallback
        }

        return "D11"
    }

    /**
     * Enum lookup by name ignoring case, returning the default for unknown text.
     */
    private inline fun <reified T : Enum<T>> String.enumValueOrDefault(default: T): T {
        return enumValues<T>().firstOrNull { it.name.equals(this, ignoreCase = true) } ?: default
    }

    /**
     * Falls back to the first template when the selected id matches none.
     */
    private fun selectedTemplate(state: MainUiState): LabelTemplate? {
        return state.templates.firstOrNull { it.id == state.selectedTemplateId } ?: state.templates.firstOrNull()
    }

    // Collects possible RFID codes from the bar code and serial: each value itself, the parts after
    // the last '=' and ':', and every alphanumeric token of at least four characters.
    private fun extractRfidOneCodeCandidates(barCode: String, serial: String): List<String> =
        listOf(barCode, serial)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .flatMap { value ->
                buildList {
                    // For each non-blank input it adds the whole value, the text after the last
                    // '=', the text after the last ':' (the whole value when there is none), and
                    // each run of letters, digits, '_' or '-' of four or more characters.
                    // code=AB12-XY gives code=AB12-XY, AB12-XY, code after distinct.
                    add(value)
                    add(value.substringAfterLast('=').trim().takeIf { it.isNotBlank() })
                    add(value.substringAfterLast(':').trim().takeIf { it.isNotBlank() })
                    value.split(Regex("[^A-Za-z0-9_-]+"))
                        .map { it.trim() }
                        .filter { it.length >= 4 }
                        .forEach(::add)
                }.filterNotNull()
            }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

    /**
     * Field names outside SALE_ITEMS_API_SEARCH_FIELDS fall back to SaleItemName; valid ones are
     * stored trimmed.
     */
    private fun normalizeSaleItemsSearchField(value: String): String =
        value.trim().takeIf { it in SALE_ITEMS_API_SEARCH_FIELDS } ?: "SaleItemName"

    private fun normalizeSaleItemsSortField(value: String): String =
        value.trim().takeIf { it in SALE_ITEMS_API_SORT_FIELDS } ?: "SaleItemName"

    companion object {
        /**
         * Paper sizes in mm from detection or lookup are clamped to this range, 6 to 250.
         */
        private const val PAPER_PARSE_MIN_MM = 6
        private const val PAPER_PARSE_MAX_MM = 250
        const val TEST_SALE_ITEM_ID: Int = 178583
        const val TEST_PRODUCT_ID: Int = TEST_SALE_ITEM_ID
        private const val DEFAULT_TEST_QUANTITY: Double = 3.0

        /**
         * Factory that ignores modelClass and always builds a MainViewModel with the given
         * repository.
         */
        fun factory(repository: AppRepository): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return MainViewModel(repository) as T
                }
            }
        }
    }
}
