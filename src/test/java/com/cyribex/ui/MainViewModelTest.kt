/*
 * Walks MainViewModel through the app's setup stages: connect to iCash, add a printer, add a
 * template, then pick sale items and print. It runs against StandIns and a NiimbotPrinterStandIn
 * installed by StandInBluetoothPrinter. The view model's coroutines resume on the main looper, so
 * tests act through its update and action methods and then call await, which idles the looper
 * until uiState meets a condition. The helpers build on each other, connected, then addPrinter and
 * addTemplate, then ready, because each stage needs the one before it.
 */
package com.cyribex.ui

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cyribex.data.newAppRepository
import com.cyribex.model.LabelTemplate
import com.cyribex.model.SetupStage
import com.cyribex.stubs.NiimbotPrinterStandIn
import com.cyribex.stubs.StandInBluetoothPrinter
import com.cyribex.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StandInBluetoothPrinter::class])
class MainViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val printer = NiimbotPrinterStandIn()
    private val printerAddress = "AA:BB:CC:DD:EE:01"

    @Before
    fun startStandIns() = StandIns.start()

    @After
    fun stopStandIns() = StandIns.stop()

    private fun repository() = newAppRepository(context)

    /**
     * Each view model gets a fresh repository through the factory, so only the shared preferences
     * and StandIns carry state between them.
     */
    private fun viewModel(): MainViewModel = MainViewModel.factory(repository()).create(MainViewModel::class.java)

    /** Runs the main looper, where the view model's coroutines resume, until the state passes. */
    private fun MainViewModel.await(condition: (MainUiState) -> Boolean): MainUiState {
        // Allows 20 seconds; on timeout the error and status messages go into the failure to show
        // where the flow stopped.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = uiState.value
            if (condition(state)) return state
            Thread.sleep(10)
        }
        throw AssertionError("Timed out; error: ${uiState.value.errorMessage}, status: ${uiState.value.statusMessage}")
    }

    private fun MainViewModel.typeCredentials(secretKey: String = StandIns.icash.credentials.secretKey) {
        updateApiKey(StandIns.icash.credentials.apiKey)
        updateSecretKey(secretKey)
        updateWarehouseId(StandIns.icash.credentials.warehouseId.toString())
        updateUserId(StandIns.icash.credentials.userId.toString())
    }

    private fun connected(): MainViewModel = viewModel().apply {
        typeCredentials()
        connectIcash()
        // Waiting for !isLoading as well as a session lets the loading that follows the connect
        // finish before the test reads stores or templates.
        await { it.session != null && !it.isLoading }
    }

    private fun MainViewModel.addPrinter(): MainUiState {
        // The printer must be installed before saving, because savePrinterDraft runs a test print
        // on it.
        StandInBluetoothPrinter.install(printer, printerAddress)
        startAddPrinterFlow()
        updatePrinterName("B1-G0000001")
        updatePrinterMac(printerAddress)
        savePrinterDraft()
        // Saving finishes when isLoading drops, whether the test print passed or failed, so
        // callers inspect the state themselves.
        return await { !it.isLoading }
    }

    private fun MainViewModel.addTemplate(): MainUiState {
        startNewTemplateFlow()
        updateEditingTemplateName("Shelf")
        continueTemplateToDesigner()
        saveEditingTemplate()
        // Waits for the template to appear in the list, not just for loading to end.
        return await { it.templates.isNotEmpty() && !it.isLoading }
    }

    private fun ready(): MainViewModel = connected().apply {
        addPrinter()
        addTemplate()
    }

    private fun MainViewModel.selectSale(operationId: Int): MainUiState {
        selectSalesOperation(operationId)
        // A non-empty selection shows the operation's items were fetched and preselected.
        return await { it.selectedSaleItemIds.isNotEmpty() && !it.isLoading }
    }

    @Test
    fun connectIcashLoadsStoresAndTemplatesAndUnlocksThePrinterStage() {
        // A template on the server only: saved through a connected app, whose local store is then wiped.
        val template = LabelTemplate(templateName = "Shelf", labelWidthMm = 40, labelHeightMm = 30, elements = DEFAULT_TEMPLATE_ELEMENTS)
        // This first view model connects only to push the template to the server.
        runBlocking { connected().repository.saveTemplateAndSyncWithMenu(null, template) }
        // Wiping the preferences leaves the template on the server only.
        context.deleteSharedPreferences("icash_secure_prefs")

        // The second connect has to fetch that template from the server for it to appear in the
        // state.
        val state = connected().uiState.value

        assertEquals(listOf("Central store", "Market street", "Warehouse"), state.stores.map { it.name })
        assertEquals(listOf("Shelf"), state.templates.map { it.templateName })
        assertEquals(SetupStage.PRINTER, state.setupStage)
        assertTrue(state.workflowState.canOpenPrinterSetup)
    }

    @Test
    fun connectIcashWithABlankFieldGivesTheErrorAndAWrongSecretTheServersMessage() {
        val viewModel = viewModel()
        viewModel.typeCredentials()
        // Even a lone space counts as blank.
        viewModel.updateUserId(" ")

        viewModel.connectIcash()

        // The blank field is rejected before any request, so the error is read at once without
        // await.
        assertEquals("All iCash connection fields are required", viewModel.uiState.value.errorMessage)
        // With every field filled and a wrong secret, the request goes out and the server's
        // message becomes the error.
        viewModel.typeCredentials(secretKey = "not-the-secret")
        viewModel.connectIcash()
        val state = viewModel.await { !it.isLoading }
        assertEquals("Authentication Error", state.errorMessage)
        assertNull(state.session)
        // The failed connect keeps the flow at the ICASH stage.
        assertEquals(SetupStage.ICASH, state.setupStage)
    }

    @Test
    fun savePrinterDraftSavesThePrinterAfterTheTestPrint() {
        val state = connected().addPrinter()

        assertNull(state.errorMessage)
        assertEquals(listOf(printerAddress), state.printers.map { it.macAddress })
        // The printer is saved only after the one-copy test page was printed.
        assertEquals(1, printer.pages.single().copies)
        assertEquals(PrinterSetupStep.LIST, state.printerSetupStep)
    }

    @Test
    fun aFailedTestPrintSavesNoPrinter() {
        // The printer shares this object with addPrinter's install, so the flag must be set
        // beforehand to make the test print fail.
        printer.noPaper = true

        val state = connected().addPrinter()

        assertTrue(state.errorMessage.orEmpty(), state.errorMessage.orEmpty().startsWith("Printer test failed"))
        assertTrue(state.printers.isEmpty())
    }

    @Test
    fun saveEditingTemplateStoresTheTemplateHereAndOnTheServer() {
        val state = connected().apply { addPrinter() }.addTemplate()

        assertEquals(listOf("Shelf"), state.templates.map { it.templateName })
        assertEquals(listOf("Shelf"), StandIns.templates.templates.values.map { it.getString("name") })
        assertEquals(TemplateBuilderStep.LIST, state.templateBuilderStep)
        // Saving returns the builder to its list and unlocks the sale items stage.
        assertTrue(state.workflowState.canOpenSaleItems)
    }

    @Test
    fun searchSaleItemsListsMatchesAndSelectedItemsGetCopies() {
        val viewModel = ready()
        viewModel.updateSaleItemsSearch("tea")

        viewModel.searchSaleItems()

        val found = viewModel.await { it.hasSubmittedSaleItemsSearch && !it.isLoading }
        assertEquals(
            listOf("Black tea 20 bags", "Chamomile tea 20 bags", "Fruit tea 20 bags", "Green tea 20 bags", "Linden tea 20 bags", "Mint tea 20 bags"),
            found.saleItems.map { it.saleItemName },
        )
        viewModel.toggleSaleItemSelection(508)
        viewModel.increaseSaleItemCopies(508)
        // Selecting gives one copy, and each increase adds one, so item 508 ends at 3.
        viewModel.increaseSaleItemCopies(508)
        val selected = viewModel.uiState.value
        assertEquals(setOf(508), selected.selectedSaleItemIds)
        assertEquals(mapOf(508 to 3), selected.saleItemCopies)
        assertEquals("Green tea 20 bags", selected.selectedSaleItemsById.getValue(508).saleItemName)
    }

    @Test
    fun selectSalesOperationPreselectsItsItemsWithCopiesFromTheirQuantities() {
        val viewModel = ready()
        viewModel.loadSalesOperations()
        // Operations load under their own isLoadingSalesOperations flag, separate from isLoading.
        val listed = viewModel.await { it.salesOperations.isNotEmpty() && !it.isLoadingSalesOperations }
        assertTrue(listed.salesOperations.any { it.operationId == 9004 })

        val state = viewModel.selectSale(9004)

        // Rice 2.0 gives 2 copies and tomatoes 1.25 kg give 2, rounded up.
        assertEquals(mapOf(519 to 2, 523 to 2), state.saleItemCopies)
        // The selected items are listed in the order rice, tomatoes.
        assertEquals(listOf("Rice 1 kg", "Tomatoes 1 kg"), state.selectedSaleItemsById.values.map { it.saleItemName })
        assertEquals(SetupStage.SALE_ITEMS, state.setupStage)
        assertTrue(state.workflowState.canOpenSaleItems)
    }

    @Test
    fun printSelectedItemsPrintsOnePagePerItemWithItsCopies() {
        val viewModel = ready()
        viewModel.selectSale(9001)
        // Pages from addPrinter's test print are already recorded; counting them lets the check
        // below skip to this run's pages.
        val testPrints = printer.pages.size

        viewModel.printSelectedItems()

        val state = viewModel.await { it.statusMessage.orEmpty().startsWith("Printed") && !it.isPrinting }
        // Honey 2 copies, green tea 1; the message carries the last progress count.
        assertEquals(listOf(2, 1), printer.pages.drop(testPrints).map { it.copies })
        assertEquals("Printed 3 label(s) from 2 item(s)", state.statusMessage)
        assertNull(state.errorMessage)
        // A successful print clears the selection.
        assertTrue(state.selectedSaleItemIds.isEmpty())
    }

    @Test
    fun printingRefusesATemplateWhoseSizeDiffersFromThePrinterPaper() {
        val viewModel = ready()
        viewModel.selectSale(9001)
        viewModel.updatePrinterWidth("50")
        viewModel.savePrinterDraft()
        // Saving the draft again with width 50 updates the selected printer; the wait checks that
        // the stored profile carries the new width.
        viewModel.await { state -> !state.isLoading && state.printers.any { it.id == state.selectedPrinterId && it.labelWidthMm == 50 } }
        val pages = printer.pages.size

        viewModel.printSelectedItems()

        // The size check fails at once with no printing, so the error is set before the call
        // returns and no page reaches the printer.
        assertEquals("Template size must match active printer paper size before printing", viewModel.uiState.value.errorMessage)
        assertEquals(pages, printer.pages.size)
    }
}
