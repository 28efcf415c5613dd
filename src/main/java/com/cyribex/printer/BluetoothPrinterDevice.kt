/*
 * Describes a printer found for connection by name and address; unless set otherwise, it is
 * unpaired and uses classic Bluetooth.
 */
package com.cyribex.printer

import com.cyribex.model.PrinterTransportKind

data class BluetoothPrinterDevice(
    val name: String,
    val address: String,
    val isPaired: Boolean = false,
    val transportKind: PrinterTransportKind = PrinterTransportKind.BLUETOOTH_CLASSIC,
)
