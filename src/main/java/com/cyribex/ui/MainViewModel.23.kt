package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.cyribex.data.AppRepository
import com.cyribex.label.LabelRenderer
import com.cyribex.model.PrinterProfile
import com.cyribex.model.TemplateElement
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update

class MainViewModel(
    private val repository: AppRepository,
) : ViewModel() {
    companion object {
        private const val PAPER_PARSE_MIN_MM = 6
        private const val PAPER_PARSE_MAX_MM = 250

        fun factory(repository: AppRepository): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    @Suppress("UNCHECKED_CAST")
                    return MainViewModel(repository) as T
                }
            }
        }
    }

    private var startupPaperCheckInProgress = false

    private fun maybeRunStartupPaperCheck() {
        // The in-progress flag stops a second run while one is still in flight. A run that returns
        // without clearing the pending flag is retried on a later call.
        if (!pendingStartupPaperCheck || startupPaperCheckInProgress) return
        val state = uiState.value
        // Without a printer profile or MAC address the check can never succeed, so it is dropped
        // for good.
        val profile = runtimePrinterProfile(state) ?: run {
            pendingStartupPaperCheck = false
            return
        }
        if (profile.macAddress.isBlank()) {
            pendingStartupPaperCheck = false
            return
        }
        // With Bluetooth off the check stays pending rather than being dropped.
        if (!repository.isBluetoothEnabled()) return

        // Set before launching so a call made while the coroutine runs returns early. The finally
        // block always resets it, even when detection fails.
        startupPaperCheckInProgress = true
        viewModelScope.launch {
            try {
                // No detection leaves the pending flag set, so the check runs again later. Only a
                // completed comparison clears it.
                val detection = detectPaperFromPrinter(profile) ?: return@launch

                // Detected sizes are clamped to 6..250 mm, so a reported 300 mm becomes 250 mm.
                val safeWidthMm = detection.paper.widthMm.coerceIn(PAPER_PARSE_MIN_MM, PAPER_PARSE_MAX_MM)
                val safeHeightMm = detection.paper.heightMm.coerceIn(PAPER_PARSE_MIN_MM, PAPER_PARSE_MAX_MM)
                val current = uiState.value
                val selectedPrinter = selectedPrinter(current)
                val selectedTemplate = selectedTemplate(current)

                // A missing printer or template counts as unchanged. The size is applied only if
                // either one differs.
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
        val rfid = repository.readPrinterPaperRfid(profile).getOrNull() ?: return null
        if (!rfid.tagPresent) return null

        val oneCodeCandidates = extractRfidOneCodeCandidates(
            barCode = rfid.barCode,
            serial = rfid.serialNumber,
        )
        if (oneCodeCandidates.isEmpty()) return null

        val (resolvedOneCode, paper) = oneCodeCandidates.firstNotNullOfOrNull { oneCode ->
            val resolved = runCatching { repository.fetchPaperSizeByOneCode(oneCode) }.getOrNull()
            if (resolved != null) oneCode to resolved else null
        } ?: return null

        // This builds, for example, "RFID:1a2b3c4d + " followed by the paper's own source label.
        // Only the first 8 characters of the UUID are kept.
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
     * Null, blank and padded codes compare equal after trimming, ignoring case.
     */
    private fun paperCodesEqual(a: String?, b: String?): Boolean {
        val left = a?.trim().orEmpty()
        val right = b?.trim().orEmpty()
        return left.equals(right, ignoreCase = true)
    }

    private fun normalizeTemplateElementsForSize(
        elements: List<TemplateElement>,
        widthMm: Int,
        heightMm: Int,
        state: MainUiState,
    ): List<TemplateElement> {
        val printer = selectedPrinter(state)
        val dpi = printer?.dpi ?: state.printerDpiDraft.toIntOrNull() ?: 203
        // The 64 px floor keeps widthPx - 1 positive, so coerceIn always gets a valid range.
        val widthPx = LabelRenderer.mmToPx(widthMm, dpi).coerceAtLeast(64)
        val heightPx = LabelRenderer.mmToPx(heightMm, dpi).coerceAtLeast(64)

        return elements.map { element ->
            val x = element.x.coerceIn(0, widthPx - 1)
            val y = element.y.coerceIn(0, heightPx - 1)
            // The origin lies inside the label, so the room left is at least 1. With widthPx 400,
            // x 390 and width 50, the width becomes 10.
            element.copy(
                x = x,
                y = y,
                width = element.width.coerceAtLeast(1).coerceAtMost(widthPx - x),
                height = element.height.coerceAtLeast(1).coerceAtMost(heightPx - y),
            )
        }
    }

    private fun updateSelectedElement(transform: (TemplateElement) -> TemplateElement) {
        _uiState.update { state ->
            val editingId = state.selectedEditingElementId ?: return@update state
            val updated = state.copy(
                editingTemplateElements = state.editingTemplateElements.map { element ->
                    if (element.id == editingId) clampElementToLabel(transform(element), state) else element
                },
            )
            // Binding keys are recomputed from the edited elements, so a changed binding shows up
            // at once.
            updated.copy(availableBindingKeys = availableBindingKeysFor(updated))
        }
    }

    private fun availableBindingKeysFor(state: MainUiState): List<String> {
        return mergeSaleItemFieldKeys(
            items = state.saleItems,
            extraKeys = state.templates
                .flatMap { it.elements }
                .mapNotNull { normalizeBindingKey(it.binding) } +
                state.editingTemplateElements.mapNotNull { normalizeBindingKey(it.binding) },
            baselineKeys = state.availableSaleItemFields,
        )
    }
}
