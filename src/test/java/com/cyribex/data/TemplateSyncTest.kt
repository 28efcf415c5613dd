/*
 * Checks how AppRepository keeps label templates in step with the template API at
 * StandIns.TEMPLATE_API_BASE_URL. The tests read and clear that API's stored templates and tokens
 * through StandIns.templates. Every test except the paper-size one connects first, because the
 * sync calls take a session. One template holds every element kind, alignment, rotation, static
 * text position and barcode type, so a round trip through the server shows no field is lost. Local
 * copies live in the icash_secure_prefs shared preferences, which a test deletes to start from an
 * empty local store.
 */
package com.cyribex.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cyribex.model.IcashCredentialsDraft
import com.cyribex.model.IcashSessionData
import com.cyribex.model.LabelTemplate
import com.cyribex.model.TemplateBarcodeType
import com.cyribex.model.TemplateElement
import com.cyribex.model.TemplateElementType
import com.cyribex.model.TemplateStaticTextPosition
import com.cyribex.model.TemplateTextAlign
import com.cyribex.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TemplateSyncTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun startStandIns() = StandIns.start()

    @After
    fun stopStandIns() = StandIns.stop()

    private fun repository() = newAppRepository(context)

    private fun connected(repository: AppRepository): IcashSessionData = runBlocking {
        val credentials = StandIns.icash.credentials
        repository.connectIcash(
            IcashCredentialsDraft(
                baseUrl = StandIns.ICASH_BASE_URL,
                templateApiBaseUrl = StandIns.TEMPLATE_API_BASE_URL,
                apiKey = credentials.apiKey,
                secretKey = credentials.secretKey,
                warehouseId = credentials.warehouseId.toString(),
                userId = credentials.userId.toString(),
            ),
        ).session
    }

    /**
     * Covers what a round trip must keep: a bold name, a right-aligned price with " EUR" after it,
     * static text rotated 90 degrees, an EAN-13 barcode, plus the paper code and source label.
     */
    private val template = LabelTemplate(
        templateName = "Shelf",
        labelWidthMm = 50,
        labelHeightMm = 30,
        paperOneCode = "02282281",
        paperSourceLabel = "NFS Cloud",
        elements = listOf(
            TemplateElement(type = TemplateElementType.PRODUCT_NAME, x = 8, y = 8, width = 380, height = 40, fontSize = 24, bold = true, binding = "SaleItemName"),
            TemplateElement(
                type = TemplateElementType.PRICE, x = 8, y = 56, width = 200, height = 44, align = TemplateTextAlign.RIGHT,
                binding = "SaleItemSellPrice", staticText = " EUR", staticTextPosition = TemplateStaticTextPosition.AFTER,
            ),
            TemplateElement(type = TemplateElementType.STATIC_TEXT, x = 217, y = 61, width = 163, height = 33, rotation = 90, staticText = "Price"),
            TemplateElement(
                type = TemplateElementType.BARCODE, x = 8, y = 110, width = 380, height = 110,
                binding = "SaleItemBarcodeBarcode", barcodeType = TemplateBarcodeType.EAN_13,
            ),
        ),
    )

    @Test
    fun savingANewTemplateCreatesItOnTheServerAndSavingItAgainUpdatesIt() = runBlocking {
        val repository = repository()
        val session = connected(repository)

        // A template without a remote id is created on the server and comes back with its local id
        // unchanged and a new remoteTemplateId; single() also requires exactly one template in the
        // result.
        val created = repository.saveTemplateAndSyncWithMenu(session, template).single()
        val remoteId = created.remoteTemplateId
        assertNotNull(remoteId)
        assertEquals(template.id, created.id)
        assertEquals("Shelf", StandIns.templates.templates.getValue(remoteId!!).getString("name"))

        val renamed = created.copy(templateName = "Shelf large", labelHeightMm = 40)
        // The copy already carries the remote id, so saving it updates that server record in
        // place, and the server still holds one key.
        val updated = repository.saveTemplateAndSyncWithMenu(session, renamed).single()

        assertEquals(renamed, updated)
        assertEquals(setOf(remoteId), StandIns.templates.templates.keys)
        assertEquals("Shelf large", StandIns.templates.templates.getValue(remoteId).getString("name"))
        // Locally the renamed version replaces the old one rather than sitting beside it.
        assertEquals(listOf(renamed), repository.loadStoredData().templates)
    }

    @Test
    fun refreshingAFreshStoreBringsTheTemplateBackWithItsElements() = runBlocking {
        val session = connected(repository())
        // Each step uses a fresh repository, so only the server and the shared preferences carry
        // state from one step to the next.
        repository().saveTemplateAndSyncWithMenu(session, template)
        // Deleting icash_secure_prefs wipes every local template, leaving the server copy as the
        // only source.
        context.deleteSharedPreferences("icash_secure_prefs")

        val refreshed = repository().refreshTemplatesFromMenu(session).single()

        assertEquals(template.elements, refreshed.elements)
        // Only id and remoteTemplateId may differ from the original; every other field has to
        // survive the trip through the server.
        assertEquals(template.copy(id = refreshed.id, remoteTemplateId = refreshed.remoteTemplateId), refreshed)
        assertEquals(listOf(refreshed), repository().loadStoredData().templates)
    }

    @Test
    fun aStaleStoredTokenIsVerifiedAgain() = runBlocking {
        val repository = repository()
        val session = connected(repository)
        // This refresh leaves a token stored for the template API; clearing the server's tokens
        // then makes that token stale.
        repository.refreshTemplatesFromMenu(session)
        StandIns.templates.tokens.clear()

        // The save must get past the rejected token by verifying again; one template on the server
        // shows it went through.
        repository.saveTemplateAndSyncWithMenu(session, template)

        assertEquals(1, StandIns.templates.templates.size)
    }

    @Test
    fun removingASyncedTemplateDeletesItOnBothSides() = runBlocking {
        val repository = repository()
        val session = connected(repository)
        val saved = repository.saveTemplateAndSyncWithMenu(session, template).single()
        // Selecting the template first lets the test check that removing it also clears the
        // selection.
        repository.setSelectedTemplate(saved.id)

        val result = repository.removeTemplateAndSyncWithMenu(session = session, templateId = saved.id)

        assertTrue(result.removedLocal && result.hadRemoteTemplate && result.removedRemote)
        assertTrue(result.stored.templates.isEmpty())
        assertEquals(null, result.stored.selectedTemplateId)
        assertTrue(StandIns.templates.templates.isEmpty())
    }

    @Test
    fun aRemoteFailureOnRemoveIsReportedAndTheLocalRemovalStands() = runBlocking {
        val repository = repository()
        val session = connected(repository)
        val saved = repository.saveTemplateAndSyncWithMenu(session, template).single()
        // With the server's templates cleared, the remote delete gets a 404.
        StandIns.templates.templates.clear()

        val result = repository.removeTemplateAndSyncWithMenu(session = session, templateId = saved.id)

        assertTrue(result.removedLocal)
        assertFalse(result.removedRemote)
        // The remote failure comes back as text in the result instead of being thrown, and the
        // local removal is kept.
        assertEquals("HTTP 404: Template not found.", result.remoteErrorMessage)
        assertTrue(repository.loadStoredData().templates.isEmpty())
    }

    @Test
    fun paperSizeComesFromTheCatalogueAndAnUnknownCodeFails() = runBlocking {
        val repository = repository()

        // The code is trimmed before lookup, so the result reports "02282281" without the spaces.
        val size = repository.fetchPaperSizeByOneCode(" 02282281 ")

        assertEquals(50, size.widthMm)
        assertEquals(30, size.heightMm)
        assertEquals("02282281", size.oneCode)
        // An unknown code throws IcashApiException, and the message names the code it could not
        // size.
        val error = assertThrows(IcashApiException::class.java) {
            runBlocking { repository.fetchPaperSizeByOneCode("99999999") }
        }
        assertEquals("NFS response did not include label width/height for code: 99999999", error.message)
    }
}
