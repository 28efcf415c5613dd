/*
 * Builds the app's single repository, hands it to a ViewModel and hosts the Compose UI under a
 * theme that follows the system dark mode. Creation first deletes a database file and applies the
 * saved app language, then calls super. Resume and final destroy pass lifecycle events to the
 * ViewModel.
 */
package com.cyribex

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.os.LocaleListCompat
import com.cyribex.data.AppRepository
import com.cyribex.data.IcashApiClient
import com.cyribex.data.IcashTemplateApiClient
import com.cyribex.data.NiimbotPaperCatalogClient
import com.cyribex.data.SecurePrefsStore
import com.cyribex.printer.NiimbotPrinterGateway
import com.cyribex.ui.CyriBexApp
import com.cyribex.ui.MainViewModel

class MainActivity : AppCompatActivity() {
    /**
     * Lazy, so it is first built inside onCreate by the language lookup, once applicationContext
     * exists.
     */
    private val repository by lazy {
        AppRepository(
            apiClient = IcashApiClient(),
            templateApiClient = IcashTemplateApiClient(),
            secureStore = SecurePrefsStore(applicationContext),
            printerGateway = NiimbotPrinterGateway(applicationContext),
            printerCatalog = NiimbotPaperCatalogClient(),
        )
    }

    /**
     * The ViewModel outlives configuration changes, so a recreated activity builds a new
     * repository that this factory does not use.
     */
    private val viewModel: MainViewModel by viewModels {
        MainViewModel.factory(repository)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs on every creation, including recreation after a configuration change.
        applicationContext.deleteDatabase("icash_sale_items.db")
        val savedLanguageTag = repository.loadAppLanguageTag()
        // Locales are set only when they differ, because setApplicationLocales can recreate the
        // activity and would otherwise loop.
        if (AppCompatDelegate.getApplicationLocales().toLanguageTags() != savedLanguageTag) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(savedLanguageTag))
        }
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(
                colorScheme = if (isSystemInDarkTheme()) icashDarkColorScheme() else icashLightColorScheme(),
                typography = firaSansTypography(),
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    CyriBexApp(viewModel = viewModel)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.syncBluetoothState()
    }

    override fun onDestroy() {
        // This is true only on a real close, not a rotation-driven destroy.
        if (isFinishing) {
            viewModel.onApplicationClosing()
        }
        super.onDestroy()
    }
}
