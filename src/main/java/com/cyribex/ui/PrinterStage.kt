/*
 * Drives the printer setup stage, which shows either the saved printer list or the editor of one
 * printer, depending on printerSetupStep. The list offers use, edit and remove for each printer.
 * The editor finds a Bluetooth or USB printer and edits the printer draft fields. Turning
 * Bluetooth on, scanning and pairing are guarded by the nearby devices permission: if it is
 * missing, the action is stored and the system request is launched, and the action runs only once
 * the result confirms the grant. Draft edits go straight to view model update methods and are
 * stored by savePrinterDraft.
 */
package com.cyribex.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.cyribex.R
import com.cyribex.model.PrinterLabelTypeMode
import com.cyribex.model.PrinterProfile
import com.cyribex.printer.BluetoothPrinterDevice
import com.cyribex.printer.NiimbotLabelType

/**
 * The saved printers, or the editor of one printer.
 */
@Composable
internal fun PrinterStage(state: MainUiState, viewModel: MainViewModel) {
    // The whole stage scrolls as one column, and the sections below add their items to it.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        when (state.printerSetupStep) {
            PrinterSetupStep.LIST -> SavedPrinters(state, viewModel)
            PrinterSetupStep.EDITOR -> PrinterEditor(state, viewModel)
        }
    }
}

@Composable
private fun SavedPrinters(state: MainUiState, viewModel: MainViewModel) {
    // This composable has no layout of its own, so its items are laid out by PrinterStage's
    // Column.
    SectionTitle(stringResource(R.string.title_saved_printers))
    if (state.printers.isEmpty()) {
        Text(stringResource(R.string.empty_saved_printers))
    }
    // A printer is marked active when its id equals selectedPrinterId.
    state.printers.forEach { printer ->
        SavedPrinterCard(printer, isActive = printer.id == state.selectedPrinterId, viewModel)
    }
    Button(onClick = viewModel::startAddPrinterFlow, modifier = Modifier.testTag("add_printer")) {
        Text(stringResource(R.string.button_add_printer))
    }
}

@Composable
private fun SavedPrinterCard(printer: PrinterProfile, isActive: Boolean, viewModel: MainViewModel) {
    Card(modifier = Modifier.fillMaxWidth().testTag("printer:${printer.id}")) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(printer.printerName, style = MaterialTheme.typography.titleSmall)
            // The summary string receives the model, MAC address, label width, label height and
            // dpi, in that order.
            Text(
                stringResource(
                    R.string.printer_details_summary,
                    printer.printerModel, printer.macAddress, printer.labelWidthMm, printer.labelHeightMm, printer.dpi,
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            if (isActive) {
                Text(stringResource(R.string.active_printer), color = MaterialTheme.colorScheme.primary)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The active printer gets no Use button. Edit and Remove are always offered,
                // including for the active printer.
                if (!isActive) {
                    OutlinedButton(onClick = { viewModel.selectPrinter(printer.id) }) { Text(stringResource(R.string.button_use)) }
                }
                OutlinedButton(onClick = { viewModel.editPrinterFlow(printer.id) }) { Text(stringResource(R.string.button_edit)) }
                OutlinedButton(onClick = { viewModel.removePrinter(printer.id) }) { Text(stringResource(R.string.button_remove)) }
            }
        }
    }
}

/**
 * Bluetooth classic discovery asks for location before Android 12 and for the nearby-devices
 * permissions from then on.
 */
private val nearbyDevicesPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    // Both Android 12 permissions are requested together, and hasNearbyDevicesPermission requires
    // all of them.
    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
} else {
    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
}

/**
 * Because of all, a partial grant counts as not granted.
 */
private fun hasNearbyDevicesPermission(context: Context): Boolean = nearbyDevicesPermissions.all {
    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
}

