/*
 * Runs the later setup stages of MainActivity under Robolectric with native graphics. The helpers
 * set up earlier stages by calling MainViewModel directly on the UI thread. After each step they
 * wait on uiState until the data appears and isLoading is false, so the next step never starts
 * during a load. Each test then works through tagged Compose nodes. Where the outcome is not
 * visible on screen, it checks StandIns.templates or the pages recorded by standIns.printer.
 */
package com.cyribex

import android.view.ViewConfiguration
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import com.cyribex.label.LabelRenderer
import com.cyribex.model.SetupStage
import com.cyribex.stubs.StandInBluetoothPrinter
import com.cyribex.stubs.StandIns
import com.cyribex.stubs.StandInsRule
import com.cyribex.ui.MainUiState
import com.cyribex.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The template, sale-item, operation and print screens on MainActivity. iCash, the printer and a
 * template are set up through the activity's own view model (their screens are tested elsewhere);
 * what is tested goes through the screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StandInBluetoothPrinter::class])
class StageScreensTest {
    @get:Rule(order = 0)
    val standIns = StandInsRule(bonded = true)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looks the view model up on every access, so it always reaches the instance that belongs to
     * the current activity.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    /**
     * Polls the current uiState value for up to 20 seconds and fails if the condition never holds.
     */
    private fun awaitState(condition: (MainUiState) -> Boolean) =
        rule.waitUntil(20_000) { condition(viewModel.uiState.value) }

    /**
     * Connects first and waits for a session, because the printer stage is locked until iCash is
     * connected. Only then does it save a printer with the name and address constants from
     * StandInsRule.
     */
    private fun connectAndAddPrinter() {
        val credentials = StandIns.icash.credentials
        rule.runOnUiThread {
            viewModel.updateApiKey(credentials.apiKey)
            viewModel.updateSecretKey(credentials.secretKey)
            viewModel.updateWarehouseId(credentials.warehouseId.toString())
            viewModel.updateUserId(credentials.userId.toString())
            viewModel.connectIcash()
        }
        // Waiting for isLoading to be false as well keeps the printer calls from starting while
        // the connect is still running.
        awaitState { it.session != null && !it.isLoading }
        rule.runOnUiThread {
            viewModel.startAddPrinterFlow()
            viewModel.updatePrinterName(StandInsRule.PRINTER_NAME)
            viewModel.updatePrinterMac(StandInsRule.PRINTER_ADDRESS)
            viewModel.savePrinterDraft()
        }
        awaitState { it.printers.isNotEmpty() && !it.isLoading }
    }

    /** Connected, with a printer and a template, on the sale-items screen. */
    private fun ready() {
        connectAndAddPrinter()
        rule.runOnUiThread {
            viewModel.startNewTemplateFlow()
            viewModel.continueTemplateToDesigner()
            viewModel.saveEditingTemplate()
        }
        // Waits for the saved template before opening the sale-items stage, which depends on it.
        awaitState { it.templates.isNotEmpty() && !it.isLoading }
        rule.onNodeWithTag("stage:SALE_ITEMS").performScrollTo().performClick()
    }

    /**
     * Operation ids are the ones StandIns serves. The wait ends once the operation's items are
     * preselected.
     */
    private fun useSalesOperation(operationId: Int) {
        rule.runOnUiThread { viewModel.selectSalesOperation(operationId) }
        awaitState { it.selectedSaleItemIds.isNotEmpty() && !it.isLoading }
    }

