package com.cyribex.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.cyribex.MainActivity
import com.cyribex.stubs.NiimbotPrinterStandIn.PaperTag
import com.cyribex.stubs.StandInBluetoothPrinter
import com.cyribex.stubs.StandIns
import com.cyribex.stubs.StandInsRule
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInBluetoothPrinter::class])
class PrinterStageTest {
    /**
     * Order 0 makes this the outer rule, so its setup runs before the compose rule launches
     * MainActivity, and its teardown runs after the activity closes.
     */
    @get:Rule(order = 0)
    val standIns = StandInsRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The two runtime permissions the app asks for together. denyPermissionRequest compares the
     * request against exactly this list, order included.
     */
    private val nearbyDevicesPermissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    /**
     * Polls the semantics tree until some node shows exactly this text, and fails after 40
     * seconds. It is used wherever a step ends in background work, such as connecting, scanning or
     * printing.
     */
    private fun waitForText(text: String) = rule.waitUntil(40_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Denies the app's last permission request as the user would. */
    private fun denyPermissionRequest() = rule.runOnIdle {
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(nearbyDevicesPermissions.toList(), request.requestedPermissions.toList())
        // Robolectric also records the request as a started activity; this takes it off the list.
        shadowOf(rule.activity).nextStartedActivityForResult
        // Every requested permission is marked denied, so the activity's result handler sees a
        // full refusal.
        val denied = IntArray(nearbyDevicesPermissions.size) { PackageManager.PERMISSION_DENIED }
        // Calling the callback directly takes the place of the user's answer. runOnIdle runs it on
        // the main thread once Compose has settled.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
    }

    @Before
    fun connectAndOpenThePrinterEditor() {
        val credentials = StandIns.icash.credentials
        rule.onNodeWithTag("api_key").performTextInput(credentials.apiKey)
        rule.onNodeWithTag("secret_key").performTextInput(credentials.secretKey)
        rule.onNodeWithTag("warehouse_id").performTextInput(credentials.warehouseId.toString())
        rule.onNodeWithTag("user_id").performTextInput(credentials.userId.toString())
        rule.onNodeWithTag("connect").performScrollTo().performClick()
        // The empty-list message is the sign that the connection finished and the printer stage is
        // showing. Clicking add_printer any earlier could target a node that does not exist yet.
        waitForText("No saved printers yet.")
        rule.onNodeWithTag("add_printer").performScrollTo().performClick()
    }

    /** Finds, pairs and uses the stand-in printer, and saves it after its test print. */
    private fun addTheStandInPrinter() {
        // The roll's tag names the catalogue's 50 x 30 mm paper.
        standIns.printer.paperTag = PaperTag(ByteArray(8) { 1 }, "02282281", "PZ1G332200417", 230, 12, 1)
        // The permissions are granted without any dialog, so the scan below starts at once and the
        // Bluetooth label already reads on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*nearbyDevicesPermissions)
        rule.onNodeWithText("Bluetooth: on").assertExists()

        rule.onNodeWithTag("scan_nearby").performScrollTo().performClick()
        waitForText("Pair & use")
        rule.onNodeWithText("Pair & use").performScrollTo().performClick()
        // save_printer is clicked only after the roll's tag has been turned into a paper size, so
        // the saved entry carries 50 x 30 mm.
        waitForText("Paper auto-detected: 50x30mm")
        rule.onNodeWithTag("save_printer").performScrollTo().performClick()
        waitForText("Saved printers")
    }

    @Test
    fun theStandInPrinterIsFoundPairedUsedAndSavedAfterItsTestPrint() {
        addTheStandInPrinter()

        assertEquals(1, standIns.printer.pages.size)
        rule.onNodeWithText(StandInsRule.PRINTER_NAME).assertExists()
        rule.onNodeWithText("B1 · ${StandInsRule.PRINTER_ADDRESS} · 50 × 30 mm · 203 dpi").assertExists()
        rule.onNodeWithText("Active printer").assertExists()
    }

    @Test
    fun editingASavedPrinterReplacesIt() {
        addTheStandInPrinter()

        // Only one printer is saved at this point, so there is a single Edit button to click.
        rule.onNodeWithText("Edit").performScrollTo().performClick()
        rule.onNodeWithTag("printer_name").performScrollTo().performTextReplacement("Shelf printer")
        rule.onNodeWithTag("save_printer").performScrollTo().performClick()
        waitForText("Printer saved and tested: Shelf printer")

        // One Edit button and no node with the first name show that the entry was replaced, not
        // added beside the first one.
        rule.onAllNodesWithText("Edit").assertCountEquals(1)
        rule.onNodeWithText(StandInsRule.PRINTER_NAME).assertDoesNotExist()
    }

    @Test
    fun turningBluetoothOnAsksForTheNearbyDevicesPermissionFirstAndAllowsNoneWithoutIt() {
        // The adapter is turned off while the permission is still missing, so the screen shows
        // both states at once.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        // onResume reads the adapter again.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Bluetooth: permission required").assertExists()
        rule.onNodeWithText("Bluetooth is off. Turn it on to find and pair printers.").assertExists()

        rule.onNodeWithTag("turn_bluetooth_on").performScrollTo().performClick()
        // The tap must raise the permission request first; the helper fails if the request is
        // absent or asks for other permissions.
        denyPermissionRequest()

        rule.onNodeWithText("Nearby devices permission is required to discover and pair NIIMBOT printers").assertExists()
        // Null shows that no enable request was started after the refusal. The permission
        // request's own entry was already taken off the list.
        assertEquals(null, shadowOf(rule.activity).nextStartedActivityForResult)

        // Granted later, from the system settings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*nearbyDevicesPermissions)
        // With the permission now held, the same tap goes straight to the system's enable request.
        rule.onNodeWithTag("turn_bluetooth_on").performScrollTo().performClick()
        val enableRequest = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enableRequest.action)
        // RESULT_OK is fed back as if the user accepted. The two assertions below then expect the
        // screen to report Bluetooth as on.
        rule.runOnIdle { shadowOf(rule.activity).receiveResult(enableRequest, Activity.RESULT_OK, null) }

        rule.onNodeWithText("Bluetooth: on").assertExists()
        rule.onNodeWithText("Bluetooth enabled").assertExists()
    }
}