@Composable
private fun PrinterEditor(state: MainUiState, viewModel: MainViewModel) {
    val context = LocalContext.current
    // Read once when the editor enters composition. It is then read again after each request, on
    // every resume and before each guarded action.
    var permissionGranted by remember { mutableStateOf(hasNearbyDevicesPermission(context)) }
    // The Bluetooth action that waits for the permission request's answer.
    var afterPermission by remember { mutableStateOf<(() -> Unit)?>(null) }
    // The result map is ignored and the permission is read again from the context, so partial
    // grants are judged by the same all check. The stored action is cleared whether or not it ran,
    // so a denial drops it.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        permissionGranted = hasNearbyDevicesPermission(context)
        viewModel.onBluetoothPermissionResult(permissionGranted)
        if (permissionGranted) afterPermission?.invoke()
        afterPermission = null
    }
    // Only RESULT_OK counts as enabled, so a cancel reports false to the view model.
    val enableLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        viewModel.onBluetoothEnableResult(result.resultCode == Activity.RESULT_OK)
    }
    // Read again on resume: the permission may have been granted in the system settings.
    LifecycleResumeEffect(Unit) {
        permissionGranted = hasNearbyDevicesPermission(context)
        // Nothing needs undoing on pause, so the cleanup block is empty.
        onPauseOrDispose {}
    }
    // The permission is checked again right before acting, since it can be revoked while the
    // screen is shown. While it is missing, only the last requested action is kept, so a second
    // tap before the answer replaces the first.
    fun withPermission(action: () -> Unit) {
        permissionGranted = hasNearbyDevicesPermission(context)
        if (permissionGranted) {
            action()
        } else {
            afterPermission = action
            permissionLauncher.launch(nearbyDevicesPermissions)
        }
    }

    OutlinedButton(onClick = viewModel::openPrinterListFlow) { Text(stringResource(R.string.button_back_to_printers)) }
    // Turning Bluetooth on, scanning and pairing go through withPermission. Cancel, and Use on an
    // already paired device, call the view model directly.
    BluetoothSection(
        state = state,
        permissionGranted = permissionGranted,
        onTurnOn = { withPermission { enableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) } },
        onScan = { withPermission(viewModel::refreshBondedDevices) },
        onCancel = viewModel::cancelBluetoothOperations,
        onPairAndUse = { device -> withPermission { viewModel.useBluetoothDeviceAndDetectPaper(device) } },
        onUse = viewModel::applyBluetoothDevice,
    )
    Text(stringResource(R.string.usb_printer_hint))
    // This button and the USB chip below both call selectUsbPrinterTransport.
    OutlinedButton(onClick = viewModel::selectUsbPrinterTransport, modifier = Modifier.testTag("use_usb_printer")) {
        Text(stringResource(R.string.button_use_usb_printer))
    }
    PrinterDraftFields(state, viewModel)
    // Save is disabled while a load is in progress.
    Button(onClick = viewModel::savePrinterDraft, enabled = !state.isLoading, modifier = Modifier.testTag("save_printer")) {
        Text(stringResource(R.string.button_save_printer))
    }
}

@Composable
private fun BluetoothSection(
    state: MainUiState,
    permissionGranted: Boolean,
    onTurnOn: () -> Unit,
    onScan: () -> Unit,
    onCancel: () -> Unit,
    onPairAndUse: (BluetoothPrinterDevice) -> Unit,
    onUse: (BluetoothPrinterDevice) -> Unit,
) {
    // Read once, so the status text, the pairing row and every device's Pair button all use the
    // same address.
    val pairingAddress = state.pairingBluetoothAddress
    // The first true case wins: missing permission hides every other state, then Bluetooth off,
    // then pairing, then scanning. Pairing is shown even while a scan is also running.
    val statusRes = when {
        !permissionGranted -> R.string.bluetooth_status_permission_required
        !state.isBluetoothEnabled -> R.string.bluetooth_status_off
        pairingAddress != null -> R.string.bluetooth_status_pairing
        state.isScanningNearbyDevices -> R.string.bluetooth_status_scanning
        else -> R.string.bluetooth_status_on
    }
    Text(
        text = stringResource(R.string.bluetooth_status_label, stringResource(statusRes)),
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.testTag("bluetooth_status"),
    )
    // Bluetooth off takes priority here too, but the permission is not checked. The Scan button
    // therefore shows without permission, and a tap requests it through withPermission.
    when {
        !state.isBluetoothEnabled -> {
            Text(stringResource(R.string.bluetooth_off_message))
            Button(onClick = onTurnOn, modifier = Modifier.testTag("turn_bluetooth_on")) {
                Text(stringResource(R.string.button_turn_bluetooth_on))
            }
        }
        pairingAddress != null || state.isScanningNearbyDevices -> Row(verticalAlignment = Alignment.CenterVertically) {
            val text = if (pairingAddress != null) {
                // The pairing device's name comes from the listed devices. If the device is not
                // listed, the address itself is shown.
                val name = state.bondedDevices.firstOrNull { it.address == pairingAddress }?.name ?: pairingAddress
                stringResource(R.string.pairing_niimbot, name)
            } else {
                stringResource(R.string.scanning_nearby_niimbot)
            }
            Text(text, modifier = Modifier.weight(1f))
            TextButton(onClick = onCancel) { Text(stringResource(R.string.button_cancel)) }
        }
        else -> {
            Text(stringResource(R.string.bluetooth_pairing_hint))
            OutlinedButton(onClick = onScan, modifier = Modifier.testTag("scan_nearby")) {
                Text(stringResource(R.string.button_scan_nearby))
            }
        }
    }
    if (state.bondedDevices.isNotEmpty()) {
        SectionTitle(stringResource(R.string.available_niimbot_printers))
    }
    // Devices stay listed even while Bluetooth is off or a scan is running.
    state.bondedDevices.forEach { device ->
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().testTag("device:${device.address}"),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(device.name)
                Text(device.address, style = MaterialTheme.typography.bodySmall)
            }
            // Paired devices are used directly. Unpaired ones offer Pair and use, which is
            // disabled while any pairing is in progress, so only one pairing can run at a time.
            if (device.isPaired) {
                OutlinedButton(onClick = { onUse(device) }) { Text(stringResource(R.string.button_use)) }
            } else {
                OutlinedButton(onClick = { onPairAndUse(device) }, enabled = pairingAddress == null) {
                    Text(stringResource(R.string.button_pair_and_use))
                }
            }
        }
    }
}

