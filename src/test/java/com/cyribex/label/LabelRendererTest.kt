/*
 * Draws a real label bitmap and counts its dark pixels to show that bound text and a barcode land
 * inside their element boxes and nowhere else. A two-element template is rendered for one SaleItem
 * at 203 dpi. The bitmap's size is checked against mmToPx, and darkPixels then counts near-black
 * pixels inside and outside each box.
 */
package com.cyribex.label

import android.graphics.Bitmap
import android.graphics.Color
import com.cyribex.model.LabelTemplate
import com.cyribex.model.SaleItem
import com.cyribex.model.TemplateBarcodeType
import com.cyribex.model.TemplateElement
import com.cyribex.model.TemplateElementType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LabelRendererTest {
    private val saleItem = SaleItem(
        saleItemId = 501,
        saleItemBarcode = "3800000000017",
        saleItemInventoryId = "A-17",
        saleItemName = "Honey 500 g",
        saleItemCashRegisterName = null,
        saleItemType = "PRODUCT",
        saleItemSellPrice = 9.9,
        saleItemStatus = "Normal",
        saleItemComment = null,
        saleItemGroupName = null,
        saleItemGroupId = null,
        rawFields = emptyMap(),
    )

    @Test
    fun rendersBoundTextAndBarcodeDarkOnWhite() {
        val template = LabelTemplate(
            templateName = "Shelf",
            labelWidthMm = 40,
            labelHeightMm = 30,
            elements = listOf(
                TemplateElement(
                    type = TemplateElementType.PRODUCT_NAME, x = 8, y = 8, width = 240, height = 40,
                    fontSize = 24, bold = true, binding = "SaleItemName",
                ),
                TemplateElement(
                    type = TemplateElementType.BARCODE, x = 8, y = 70, width = 280, height = 90,
                    binding = "SaleItemBarcode", barcodeType = TemplateBarcodeType.CODE_128,
                ),
            ),
        )

        // The bitmap has the label's millimetre size converted to pixels at the given dpi, which
        // the next two assertions check through mmToPx.
        val bitmap = LabelRenderer.render(template, saleItem, storeLabel = "Main", dpi = 203)

        assertEquals(LabelRenderer.mmToPx(40, 203), bitmap.width)
        assertEquals(LabelRenderer.mmToPx(30, 203), bitmap.height)
        // Element positions are in pixels: the name box spans x 8 to 248 and y 8 to 48, and more
        // than 50 dark pixels there means glyphs were drawn.
        assertTrue("text box has ink", darkPixels(bitmap, 8, 8, 248, 48) > 50)
        // The barcode box spans x 8 to 288 and y 70 to 160; over 2000 dark pixels means bars were
        // actually filled.
        assertTrue("barcode box has ink", darkPixels(bitmap, 8, 70, 288, 160) > 2000)
        // The lowest element ends at y = 160, so everything from y = 170 down must stay white.
        assertEquals("outside the boxes stays white", 0, darkPixels(bitmap, 0, 170, bitmap.width, bitmap.height))
        // The rightmost box edge is x = 288, so from x = 295 across the full height no ink is
        // allowed.
        assertEquals(0, darkPixels(bitmap, 295, 0, bitmap.width, bitmap.height))
    }

    /**
     * Counts pixels in the half-open box from left to right and top to bottom whose red, green and
     * blue sum to under 384, that is, whose average is below 128; a pixel of (100, 100, 100) sums
     * to 300 and counts.
     */
    private fun darkPixels(bitmap: Bitmap, left: Int, top: Int, right: Int, bottom: Int): Int {
        var count = 0
        for (y in top until bottom) for (x in left until right) {
            val pixel = bitmap.getPixel(x, y)
            if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 3 * 128) count++
        }
        return count
    }
}
