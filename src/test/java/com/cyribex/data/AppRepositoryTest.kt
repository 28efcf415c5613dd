/*
 * Runs AppRepository against the StandIns iCash and template endpoints, always built through
 * newAppRepository over the Robolectric application context. Most tests first call connectIcash
 * with a draft built from StandIns.icash.credentials. They then pass the returned session to the
 * search, operation and contragent calls, so connecting has to come before any call that takes a
 * session. Printers, templates, selections and the language tag are stored through
 * SecurePrefsStore on that shared context, so a second repository() reads what the first one
 * saved. StandIns is started before each test and stopped after it.
 */
package com.cyribex.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cyribex.model.IcashCredentialsDraft
import com.cyribex.model.IcashOperationSaleItem
import com.cyribex.model.IcashSessionData
import com.cyribex.model.LabelTemplate
import com.cyribex.model.PrinterProfile
import com.cyribex.model.TemplateElement
import com.cyribex.model.TemplateElementType
import com.cyribex.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun startStandIns() = StandIns.start()

    @After
    fun stopStandIns() = StandIns.stop()

    private fun repository() = newAppRepository(context)

    /**
     * Builds a draft that matches StandIns.icash.credentials field for field, with only the secret
     * open to override so a test can send a wrong one; warehouse and user ids go in as text
     * because the draft takes strings.
     */
    private fun draft(secretKey: String = StandIns.icash.credentials.secretKey) = IcashCredentialsDraft(
        baseUrl = StandIns.ICASH_BASE_URL,
        templateApiBaseUrl = StandIns.TEMPLATE_API_BASE_URL,
        apiKey = StandIns.icash.credentials.apiKey,
        secretKey = secretKey,
        warehouseId = StandIns.icash.credentials.warehouseId.toString(),
        userId = StandIns.icash.credentials.userId.toString(),
    )

    /**
     * Keeps only the session from the connect result; runBlocking lets the non-suspending tests
     * call the suspending connectIcash.
     */
    private fun connected(repository: AppRepository): IcashSessionData = runBlocking { repository.connectIcash(draft()).session }

    @Test
    fun connectingGivesASavedSessionWithStoresFirmFieldsAndTaxGroups() = runBlocking {
        val repository = repository()

        val result = repository.connectIcash(draft())

        assertEquals(listOf("Central store", "Market street", "Warehouse"), result.stores.map { it.name })
        assertEquals("Example Trading Ltd", result.session.firmFields["FirmName"])
        // Firm fields stay as strings, so the VAT registration flag compares against the text "1",
        // not a boolean or number.
        assertEquals("1", result.session.firmFields["FirmIsVatReg"])
        // Tax group names are keyed by group id; group 2 is the one the sale item rows below point
        // at through SaleItemTaxGroupID.
        assertEquals("B 20%", result.session.taxGroupNames[2])
        assertEquals(1, result.session.selectedStoreId)
        // Reading the session and stores back through loadStoredData and loadStores shows
        // connectIcash saves them as well as returning them.
        assertEquals(result.session, repository.loadStoredData().session)
        assertEquals(result.stores, repository.loadStores(result.session))
    }

    @Test
    fun aWrongSecretGivesTheServersMessageAndSavesNothing() {
        val repository = repository()

        // runBlocking sits inside the lambda because assertThrows takes a plain function, not a
        // suspending one; the exception carries the server's own message text.
        val error = assertThrows(IcashApiException::class.java) {
            runBlocking { repository.connectIcash(draft(secretKey = "not-the-secret")) }
        }

        assertEquals("Authentication Error", error.message)
        // A failed connect leaves no session behind, so nothing from the rejected attempt is
        // reused later.
        assertNull(repository.loadStoredData().session)
    }

    @Test
    fun saleItemsAreSearchedByAColumnSortedAndPaged() = runBlocking {
        val repository = repository()
        val session = connected(repository)

        // Six teas by name; by price descending they run 3.20, 3.05, 2.95, 2.70, 2.55, 2.40.
        val page = repository.loadSaleItems(
            session = session,
            searchText = "tea",
            searchByColumn = "SaleItemName",
            orderByColumn = "SaleItemSellPrice",
            ascending = false,
            from = 2,
            limit = 2,
        )

        // totalRecords counts all six matches, while items holds only the requested page.
        assertEquals(6, page.totalRecords)
        // from = 2 with limit = 2 skips the two dearest teas (3.20 and 3.05) and returns the next
        // two, 2.95 and 2.70, so from acts as a zero-based offset.
        assertEquals(listOf("Black tea 20 bags", "Linden tea 20 bags"), page.items.map { it.saleItemName })
        assertEquals("3800012340098", page.items[0].saleItemBarcode)
        // A delta of 0.0 requires the parsed double to be exactly 2.95.
        assertEquals(2.95, page.items[0].saleItemSellPrice, 0.0)
        // rawFields keeps server columns as text, including ones such as SaleItemTaxGroupID that
        // SaleItem has no property for.
        assertEquals("2", page.items[0].rawFields["SaleItemTaxGroupID"])
    }

    @Test
    fun theSearchBoxFindsByBarcodeAndLeavesOutDeletedItems() = runBlocking {
        val repository = repository()
        val session = connected(repository)

        // searchSaleItems matches the search text against barcodes as well as names, so the full
        // barcode finds its single item.
        val byBarcode = repository.searchSaleItems(session = session, search = "3800012340012", sort = "SaleItemName", ascending = true, pageSize = 10)
        val deleted = repository.searchSaleItems(session = session, search = "lemonade", sort = "SaleItemName", ascending = true, pageSize = 10)

        assertEquals(listOf("Honey 500 g"), byBarcode.items.map { it.saleItemName })
        // The lemonade match is expected to be deleted, so an empty page shows deleted items are
        // filtered out rather than listed.
        assertTrue(deleted.items.isEmpty())
    }

    @Test
    fun salesOperationsComeByPageWithRowsAndContragentNames() = runBlocking {
        val repository = repository()
        val session = connected(repository)

        // Statuses are passed as one comma-separated string, and offset and count select the page.
        val page = repository.loadOperationsPage(
            session = session,
            operationType = "Sell",
            operationStatus = "TEMP,NORMAL,POS_OPEN",
            offset = 0,
            count = 3,
            sortField = "OperationDate",
        )
        val details = repository.loadOperationDetails(session, 9002, "Sell", "NORMAL")
        val names = repository.loadContragentNamesByIds(session, setOf(42, 44, 999))

        assertEquals(8, page.totalRecords)
        // Eight sales match, and count = 3 from offset 0 returns the first three in OperationDate
        // order: 9008, 9007 and 9006.
        assertEquals(listOf(9008, 9007, 9006), page.items.map { it.operationId })
        assertEquals(listOf("POS_OPEN", "POS_OPEN", "TEMP"), page.items.map { it.operationStatus })
        assertEquals(
            listOf(IcashOperationSaleItem(503, 1.0), IcashOperationSaleItem(504, 1.0), IcashOperationSaleItem(505, 4.0)),
            details.saleItems,
        )
        // Id 999 has no contragent, so it is simply left out of the map instead of causing an
        // error.
        assertEquals(mapOf(42 to "Example Ltd", 44 to "Hotel Central"), names)
    }

    @Test
    fun anOperationOfAnotherTypeIsRefusedSoTheNextTypeCanBeTried() = runBlocking {
        val repository = repository()
        val session = connected(repository)

        val error = assertThrows(IcashApiException::class.java) {
            // Operation 9103 is not a Sell, so asking for it as one fails with the server's
            // message; a null status is accepted.
            runBlocking { repository.loadOperationDetails(session, 9103, "Sell", null) }
        }

        assertEquals("Wrong value for OperationID", error.message)
        // Asking for the same id as a Delivery succeeds, so a caller can try one type after
        // another until one fits.
        assertEquals(2, repository.loadOperationDetails(session, 9103, "Delivery", null).saleItems.size)
    }

    @Test
    fun storedDataSurvivesANewStore() {
        val printer = PrinterProfile(printerName = "Shelf printer", macAddress = "AA:BB:CC:DD:EE:01", paperOneCode = "02282280")
        val template = LabelTemplate(
            templateName = "Shelf",
            labelWidthMm = 40,
            labelHeightMm = 30,
            elements = listOf(TemplateElement(type = TemplateElementType.PRICE, x = 8, y = 60, width = 200, height = 40, binding = "SaleItemSellPrice")),
        )
        // Everything is written through one repository and read back through a new one over the
        // same context, so the checks cover what was persisted, not in-memory state.
        repository().apply {
            savePrinter(printer)
            saveTemplate(template)
            setSelectedPrinter(printer.id)
            setSelectedTemplate(template.id)
            setAppLanguageTag("bg")
        }

        val stored = repository().loadStoredData()

        assertEquals(listOf(printer), stored.printers)
        assertEquals(listOf(template), stored.templates)
        assertEquals(printer.id, stored.selectedPrinterId)
        assertEquals(template.id, stored.selectedTemplateId)
        assertEquals("bg", stored.appLanguageTag)
    }

    @Test
    fun savingAKnownPrinterReplacesItAndRemovingTheSelectedOneSelectsAnother() {
        val repository = repository()
        val first = PrinterProfile(printerName = "First", macAddress = "AA:BB:CC:DD:EE:01")
        val second = PrinterProfile(printerName = "Second", macAddress = "AA:BB:CC:DD:EE:02")
        // An edit saves a new profile for the same printer; the address is matched ignoring case.
        val edited = PrinterProfile(printerName = "Edited", macAddress = "aa:bb:cc:dd:ee:02", density = 4)
        repository.savePrinter(first)
        repository.savePrinter(second)
        repository.setSelectedPrinter(second.id)
        // edited matches second by MAC address ignoring case, so it replaces second; because
        // second was selected, the selection moves to edited's id.
        repository.savePrinter(edited)
        assertEquals(edited.id, repository.loadStoredData().selectedPrinterId)
        repository.setSelectedPrinter(first.id)

        // Removing the selected printer leaves edited as the only profile, and the selection falls
        // to it.
        repository.removePrinter(first.id)

        val stored = repository.loadStoredData()
        assertEquals(listOf(edited), stored.printers)
        assertEquals(edited.id, stored.selectedPrinterId)
    }
}
