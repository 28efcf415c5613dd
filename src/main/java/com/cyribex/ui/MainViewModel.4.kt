package com.cyribex.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyribex.data.AppRepository
import com.cyribex.printer.BluetoothPrinterDevice
import com.cyribex.printer.NiimbotModelCatalog
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class MainViewModel(application: Application) : ViewModel() {
    private val repository = AppRepository(application)
    /**
     * The stored profile is read once so the printer drafts and the template editing size below
     * start from the same values.
     */
    private val initialPrinterProfile = repository.loadPrinterProfile()
    private val _uiState = MutableStateFlow(
        MainUiState(
            printMode = repository.loadPrintMode(),
            routingRules = repository.loadRoutingRules(),
            autoPrintEnabled = repository.loadAutoPrintEnabled(),
            bottleIconMode = repository.loadBottleIconMode(),
            bottleIconKey = repository.loadBottleIconKey(),
            printerTransportKind = initialPrinterProfile.transportKind,
            selectedBluetoothAddress = initialPrinterProfile.selectedBluetoothAddress,
            printerModelDraft = initialPrinterProfile.model,
            printerTaskDraft = initialPrinterProfile.task,
            printerDpiDraft = initialPrinterProfile.dpi.toString(),
            printerDensityDraft = initialPrinterProfile.density.toString(),
            printerDensityLevelDraft = initialPrinterProfile.densityLevel,
            printerLabelWidthDraft = initialPrinterProfile.labelWidthMm?.toString().orEmpty(),
            printerLabelHeightDraft = initialPrinterProfile.labelHeightMm?.toString().orEmpty(),
            editingTemplateWidthMm = initialPrinterProfile.labelWidthMm?.toString().orEmpty(),
            editingTemplateHeightMm = initialPrinterProfile.labelHeightMm?.toString().orEmpty(),
            productNames = repository.loadProductNames(),
            templateConfig = repository.loadTemplateConfig(),
            templateEditorFields = repository.templateEditorFields(),
            isBluetoothEnabled = repository.isBluetoothEnabled()
        )
    )

    /**
     * Read-only view of the state; all changes go through _uiState.update.
     */
    val uiState: StateFlow<MainUiState> = _uiState

    private var printJob: Job? = null
    private var saleItemsRefreshJob: Job? = null
    private var bluetoothDiscoveryJob: Job? = null

    fun selectStore(storeId: Int) {
        val state = uiState.value
        // Does nothing if there is no session or the store id is not in the loaded list.
        val session = state.session ?: return
        val store = state.stores.firstOrNull { it.id == storeId } ?: return
        val selectedSession = repository.updateSelectedStore(session, store)
        // Sale items and their counts belong to the previous store, so they are cleared rather
        // than kept until the next refresh.
        _uiState.update {
            it.copy(
                statusMessage = "Selected store: ${store.name}",
                errorMessage = null,
                session = selectedSession,
                saleItems = emptyList(),
                saleItemsTotalCount = 0,
                printedSaleItemsCount = 0,
                isRefreshingSaleItems = false
            )
        }
    }

    fun syncBluetoothState() {
        val enabled = repository.isBluetoothEnabled()
        // With Bluetooth off, the open printer connection is closed, and device lists, scanning
        // and pairing are reset because they depend on the adapter.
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

    fun onBluetoothPermissionResult(granted: Boolean) {
        if (granted) {
            syncBluetoothState()
        } else {
            // Without permission nothing Bluetooth-related is usable, so state is reset and only
            // the error message is shown.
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

    fun onBluetoothEnableResult(enabled: Boolean) {
        // On refusal the existing status message stays and an error is added; on success any
        // earlier error is cleared.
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

    fun refreshBondedDevices() {
        // Checked before launching so no scan job is started while Bluetooth is off.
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

        // Only one discovery job is kept; a new refresh cancels the previous one so a stale scan
        // does not publish its results.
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
                // A CancellationException reaching onFailure is rethrown, so a cancelled scan ends
                // the job instead of showing a discovery error.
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
                            // The fallback re-reads bonded devices and the adapter state, since
                            // the failure may come from Bluetooth being turned off.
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
                // Runs on success, failure and cancellation, so the scanning flag is always
                // cleared when this job ends.
                _uiState.update { it.copy(isScanningNearbyDevices = false) }
            }
        }
    }

    /**
     * Background jobs are cancelled before the printer connection is closed.
     */
    fun onApplicationClosing() {
        saleItemsRefreshJob?.cancel()
        printJob?.cancel()
        cancelBluetoothOperations()
        repository.closePrinterConnection()
    }

    fun applyBluetoothDevice(device: BluetoothPrinterDevice) {
        _uiState.update {
            // Prefill the printer drafts from the model detected in the device name, if known
            val detectedModel = NiimbotModelCatalog.detectModelFromDeviceName(device.name)
            val capabilities = detectedModel?.let(NiimbotModelCatalog::capabilitiesForModel)
            // Each draft keeps its current value when the model is not detected or a capability is
            // null. For example, an unrecognised device name changes only the name, address and
            // transport. The template editing size follows the detected default label size.
            it.copy(
                selectedBluetoothDeviceName = device.name,
                selectedBluetoothAddress = device.address,
                selectedBluetoothTransport = device.transportKind.name,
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

}
