package com.cyribex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.cyribex.data.AppRepository

class MainViewModel(
    internal val repository: AppRepository
) : ViewModel() {
    companion object {
        fun factory(repository: AppRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Only MainViewModel is built; asking for any other class throws.
                if (modelClass.isAssignableFrom(MainViewModel::class.java)) return MainViewModel(repository) as T
                throw IllegalArgumentException("Unknown ViewModel class")
            }
        }
    }

    // Collects possible RFID codes from the bar code and serial: each value itself, the parts after
    // the last '=' and ':', and every alphanumeric token of at least four characters.
    private fun extractRfidOneCodeCandidates(barCode: String, serial: String): List<String> =
        listOf(barCode, serial)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .flatMap { value ->
                buildList {
                    add(value)
                    // Without an '=' this yields the whole value again; the final distinct removes
                    // such repeats.
                    add(value.substringAfterLast('=').trim().takeIf { it.isNotBlank() })
                    add(value.substringAfterLast(':').trim().takeIf { it.isNotBlank() })
                    // Splits on anything but letters, digits, '_' and '-'; for "ID=AB12:X9" this
                    // adds only "AB12", because shorter tokens are dropped.
                    value.split(Regex("[^A-Za-z0-9_-]+"))
                        .map { it.trim() }
                        .filter { it.length >= 4 }
                        .forEach(::add)
                }.filterNotNull()
            }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

    /**
     * Values outside the allowed list fall back to "SaleItemName"; surrounding spaces are ignored
     * when matching.
     */
    private fun normalizeSaleItemsSearchField(value: String): String =
        value.trim().takeIf { it in SALE_ITEMS_API_SEARCH_FIELDS } ?: "SaleItemName"

    private fun normalizeSaleItemsSortField(value: String): String =
        value.trim().takeIf { it in SALE_ITEMS_API_SORT_FIELDS } ?: "SaleItemName"
}
