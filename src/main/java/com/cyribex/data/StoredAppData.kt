/*
 * Bundles persisted app state: an optional session, printer and template lists, nullable selected
 * ids, and the language tag.
 */
package com.cyribex.data

import com.cyribex.model.IcashSessionData
import com.cyribex.model.LabelTemplate
import com.cyribex.model.PrinterProfile

data class StoredAppData(
    val session: IcashSessionData?,
    val printers: List<PrinterProfile>,
    val templates: List<LabelTemplate>,
    val selectedPrinterId: String?,
    val selectedTemplateId: String?,
    val appLanguageTag: String
)
