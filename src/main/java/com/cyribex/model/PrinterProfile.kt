/*
 * Immutable settings record for one printer, with defaults for a Bluetooth Classic "D11" at 203
 * dpi, density 2 and 40×30 labels. The paper code and label fields hold the same kinds of value as
 * PaperSizeInfo's.
 */
package com.cyribex.model

import java.util.UUID

/**
 * Each new instance gets a fresh random UUID, but copy() keeps the existing id.
 */
data class PrinterProfile(
    val id: String = UUID.randomUUID().toString(),
    val printerName: String,
    val macAddress: String,
    val transportKind: PrinterTransportKind = PrinterTransportKind.BLUETOOTH_CLASSIC,
    val printerModel: String = "D11",
    val printerModelId: Int? = null,
    val protocolVersion: Int? = null,
    val taskMode: PrinterTaskMode = PrinterTaskMode.AUTO,
    val printTask: String = "AUTO",
    val labelTypeMode: PrinterLabelTypeMode = PrinterLabelTypeMode.AUTO,
    val manualLabelType: Int = 1,
    val labelWidthMm: Int = 40,
    val labelHeightMm: Int = 30,
    val dpi: Int = 203,
    val density: Int = 2,
    val paperOneCode: String? = null,
    val paperSourceLabel: String? = null,
)
