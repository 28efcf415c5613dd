/*
 * Printer link types: Bluetooth Classic, Bluetooth Low Energy, or USB.
 */
package com.cyribex.model

enum class PrinterTransportKind {
    BLUETOOTH_CLASSIC,
    BLUETOOTH_LE,
    USB,
}
