package com.cyribex.data

import android.content.Context
import com.cyribex.printer.NiimbotPrinterGateway

/**
 * The repository as MainActivity builds it, for the tests that go through it.
 */
internal fun newAppRepository(context: Context) = AppRepository(
    apiClient = IcashApiClient(),
    templateApiClient = IcashTemplateApiClient(),
    secureStore = SecurePrefsStore(context),
    printerGateway = NiimbotPrinterGateway(context),
    printerCatalog = NiimbotPaperCatalogClient(),
)
