package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.cyribex.data.AppRepository
import com.cyribex.model.PrinterTransportKind
import com.cyribex.printer.BluetoothPrinterDevice
import com.cyribex.printer.NiimbotModelCatalog
import com.cyribex.printer.NiimbotPrintTask
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class MainViewModel(
    private val repository: AppRepository
) : ViewModel() {

    private var bluetoothDiscoveryJob: Job? = null
    private var bluetoothPairingJob: Job? = null

    fun useBluetoothDeviceAndDetectPaper(device: BluetoothPrinterDevice) {
        // Starting a new pairing cancels any pairing still running, so only the latest device's
        // job updates the state.
        bluetoothPairingJob?.cancel()
        bluetoothPairingJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    pairingDeviceAddress = device.address,
                    errorMessage = null,
                    bluetoothActionMessage = if (device.isPaired) {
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
                    repository.pairBluetoothPrinter(device.address)
                }
                pairingResult
                    .onSuccess {
                        // Applied as paired, since a successful bond or an LE device counts as
                        // paired from here on.
                        applyBluetoothDevice(device.copy(isPaired = true))
                        _uiState.update {
                            it.copy(
                                errorMessage = null,
                                bluetoothActionMessage = "Paired with ${device.name}",
                                bondedDevices = it.bondedDevices.map { item ->
                                    if (item.address.equals(device.address, true)) {
                                        item.copy(isPaired = true)
                                    } else {
                                        item
                                    }
                                }
                            )
                        }
                        // Paper detection runs only after pairing succeeds.
                        autoDetectPaperFromPrinter()
                    }
                    .onFailure { error ->
                        if (error is CancellationException) {
                            throw error
                        }
                        _uiState.update {
                            it.copy(
                                errorMessage = "Bluetooth pairing failed: ${error.message}",
                                bluetoothActionMessage = null
                            )
                        }
                    }
            } finally {
                _uiState.update {
                    it.copy(pairingDeviceAddress = null)
                }
            }
        }
    }

    fun cancelBluetoothOperations() {
        bluetoothDiscoveryJob?.cancel()
        bluetoothDiscoveryJob = null
        bluetoothPairingJob?.cancel()
        bluetoothPairingJob = null
        _uiState.update {
            it.copy(
                isDiscoveringBluetoothPrinters = false,
                pairingDeviceAddress = null
            )
        }
    }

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

    fun selectUsbPrinterTransport() {
        // Any open connection is closed before the draft switches to USB.
        repository.closePrinterConnection()
        _uiState.update {
            it.copy(
                printerTransportDraft = "USB",
                printerMacDraft = "USB"
            )
        }
    }

    fun selectBluetoothPrinterTransport() {
        _uiState.update {
            // Only a USB placeholder is replaced; a MAC already typed is left as it is.
            if (!it.printerMacDraft.equals("USB", true)) {
                return@update it
            }
            // Restores the selected saved printer's MAC, unless it is "USB"; with no match the
            // draft becomes empty.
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

    fun updatePrinterModel(value: String) {
        _uiState.update {
            val capabilities = NiimbotModelCatalog.capabilitiesForModel(value)
            // For an unknown model only the text changes; DPI, density and task keep their drafts.
            if (capabilities == null) {
                it.copy(printerModelDraft = value)
            } else {
                val nextTask = if (it.printerTaskModeDraft == "MANUAL") {
                    it.printerTaskDraft
                } else {
                    // A model with no default task falls back to "AUTO".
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

    companion object {
        fun factory(repository: AppRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // Returns a MainViewModel whatever class is requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(repository) as T
        }
    }
}
