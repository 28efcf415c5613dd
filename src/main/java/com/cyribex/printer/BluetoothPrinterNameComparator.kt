/*
 * Orders printer devices by name, ignoring case; uppercasing with Locale.US keeps the order the
 * same whatever the device's default locale.
 */
package com.cyribex.printer

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

class BluetoothPrinterNameComparator : Comparator<BluetoothPrinterDevice> {
    override fun compare(a: BluetoothPrinterDevice, b: BluetoothPrinterDevice): Int =
        compareValues(a.name.uppercase(Locale.US), b.name.uppercase(Locale.US))
}
