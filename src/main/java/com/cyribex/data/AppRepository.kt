/*
 * Keeps the app's stored state and the remote services in step. Every write reads the current list
 * from the store, changes it and saves it whole, and the repository caches nothing itself.
 * Removing a printer or template also moves the selected id to the first one left. Label templates
 * are kept locally in pixels and sent to the template server in millimetres, using the companion's
 * conversions in both directions. The template server token is cached in the store, reused while
 * the credentials match and fetched again on demand or when the server answers HTTP 401.
 */
package com.cyribex.data

import com.cyribex.model.IcashConnectResult
import com.cyribex.model.IcashCredentialsDraft
import com.cyribex.model.IcashOperationDetails
import com.cyribex.model.IcashOperationSummary
import com.cyribex.model.IcashOperationsResult
import com.cyribex.model.IcashSessionData
import com.cyribex.model.IcashTemplateSessionData
import com.cyribex.model.LabelTemplate
import com.cyribex.model.PaperSizeInfo
import com.cyribex.model.PrinterProfile
import com.cyribex.model.SaleItemsResult
import com.cyribex.model.StoreInfo
import com.cyribex.model.TemplateBarcodeType
import com.cyribex.model.TemplateElement
import com.cyribex.model.TemplateElementType
import com.cyribex.model.TemplateStaticTextPosition
import com.cyribex.model.TemplateTextAlign
import com.cyribex.printer.BitmapPrintJob
import com.cyribex.printer.BluetoothPrinterDevice
import com.cyribex.printer.NiimbotPrinterGateway
import com.cyribex.printer.PaperRfidInfo
import com.cyribex.printer.PrinterIdentity
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The one data entry point of the ui package. Each call hands on to the class that does the work:
 * SecurePrefsStore for storage, NiimbotPrinterGateway for Bluetooth and printing,
 * NiimbotPaperCatalogClient for paper sizes, IcashTemplateApiClient for template sync and
 * IcashApiClient for the iCash server. The plain calls block; the network ones suspend and run on
 * Dispatchers.IO.
 */
