/*
 * Checks under Robolectric that generated R ids resolve to the expected string, formatted string,
 * font and drawable, and that the bg qualifier switches a string to its Bulgarian translation.
 */
package com.cyribex

import android.content.Context
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun resourcesResolveByTheCheckedInIds() {
        assertEquals("CyriBex", context.getString(R.string.app_name))
        // The format arguments fill the placeholders in order, so 3 and 10 give "Printing 3 of 10
        // labels".
        assertEquals("Printing 3 of 10 labels", context.getString(R.string.label_print_progress, 3, 10))
        assertNotNull(ResourcesCompat.getFont(context, R.font.fira_sans_bold))
        assertNotNull(AppCompatResources.getDrawable(context, R.drawable.ic_visibility_24))
    }

    @Test
    @Config(qualifiers = "bg")
    fun bulgarianQualifierPicksTheTranslation() {
        assertEquals("Запази принтера", context.getString(R.string.button_save_printer))
    }
}
