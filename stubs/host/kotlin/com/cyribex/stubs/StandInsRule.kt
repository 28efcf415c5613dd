// Test harness: the set-up every MainActivity test needs, as a JUnit rule that runs before the
// activity's rule. It starts the stand-ins (servers and keystore) and installs the printer
// stand-in on Bluetooth, and stops the servers after the test.
package com.cyribex.stubs

import org.junit.rules.ExternalResource

/**
 * Give it a lower order than the compose rule, so that it runs first:
 * `@get:Rule(order = 0) val standIns = StandInsRule()` and
 * `@get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()`; the test class needs
 * `@Config(shadows = [StandInBluetoothPrinter::class])` for the printer. The printer is not bonded
 * unless bonded is true, so a scan finds it and pairing bonds it.
 */
class StandInsRule(
    val printer: NiimbotPrinterStandIn = NiimbotPrinterStandIn(),
    private val bonded: Boolean = false,
) : ExternalResource() {
    override fun before() {
        StandIns.start()
        StandInBluetoothPrinter.install(printer, PRINTER_ADDRESS, PRINTER_NAME, bonded)
    }

    override fun after() = StandIns.stop()

    companion object {
        const val PRINTER_ADDRESS = "AA:BB:CC:DD:EE:01"
        const val PRINTER_NAME = "B1-G0000001"
    }
}