class AppRepository(
    internal val apiClient: IcashApiClient,
    private val templateApiClient: IcashTemplateApiClient,
    private val secureStore: SecurePrefsStore,
    private val printerGateway: NiimbotPrinterGateway,
    private val printerCatalog: NiimbotPaperCatalogClient,
) {
    /**
     * Reads everything from the store at once; nothing is cached, so each call sees the latest
     * saved values.
     */
    fun loadStoredData(): StoredAppData = StoredAppData(
        session = secureStore.loadSession(),
        printers = secureStore.loadPrinters(),
        templates = secureStore.loadTemplates(),
        selectedPrinterId = secureStore.selectedPrinterId,
        selectedTemplateId = secureStore.selectedTemplateId,
        appLanguageTag = secureStore.getAppLanguageTag(),
    )

    fun loadAppLanguageTag(): String = secureStore.getAppLanguageTag()

    fun setAppLanguageTag(languageTag: String) = secureStore.setAppLanguageTag(languageTag)

    /**
     * The id is not checked against the stored printers.
     */
    fun setSelectedPrinter(printerId: String) {
        secureStore.selectedPrinterId = printerId
    }

    fun setSelectedTemplate(templateId: String) {
        secureStore.selectedTemplateId = templateId
    }

    /**
     * A profile is for one printer: the stored profile with the same address is replaced in place,
     * and stays selected when it was.
     */
    fun savePrinter(profile: PrinterProfile) {
        // The list from before the save is used to find the selected printer, because the new
        // profile may carry a different id for the same address.
        val stored = secureStore.loadPrinters()
        // Addresses compare upper-cased, so "aa:bb" and "AA:BB" count as the same printer and the
        // new profile takes the old one's place in the list.
        secureStore.savePrinters(upsert(stored, profile) { it.macAddress.uppercase() })
        val selected = stored.firstOrNull { it.id == secureStore.selectedPrinterId }
        // When the replaced profile was selected, the selection moves to the new profile's id,
        // which may differ from the old one.
        if (selected?.macAddress?.uppercase() == profile.macAddress.uppercase()) secureStore.selectedPrinterId = profile.id
    }

    /**
     * When the removed printer was the selected one, the first remaining printer is selected.
     */
    fun removePrinter(printerId: String) {
        // An unknown id leaves the list unchanged, but it is still written back.
        val remaining = secureStore.loadPrinters().filterNot { it.id == printerId }
        secureStore.savePrinters(remaining)
        // When no printer is left, the selection becomes null.
        if (secureStore.selectedPrinterId == printerId) secureStore.selectedPrinterId = remaining.firstOrNull()?.id
    }

    /**
     * Stores the template on this device only; saveTemplateAndSyncWithMenu also sends it to the
     * template server.
     */
    fun saveTemplate(template: LabelTemplate) = secureStore.saveTemplates(upsert(secureStore.loadTemplates(), template) { it.id })

    /**
     * The template token was issued for the same credentials, so it goes with the session.
     */
    fun clearIcash() {
        secureStore.clearSession()
        secureStore.clearTemplateSession()
    }

    /**
     * The returned session is the one just saved.
     */
    fun updateSelectedStore(session: IcashSessionData, store: StoreInfo): IcashSessionData =
        session.copy(selectedStoreId = store.id, selectedStoreName = store.name).also(secureStore::saveSession)

    // iCash

    /**
     * Logs in, reads the stores, firm fields and tax groups, selects the first store and saves the
     * session. The typed warehouse is kept as the code; its number is the WareHouseID.
     */
    suspend fun connectIcash(draft: IcashCredentialsDraft): IcashConnectResult = withContext(Dispatchers.IO) {
        // The trimmed text is kept as the code, so "007" stays "007" while the number becomes 7.
        val warehouseCode = draft.warehouseId.trim()
        // Both numbers are checked before any network call; bad input throws without sending
        // anything.
        val warehouseId = warehouseCode.toIntOrNull() ?: throw IcashApiException("Warehouse ID must be a number")
        val userId = draft.userId.trim().toIntOrNull() ?: throw IcashApiException("User ID must be a number")
        val baseUrl = draft.baseUrl.trim()
        val apiKey = draft.apiKey.trim()
        val secretKey = draft.secretKey.trim()
        // A refused login throws here, and nothing is saved.
        val sessionId = apiClient.login(baseUrl, apiKey, secretKey, warehouseId, userId)
        val loggedIn = IcashSessionData(
            baseUrl = baseUrl,
            templateApiBaseUrl = draft.templateApiBaseUrl.trim(),
            apiKey = apiKey,
            secretKey = secretKey,
            warehouseCode = warehouseCode,
            warehouseId = warehouseId,
            userId = userId,
            sessionId = sessionId,
            lastSuccessfulConnectionAt = System.currentTimeMillis(),
        )
        // The later calls use the logged-in session before a store is chosen; if any of them
        // throws, the whole connect fails and no session is stored.
        val stores = apiClient.getStores(loggedIn)
        val session = loggedIn.copy(
            firmFields = apiClient.getFirmFields(loggedIn),
            taxGroupNames = apiClient.getTaxGroupNames(loggedIn),
            selectedStoreId = stores.firstOrNull()?.id,
            selectedStoreName = stores.firstOrNull()?.name,
        )
        // Saved only after all four calls have succeeded.
        secureStore.saveSession(session)
        IcashConnectResult(session, stores)
    }

    suspend fun loadStores(session: IcashSessionData): List<StoreInfo> = withContext(Dispatchers.IO) {
        apiClient.getStores(session)
    }

    suspend fun loadSaleItems(
        session: IcashSessionData?,
        searchText: String,
        searchByColumn: String,
        orderByColumn: String,
        ascending: Boolean,
        from: Int,
        limit: Int,
    ): SaleItemsResult = withContext(Dispatchers.IO) {
        // A null session falls back to the stored one.
        apiClient.getSaleItems(
            session = effectiveSession(session),
            startIndex = from,
            pageSize = limit,
            orderBy = orderByColumn,
            order = if (ascending) "ASC" else "DESC",
            columnName = searchByColumn,
            searchValue = searchText,
        )
    }

    suspend fun loadOperationsPage(
        session: IcashSessionData,
        operationType: String,
        operationStatus: String,
        offset: Int,
        count: Int,
        sortField: String?,
    ): IcashOperationsResult = withContext(Dispatchers.IO) {
        apiClient.getOperations(session, operationType, operationStatus, offset, count, sortField)
    }

    /**
     * Only the page's items are returned; the total count is dropped.
     */
    suspend fun loadOperationsList(
        session: IcashSessionData,
        operationType: String,
        operationStatus: String,
        offset: Int,
        count: Int,
        sort: String,
    ): List<IcashOperationSummary> = loadOperationsPage(session, operationType, operationStatus, offset, count, sort).items

    suspend fun loadOperationDetails(
        session: IcashSessionData,
        operationId: Int,
        operationType: String?,
        operationStatus: String?,
    ): IcashOperationDetails = withContext(Dispatchers.IO) {
        apiClient.getOperation(session, operationId, operationType, operationStatus)
    }

    /**
     * Ids that fail or are unknown are left out, so one bad id does not fail the whole page.
     */
    suspend fun loadContragentNamesByIds(session: IcashSessionData, ids: Set<Int>): Map<Int, String> =
        withContext(Dispatchers.IO) {
            // One request per id, in sequence; an empty set sends nothing and yields an empty map.
            ids.mapNotNull { id ->
                runCatching { apiClient.getContragentName(session, id) }.getOrNull()?.let { id to it }
            }.toMap()
        }

    /**
     * An explicit session wins over the stored one; with neither, the call throws.
     */
    private fun effectiveSession(session: IcashSessionData?): IcashSessionData =
        session ?: secureStore.loadSession() ?: throw IcashApiException("Connect to iCash first")

    // Template sync

    /**
     * Verifies the credentials for a fresh token, then replaces the stored synced templates with
     * the server's list. A template already stored keeps its local id; templates never synced are
     * kept.
     */
    suspend fun refreshTemplatesFromMenu(session: IcashSessionData?): List<LabelTemplate> = withContext(Dispatchers.IO) {
        val active = effectiveSession(session)
        // renew = true fetches a new token even when the cached one would still match.
        val records = templateApiClient.listTemplates(templateToken(active, renew = true), active.templateApiBaseUrl)
        val stored = secureStore.loadTemplates()
        val synced = records.map { record ->
            val localId = stored.firstOrNull { it.remoteTemplateId == record.id }?.id
            record.toLabelTemplate(localId ?: UUID.randomUUID().toString())
        }
        // Server templates come first in server order, then local-only ones; a synced template the
        // server no longer lists is dropped. Stored [A(remote 5), B(local), C(remote 9)] with
        // server [5, 7] gives [A, new 7, B].
        val templates = synced + stored.filter { it.remoteTemplateId == null }
        secureStore.saveTemplates(templates)
        templates
    }

    /**
     * Creates the template on the server, or updates it when it has a remoteTemplateId, stores the
     * server's copy under the local id and returns the stored list.
     */
    suspend fun saveTemplateAndSyncWithMenu(session: IcashSessionData?, template: LabelTemplate): List<LabelTemplate> =
        withContext(Dispatchers.IO) {
            val active = effectiveSession(session)
            // Built once before the token is fetched, so a 401 retry sends the same request.
            val request = template.toUpsertRequest()
            val record = withTemplateToken(active) { token ->
                val remoteId = template.remoteTemplateId
                if (remoteId == null) {
                    templateApiClient.createTemplate(token, request, active.templateApiBaseUrl)
                } else {
                    templateApiClient.updateTemplate(token, remoteId, request, active.templateApiBaseUrl)
                }
            }
            // The server's copy replaces the local one under the same local id, so a newly created
            // template now carries its remoteTemplateId. Sizes come back through mm and px: 100 px
            // goes out as 12.51 mm and returns as 100 px.
            saveTemplate(record.toLabelTemplate(template.id))
            secureStore.loadTemplates()
        }

    /**
     * Removes the template here, then on the server when it was synced. A remote failure does not
     * throw: its text goes into remoteErrorMessage.
     */
    suspend fun removeTemplateAndSyncWithMenu(session: IcashSessionData?, templateId: String): TemplateRemoveResult =
        withContext(Dispatchers.IO) {
            // The local removal always happens first and does not depend on the server call.
            val templates = secureStore.loadTemplates()
            val removed = templates.firstOrNull { it.id == templateId }
            if (removed != null) {
                val remaining = templates - removed
                secureStore.saveTemplates(remaining)
                // When the removed template was selected, the first one left is selected, or none
                // when the list is empty.
                if (secureStore.selectedTemplateId == templateId) secureStore.selectedTemplateId = remaining.firstOrNull()?.id
            }
            val remoteId = removed?.remoteTemplateId
            // Only templates with a remote id reach the server. A missing session also ends up in
            // remoteError instead of being thrown.
            val remoteError = remoteId?.let { id ->
                runCatching {
                    val active = effectiveSession(session)
                    withTemplateToken(active) { token -> templateApiClient.deleteTemplate(token, id, active.templateApiBaseUrl) }
                }.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }
            }
            // Reloaded after the change, so the caller gets the lists and selections as now
            // stored.
            TemplateRemoveResult(
                stored = loadStoredData(),
                removedLocal = removed != null,
                hadRemoteTemplate = remoteId != null,
                removedRemote = remoteId != null && remoteError == null,
                remoteErrorMessage = remoteError,
            )
        }

    /**
     * The stored token serves while it was issued for these credentials; renew, or a refusal with
     * HTTP 401, verifies again and stores the new token.
     */
    private fun templateToken(session: IcashSessionData, renew: Boolean = false): String {
        val cached = secureStore.loadTemplateSession()
        // The four fields the token was issued for; changing any of them forces a new
        // verification.
        if (!renew && cached != null && cached.baseUrl == session.templateApiBaseUrl && cached.apiKey == session.apiKey &&
            cached.warehouseCode == session.warehouseCode && cached.userId == session.userId
        ) {
            return cached.token
        }
        // A failed verification throws and leaves the cached token as it was.
        val verified = templateApiClient.verifyIcashCredentials(
            apiKey = session.apiKey,
            apiSecret = session.secretKey,
            warehouseCode = session.warehouseCode,
            warehouseUser = session.userId,
            warehouseName = null,
            baseUrl = session.templateApiBaseUrl,
        )
        secureStore.saveTemplateSession(
            IcashTemplateSessionData(
                baseUrl = session.templateApiBaseUrl,
                apiKey = session.apiKey,
                warehouseCode = session.warehouseCode,
                userId = session.userId,
                tokenType = verified.tokenType,
                token = verified.token,
                lastVerifiedAt = System.currentTimeMillis(),
            ),
        )
        return verified.token
    }

    /**
     * The block runs with the cached token first. On HTTP 401 it runs once more with a fresh
     * token, and a second failure propagates. Any other error propagates at once. The block may
     * therefore run twice.
     */
    private fun <T> withTemplateToken(session: IcashSessionData, block: (String) -> T): T = try {
        block(templateToken(session))
    } catch (e: IcashTemplateApiException) {
        if (e.statusCode != 401) throw e
        block(templateToken(session, renew = true))
    }

    // Printer

    fun isBluetoothEnabled(): Boolean = printerGateway.isBluetoothEnabled()

    fun getBondedBluetoothDevices(): List<BluetoothPrinterDevice> = printerGateway.getBondedDevices()

    suspend fun scanNearbyNiimbotDevices(): Result<List<BluetoothPrinterDevice>> =
        printerGateway.scanNearbyNiimbotDevices(SCAN_WINDOW_MS)

    suspend fun pairBluetoothPrinter(address: String): Result<Unit> = printerGateway.pairBluetoothDevice(address)

    suspend fun testPrinter(profile: PrinterProfile): Result<PrinterIdentity> = printerGateway.testConnection(profile)

    suspend fun readPrinterPaperRfid(profile: PrinterProfile): Result<PaperRfidInfo> = printerGateway.readPaperRfid(profile)

    suspend fun printBitmaps(
        printer: PrinterProfile,
        jobs: List<BitmapPrintJob>,
        onProgress: (Int) -> Unit,
    ): Result<Unit> = printerGateway.printBitmaps(printer, jobs, onProgress)

    /**
     * The address is passed to the gateway unchanged, including null.
     */
    fun closePrinterConnection(address: String? = null) = printerGateway.closePrinterConnection(address)

    suspend fun fetchPaperSizeByOneCode(oneCode: String): PaperSizeInfo = withContext(Dispatchers.IO) {
        printerCatalog.fetchPaperSizeByOneCode(oneCode)
    }

    /**
     * Each matching item is replaced in its place; with no match the item goes at the end. Order
     * is kept either way.
     */
    private fun <T> upsert(items: List<T>, item: T, id: (T) -> String): List<T> =
        if (items.any { id(it) == id(item) }) items.map { if (id(it) == id(item)) item else it } else items + item

    private companion object {
        // The gateway's own discovery window (12 s).
        const val SCAN_WINDOW_MS = 12_000L

        // The server schema places elements in millimetres on a 203 dpi canvas; local elements
        // are in pixels.
        const val CANVAS_DPI = 203.0

        /**
         * Rounded to two decimals: 100 px × 25.4 / 203 = 12.5123 mm, which becomes 12.51.
         */
        fun pxToMm(px: Int): Double = (px * 25.4 / CANVAS_DPI * 100).roundToInt() / 100.0

        /**
         * Rounded to the nearest pixel: 12.51 mm × 203 / 25.4 = 99.98, which becomes 100.
         */
        fun mmToPx(mm: Double): Int = (mm * CANVAS_DPI / 25.4).roundToInt()

        /**
         * The match ignores case, so "left" gives LEFT; a null, blank or unknown name gives the
         * default.
         */
        inline fun <reified T : Enum<T>> enumOr(name: String?, default: T): T =
            enumValues<T>().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: default

        /**
         * The elements travel in full in the elements array; the template text carries one
         * MenuTemplateFormatCodec line per element for readers of the text alone.
         */
        fun LabelTemplate.toUpsertRequest(): IcashTemplateUpsertRequest = IcashTemplateUpsertRequest(
            name = templateName,
            template = elements.joinToString("\n") { element ->
                MenuTemplateFormatCodec.encode(
                    MenuTemplateLine(
                        command = element.type.name,
                        x = pxToMm(element.x).roundToInt(),
                        y = pxToMm(element.y).roundToInt(),
                        width = pxToMm(element.width).roundToInt(),
                        height = pxToMm(element.height).roundToInt(),
                        text = element.binding ?: element.staticText.orEmpty(),
                        border = 0,
                        align = element.align.name,
                    ),
                )
            },
            templateSchema = null,
            templateWidthMm = labelWidthMm,
            templateHeightMm = labelHeightMm,
            pageWidthMm = labelWidthMm,
            pageHeightMm = labelHeightMm,
            showTemplateBorder = false,
            elements = JSONArray(elements.map { it.toRemoteJson() }),
            paperOneCode = paperOneCode,
            paperSourceLabel = paperSourceLabel,
        )

        /**
         * Geometry is in millimetres with two decimals. In org.json, putting a null value removes
         * the key, so an unset binding or static text is simply left out.
         */
        fun TemplateElement.toRemoteJson(): JSONObject = JSONObject().apply {
            put("id", id)
            put("type", type.name)
            put("x", pxToMm(x))
            put("y", pxToMm(y))
            put("width", pxToMm(width))
            put("height", pxToMm(height))
            put("font_size", fontSize)
            put("bold", bold)
            put("align", align.name)
            put("rotation", rotation)
            put("visible", visible)
            put("binding", binding)
            put("static_text", staticText)
            put("static_text_position", staticTextPosition.name)
            put("barcode_type", barcodeType.name)
        }

        /**
         * Missing values fall back: the id to a new UUID, the width to 10 mm (80 px) and the
         * height to 3 mm (24 px).
         */
        fun remoteElement(json: JSONObject): TemplateElement = TemplateElement(
            id = json.optString("id").ifBlank { UUID.randomUUID().toString() },
            type = enumOr(json.optString("type"), TemplateElementType.STATIC_TEXT),
            x = mmToPx(json.optDouble("x", 0.0)),
            y = mmToPx(json.optDouble("y", 0.0)),
            width = mmToPx(json.optDouble("width", 10.0)),
            height = mmToPx(json.optDouble("height", 3.0)),
            fontSize = json.optInt("font_size", 14),
            bold = json.optBoolean("bold", false),
            align = enumOr(json.optString("align"), TemplateTextAlign.LEFT),
            rotation = json.optInt("rotation", 0),
            visible = json.optBoolean("visible", true),
            binding = json.optString("binding").takeIf { !json.isNull("binding") && it.isNotBlank() },
            staticText = json.optString("static_text").takeIf { !json.isNull("static_text") && it.isNotBlank() },
            staticTextPosition = enumOr(json.optString("static_text_position"), TemplateStaticTextPosition.AFTER),
            barcodeType = enumOr(json.optString("barcode_type"), TemplateBarcodeType.AUTO),
        )

        /**
         * Elements come from the schema's elements array; a template that has only its text gets
         * them from the text's lines.
         */
        fun IcashTemplateRecord.toLabelTemplate(localId: String): LabelTemplate {
            // The schema is either an object with an elements array or a bare array of elements.
            val schema = templateSchema as? JSONObject
            val elementsJson = schema?.optJSONArray("elements") ?: templateSchema as? JSONArray
            // An empty elements array still counts, giving no elements; the text lines are read
            // only when there is no array at all.
            val elements = if (elementsJson != null) {
                (0 until elementsJson.length()).mapNotNull { elementsJson.optJSONObject(it)?.let(::remoteElement) }
            } else {
                // Lines that do not decode are skipped. Positions are whole millimetres, and the
                // fields a line does not carry keep the constructor's defaults.
                template.lines().mapNotNull(MenuTemplateFormatCodec::decode).map { line ->
                    val type = enumOr(line.command, TemplateElementType.STATIC_TEXT)
                    TemplateElement(
                        type = type,
                        x = mmToPx(line.x.toDouble()),
                        y = mmToPx(line.y.toDouble()),
                        width = mmToPx(line.width.toDouble()),
                        height = mmToPx(line.height.toDouble()),
                        align = enumOr(line.align, TemplateTextAlign.LEFT),
                        binding = line.text.takeIf { type != TemplateElementType.STATIC_TEXT && it.isNotBlank() },
                        staticText = line.text.takeIf { type == TemplateElementType.STATIC_TEXT && it.isNotBlank() },
                    )
                }
            }
            return LabelTemplate(
                id = localId,
                templateName = name,
                labelWidthMm = templateWidthMm,
                labelHeightMm = templateHeightMm,
                elements = elements,
                paperOneCode = schema?.optString("paper_one_code")?.ifBlank { null },
                paperSourceLabel = schema?.optString("paper_source_label")?.ifBlank { null },
                remoteTemplateId = id,
            )
        }
    }
}