    /**
     * Polls for up to 20 seconds until some node carries the tag; useful for rows that appear
     * after a search or load.
     */
    private fun waitForTag(tag: String) = rule.waitUntil(20_000) {
        rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aNewTemplateWithAnAddedBoxIsSavedListedAndHeldByTheTemplateServer() {
        connectAndAddPrinter()
        rule.onNodeWithTag("stage:TEMPLATE").performScrollTo().performClick()
        rule.onNodeWithTag("add_template").performScrollTo().performClick()
        rule.onNodeWithTag("template_name").performScrollTo().performTextReplacement("Shelf")
        rule.onNodeWithTag("next_designer").performScrollTo().performClick()
        rule.onNodeWithTag("new_box_binding").performScrollTo().performClick()
        // Every option in the binding menu shares this tag, so the text picks out the one to
        // click.
        rule.onNode(hasTestTag("new_box_binding:option") and hasText("Manufacturer")).performScrollTo().performClick()
        rule.onNodeWithTag("add_box").performScrollTo().performClick()
        rule.onNodeWithTag("save_template").performScrollTo().performClick()

        waitForTag("template_row")
        // The row counts the template's boxes: the ones a new template starts with plus the one
        // added above.
        rule.onNodeWithTag("template_row").assert(hasText("Shelf")).assert(hasText("4 boxes"))
        // single() fails unless the template server holds exactly one template.
        val stored = StandIns.templates.templates.values.single()
        assertEquals("Shelf", stored.getString("name"))
        // The Manufacturer option is stored as ManufacturerName. The whole stored JSON is the
        // failure message, so a mismatch shows what was saved.
        assertTrue(stored.toString(), stored.toString().contains("ManufacturerName"))
    }

    /**
     * A drag is reported in label pixels: the screen pixels past the touch slop divided by the
     * drawing's scale (about 2.8 screen pixels per label pixel at xxhdpi).
     */
    @Test
    @Config(qualifiers = "xxhdpi")
    fun draggingABoxMovesItAndDraggingItsCornerResizesItInLabelPixels() {
        connectAndAddPrinter()
        rule.runOnUiThread {
            viewModel.openStage(SetupStage.TEMPLATE)
            viewModel.startNewTemplateFlow()
            viewModel.continueTemplateToDesigner()
        }
        // Screen pixels per label pixel: the canvas node's width divided by the label width that
        // LabelRenderer.mmToPx returns for (40, 203).
        val scale = rule.onNodeWithTag("label_canvas").fetchSemanticsNode().size.width / LabelRenderer.mmToPx(40, 203).toFloat()
        val slop = ViewConfiguration.get(rule.activity).scaledTouchSlop
        // Skips element 0 and takes the elements at indices 1 and 2. These are the ones that the
        // designer_box_1 drag and the designer_handle_2 drag below must change.
        val (price, barcode) = viewModel.uiState.value.editingTemplateElements.drop(1)
        // The lower bound allows for the slop the gesture uses up before dragging starts; both
        // bounds allow 1 label pixel for rounding. With a scale of 2.8 and a slop of 24,
        // expected(300) is about 97.6..108.1 and expected(90) about 22.6..33.1.
        fun expected(screenPixels: Int) = ((screenPixels - slop) / scale - 1)..(screenPixels / scale + 1)

        // A 300-pixel horizontal swipe from the box centre over 500 ms should move the box only
        // along x.
        rule.onNodeWithTag("designer_box_1").performScrollTo().performTouchInput { swipe(center, center + Offset(300f, 0f), 500) }
        // Dragging the corner handle 90 pixels down should change only the height; the x and width
        // check below confirms nothing else moved.
        rule.onNodeWithTag("designer_handle_2").performScrollTo().performTouchInput { swipe(center, center + Offset(0f, 90f), 500) }

        val (movedPrice, resizedBarcode) = viewModel.uiState.value.editingTemplateElements.drop(1)
        assertTrue("x ${movedPrice.x}", (movedPrice.x - price.x).toFloat() in expected(300))
        assertEquals(price.y, movedPrice.y)
        assertTrue("height ${resizedBarcode.height}", (resizedBarcode.height - barcode.height).toFloat() in expected(90))
        assertEquals(barcode.x to barcode.width, resizedBarcode.x to resizedBarcode.width)
    }

    @Test
    fun aSearchShowsTheMatchingItemsOnOnePage() {
        ready()
        rule.onNodeWithTag("sale_items_search").performScrollTo().performTextInput("tea")
        rule.onNodeWithTag("search_sale_items").performScrollTo().performClick()

        waitForTag("showing_results")
        // A search for "tea" matches six items, which fit on one page, so previous and next are
        // both disabled.
        rule.onNodeWithTag("showing_results").assertTextEquals("Showing 1–6 of 6")
        listOf("Black", "Chamomile", "Fruit", "Green", "Linden", "Mint").forEach { kind ->
            rule.onNodeWithText("$kind tea 20 bags", substring = true).assertExists()
        }
        rule.onNodeWithTag("sale_items_previous").assertIsNotEnabled()
        rule.onNodeWithTag("sale_items_next").assertIsNotEnabled()
    }

    @Test
    fun aResultRowPreviewsItsLabelAndASelectedItemTheResultsDontListOffersNoPreview() {
        ready()
        // Replaces the text instead of appending, so the second search does not run on the
        // combined text.
        fun search(text: String) {
            rule.onNodeWithTag("sale_items_search").performScrollTo().performTextReplacement(text)
            rule.onNodeWithTag("search_sale_items").performScrollTo().performClick()
        }
        search("White cheese")
        waitForTag("preview_503")
        rule.onNodeWithTag("preview_503").performScrollTo().performClick()
        // Clicking a row's preview shows the label image, found by its content description.
        rule.onNodeWithContentDescription(rule.activity.getString(R.string.content_desc_label_preview)).assertExists()

        rule.onNodeWithTag("select_503").performScrollTo().performClick()
        search("Yellow")
        waitForTag("preview_504")
        // Item 503 stays listed as a selected row after a search that does not match it, but it
        // has no preview button.
        rule.onNodeWithTag("sale_item_503").assertExists()
        rule.onNodeWithTag("preview_503").assertDoesNotExist()
    }

    @Test
    fun usingASalesOperationPreselectsItsItemsWithCopies() {
        ready()
        rule.onNodeWithTag("load_from_sales").performScrollTo().performClick()
        waitForTag("use_operation_9004")
        rule.onNodeWithTag("use_operation_9004").performScrollTo().performClick()

        waitForTag("copies_523")
        rule.onNodeWithTag("stage:SALE_ITEMS").assertIsSelected()
        // Operation 9004 preselects two items, with copies worked out from their quantities.
        rule.onNodeWithTag("selected_count").assertTextEquals("Selected: 2")
        // Rice 2.0 gives 2 copies and tomatoes 1.25 kg give 2, rounded up.
        rule.onNodeWithTag("copies_519").assertTextEquals("2")
        rule.onNodeWithTag("copies_523").assertTextEquals("2")
    }

    @Test
    fun printSelectedPrintsEachItemsLabelWithItsCopies() {
        ready()
        useSalesOperation(9001)
        // Counts the pages the printer already holds, so the check below compares only this run's
        // pages.
        val testPrints = standIns.printer.pages.size

        rule.onNodeWithTag("print_selected").performScrollTo().performClick()

        // The message carries the progress count the print run reached.
        rule.waitUntil(20_000) { viewModel.uiState.value.statusMessage.orEmpty().startsWith("Printed") }
        // 3 labels is the sum of the copies, 2 + 1, over the 2 selected items.
        rule.onNodeWithText("Printed 3 label(s) from 2 item(s)").assertExists()
        // Honey 2 copies, green tea 1.
        assertEquals(listOf(2, 1), standIns.printer.pages.drop(testPrints).map { it.copies })
        // A successful run clears the selection.
        rule.onNodeWithTag("selected_count").assertTextEquals("Selected: 0")
    }

    @Test
    fun aPrinterWithoutPaperShowsTheError() {
        ready()
        useSalesOperation(9001)
        val pages = standIns.printer.pages.size
        // Paper runs out only after setup, so only the print run meets it.
        standIns.printer.noPaper = true

        rule.onNodeWithTag("print_selected").performScrollTo().performClick()

        rule.waitUntil(20_000) { viewModel.uiState.value.errorMessage != null }
        rule.onNodeWithText("Print failed", substring = true).assertExists()
        // On failure no page is recorded and the selection is kept, so the user can retry.
        assertEquals(pages, standIns.printer.pages.size)
        rule.onNodeWithTag("selected_count").assertTextEquals("Selected: 2")
    }
}