/**
 * Every printer draft the view model offers. The model, task and label type show their values,
 * which are the printer's own names.
 */
@Composable
private fun PrinterDraftFields(state: MainUiState, viewModel: MainViewModel) {
    FormTextField(state.printerNameDraft, viewModel::updatePrinterName, stringResource(R.string.label_printer_name), tag = "printer_name")
    FormTextField(state.printerMacDraft, viewModel::updatePrinterMac, stringResource(R.string.label_mac_address), tag = "printer_mac")
    // The transport is compared with the literal USB. Any other value shows the Bluetooth chip as
    // selected.
    val isUsb = state.printerTransportDraft == "USB"
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(
            selected = !isUsb,
            onClick = viewModel::selectBluetoothPrinterTransport,
            label = { Text(stringResource(R.string.connection_bluetooth)) },
        )
        FilterChip(selected = isUsb, onClick = viewModel::selectUsbPrinterTransport, label = { Text(stringResource(R.string.connection_usb)) })
    }
    // Model and task options are plain strings shown as they are, so optionText returns its
    // argument.
    DropdownField(
        selectedText = state.printerModelDraft,
        options = state.knownPrinterModels,
        optionText = { it },
        onSelect = viewModel::updatePrinterModel,
        tag = "printer_model",
    )
    DropdownField(
        selectedText = state.printerTaskDraft,
        options = state.printerTaskOptions,
        optionText = { it },
        onSelect = viewModel::updatePrinterTask,
        tag = "printer_task",
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Label type modes are stored in the draft by enum name and compared by name to mark the
        // selected chip.
        PrinterLabelTypeMode.entries.forEach { mode ->
            FilterChip(
                selected = state.printerLabelTypeModeDraft == mode.name,
                onClick = { viewModel.updatePrinterLabelTypeMode(mode.name) },
                label = { Text(mode.name) },
            )
        }
    }
    // The manual picker shows only in MANUAL mode. Other modes leave the manual draft as it was.
    if (state.printerLabelTypeModeDraft == PrinterLabelTypeMode.MANUAL.name) {
        // The draft holds the protocol number as text. A number that fromProtocolValue maps to an
        // entry is shown by that entry's name, and anything else, including non-numeric text, is
        // shown raw. Choosing an entry writes its protocolValue back as text.
        DropdownField(
            selectedText = state.printerManualLabelTypeDraft.toIntOrNull()?.let(NiimbotLabelType::fromProtocolValue)?.name
                ?: state.printerManualLabelTypeDraft,
            options = NiimbotLabelType.entries,
            optionText = { it.name },
            onSelect = { viewModel.updatePrinterManualLabelType(it.protocolValue.toString()) },
            tag = "printer_manual_label_type",
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FormTextField(
            state.printerLabelWidthDraft, viewModel::updatePrinterWidth, stringResource(R.string.label_label_width_mm),
            tag = "printer_width", modifier = Modifier.weight(1f), numeric = true,
        )
        FormTextField(
            state.printerLabelHeightDraft, viewModel::updatePrinterHeight, stringResource(R.string.label_label_height_mm),
            tag = "printer_height", modifier = Modifier.weight(1f), numeric = true,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FormTextField(
            state.printerDpiDraft, viewModel::updatePrinterDpi, stringResource(R.string.label_dpi),
            tag = "printer_dpi", modifier = Modifier.weight(1f), numeric = true,
        )
        FormTextField(
            state.printerDensityDraft, viewModel::updatePrinterDensity, stringResource(R.string.label_density),
            tag = "printer_density", modifier = Modifier.weight(1f), numeric = true,
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FormTextField(
            state.printerPaperOneCodeDraft, viewModel::updatePrinterPaperOneCode, stringResource(R.string.template_code_label, ""),
            tag = "paper_code", modifier = Modifier.weight(1f),
        )
        // Search and auto detect are both disabled while loading.
        OutlinedButton(onClick = viewModel::loadPaperSizeFromNfs, enabled = !state.isLoading, modifier = Modifier.testTag("paper_lookup")) {
            Text(stringResource(R.string.button_search))
        }
    }
    // Shown only when the draft holds non-blank text, so an unset source leaves no empty line.
    if (state.printerPaperSourceDraft.isNotBlank()) {
        Text(state.printerPaperSourceDraft, style = MaterialTheme.typography.bodySmall)
    }
    TextButton(onClick = viewModel::autoDetectPaperFromPrinter, enabled = !state.isLoading, modifier = Modifier.testTag("auto_detect_paper")) {
        Text(stringResource(R.string.printer_auto_detect_info))
    }
}
