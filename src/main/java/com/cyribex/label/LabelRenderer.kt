/*
 * Turns a label template plus one sale item into a white ARGB bitmap, and checks in advance
 * whether the template's barcode elements can be encoded. render sizes the canvas from the label's
 * millimetre size and dpi, then draws each visible element in list order. Each element's string
 * comes from resolveValue: the template binding first, then a default for the element type, then
 * any static text. That string goes to wrapped, shrink-to-fit text drawing or to ZXing encoding
 * and module-by-module drawing. toMonochrome is a separate pass that thresholds a rendered bitmap,
 * and the only shared state is one MultiFormatWriter.
 */
package com.cyribex.label

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.cyribex.model.LabelTemplate
import com.cyribex.model.SaleItem
import com.cyribex.model.TemplateBarcodeType
import com.cyribex.model.TemplateElement
import com.cyribex.model.TemplateElementType
import com.cyribex.model.TemplateStaticTextPosition
import com.cyribex.model.TemplateTextAlign
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

object LabelRenderer {
    /**
     * One writer instance is reused by every encode call in this object, for barcodes and QR codes
     * alike.
     */
    private val barcodeWriter = MultiFormatWriter()

    /**
     * Element coordinates and sizes are used directly as pixels, while only the label's overall
     * size is converted from millimetres with dpi.
     */
    fun render(
        template: LabelTemplate,
        saleItem: SaleItem,
        storeLabel: String,
        dpi: Int
    ): Bitmap {
        // The 64-pixel floor applies per axis; for example, 5 mm at 203 dpi gives (5 / 25.4 × 203)
        // = 39 px, which is raised to 64.
        val widthPx = mmToPx(template.labelWidthMm, dpi).coerceAtLeast(64)
        val heightPx = mmToPx(template.labelHeightMm, dpi).coerceAtLeast(64)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Fills the whole bitmap with white first, so areas no element covers, and the gaps
        // between barcode modules, stay white instead of transparent.
        canvas.drawColor(Color.WHITE)

        // Elements are drawn in list order, so a later element overlaps an earlier one where their
        // bounds cross; hidden elements are skipped entirely.
        template.elements
            .filter { it.visible }
            .forEach { element ->
                drawElement(
                    canvas = canvas,
                    element = element,
                    saleItem = saleItem,
                    storeLabel = storeLabel
                )
            }

        return bitmap
    }

    /**
     * Returns a new bitmap of the same size and leaves the source untouched; every output pixel is
     * either opaque black or opaque white.
     */
    fun toMonochrome(source: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(source.width * source.height)
        // Each int holds ARGB channels; only the red, green and blue bytes are read below, and
        // alpha is ignored.
        source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)

        for (i in pixels.indices) {
            val color = pixels[i]
            val red = (color shr 16) and 0xFF
            val green = (color shr 8) and 0xFF
            val blue = color and 0xFF
            // Weighted luminance, thresholded to pure black or white
            val luma = (red * 30 + green * 59 + blue * 11) / 100
            // For example, mid grey (128,128,128) gives luma 128, which becomes black;
            // (200,200,200) gives 200, which becomes white.
            pixels[i] = if (luma < 160) Color.BLACK else Color.WHITE
        }

        out.setPixels(pixels, 0, source.width, 0, 0, source.width, source.height)
        return out
    }

    /**
     * Each element gets its value through resolveValue, so the fallbacks and static-text merging
     * there apply to every element type.
     */
    private fun drawElement(
        canvas: Canvas,
        element: TemplateElement,
        saleItem: SaleItem,
        storeLabel: String
    ) {
        // A width or height of zero or less is raised to 1 pixel, so the rect always has positive
        // size.
        val bounds = Rect(
            element.x,
            element.y,
            element.x + max(1, element.width),
            element.y + max(1, element.height)
        )

        // Any type other than the two code types, including STATIC_TEXT, PRICE and STORE, is drawn
        // as text.
        when (element.type) {
            TemplateElementType.BARCODE -> {
                val value = resolveValue(element, saleItem, storeLabel)
                drawBarcode(canvas, bounds, value, element.barcodeType)
            }
            TemplateElementType.QR_CODE -> {
                val value = resolveValue(element, saleItem, storeLabel)
                drawQr(canvas, bounds, value)
            }
            else -> {
                val value = resolveValue(element, saleItem, storeLabel)
                drawText(canvas, bounds, value, element)
            }
        }
    }

    /**
     * Text is clipped to bounds, and lines that do not fit vertically are dropped rather than
     * overflowing.
     */
    private fun drawText(canvas: Canvas, bounds: Rect, text: String, element: TemplateElement) {
        val maxWidth = bounds.width().coerceAtLeast(1)
        val maxHeight = bounds.height().coerceAtLeast(1)
        val (paint, lines) = fitTextToBounds(
            text = text,
            element = element,
            maxWidth = maxWidth,
            maxHeight = maxHeight
        )
        val metrics = paint.fontMetrics
        val lineHeight = max(1f, metrics.descent - metrics.ascent)
        // Uses the same formula as isTextFit, so the final font size chosen there and the number
        // of lines drawn here agree; a 40 px box with a 15.2 px line height allows floor(2.63) = 2
        // lines.
        val maxLines = max(1, floor(maxHeight / lineHeight).toInt())
        canvas.save()
        canvas.clipRect(bounds)

        // Ascent is negative, so subtracting it puts the first baseline one ascent below the top
        // and keeps the glyph tops inside the box.
        var y = bounds.top - metrics.ascent
        lines.take(maxLines).forEach { line ->
            if (y + metrics.descent > bounds.bottom) return@forEach
            // CENTER and RIGHT measure each line on its own, so lines of different length align
            // separately.
            val x = when (element.align) {
                TemplateTextAlign.LEFT -> bounds.left.toFloat()
                TemplateTextAlign.CENTER -> bounds.left + (bounds.width() - paint.measureText(line)) / 2f
                TemplateTextAlign.RIGHT -> bounds.right - paint.measureText(line)
            }
            canvas.drawText(line, x, y, paint)
            y += lineHeight
        }
        // Undoes the clip set above, so later elements can draw outside this element's bounds.
        canvas.restore()
    }

    /**
     * Starts at the template font size clamped to 8–96 and lowers it 1 pt at a time, rewrapping
     * each time, until the lines fit the height or the size reaches 6. At 6 the result is returned
     * even if it still does not fit, and drawText then truncates it.
     */
    private fun fitTextToBounds(
        text: String,
        element: TemplateElement,
        maxWidth: Int,
        maxHeight: Int
    ): Pair<Paint, List<String>> {
        var currentSize = element.fontSize.toFloat().coerceIn(8f, 96f)
        var paint = textPaint(currentSize, element.bold)
        var wrapped = wrapText(text = text, paint = paint, maxWidth = maxWidth)

        // Width never needs checking here, because wrapText already breaks lines to maxWidth at
        // each size.
        while (currentSize > 6f && !isTextFit(wrapped, paint, maxHeight)) {
            currentSize -= 1f
            paint = textPaint(currentSize, element.bold)
            wrapped = wrapText(text = text, paint = paint, maxWidth = maxWidth)
        }

        return Pair(paint, wrapped)
    }

    /**
     * Fits only on line count; a single empty line from blank text always fits.
     */
    private fun isTextFit(lines: List<String>, paint: Paint, maxHeight: Int): Boolean {
        val metrics = paint.fontMetrics
        val lineHeight = max(1f, metrics.descent - metrics.ascent)
        val maxLines = max(1, floor(maxHeight / lineHeight).toInt())
        return lines.size <= maxLines
    }

    private fun textPaint(size: Float, bold: Boolean): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            // Clamps again, so a size below 6 or above 96 never reaches the Paint even if a caller
            // passes one.
            textSize = size.coerceIn(6f, 96f)
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }

    /**
     * Encoding is tried in this order: the configured type (or the detected format for AUTO and
     * CUSTOM), then Code 128 of the printable-ASCII value. If every attempt fails, the value is
     * drawn as plain text in the same bounds.
     */
    private fun drawBarcode(
        canvas: Canvas,
        bounds: Rect,
        value: String,
        barcodeType: TemplateBarcodeType
    ) {
        // Blank values are replaced with a run of zeros so an empty field still produces a barcode
        // image.
        val barcodeValue = value.ifBlank { "000000000000" }
        // The encoder gets at least 80×28 pixels, even for smaller bounds; drawBitMatrix then fits
        // the result back into the real bounds.
        val matrix = when (barcodeType) {
            TemplateBarcodeType.AUTO,
            TemplateBarcodeType.CUSTOM -> encodeBarcodeWithFallback(
                value = barcodeValue,
                preferredFormat = detectBarcodeFormat(barcodeValue),
                width = bounds.width().coerceAtLeast(80),
                height = bounds.height().coerceAtLeast(28)
            )

            else -> encodeForType(
                value = barcodeValue,
                barcodeType = barcodeType,
                width = bounds.width().coerceAtLeast(80),
                height = bounds.height().coerceAtLeast(28),
                margin = 1
            ) ?: encodeBarcodeWithFallback(
                value = barcodeValue,
                preferredFormat = detectBarcodeFormat(barcodeValue),
                width = bounds.width().coerceAtLeast(80),
                height = bounds.height().coerceAtLeast(28)
            )
        } ?: run {
            // Only fontSize, align and bold of this temporary element are read by drawText; its
            // zero geometry is ignored because the caller's bounds are passed in.
            drawText(
                canvas = canvas,
                bounds = bounds,
                text = barcodeValue,
                element = TemplateElement(
                    type = TemplateElementType.STATIC_TEXT,
                    x = 0,
                    y = 0,
                    width = 0,
                    height = 0,
                    fontSize = 12
                )
            )
            return
        }

        drawBitMatrix(canvas, bounds, matrix)
    }

    /**
     * A blank value is encoded as "QR", and if encoding fails nothing is drawn for the element,
     * not even text.
     */
    private fun drawQr(canvas: Canvas, bounds: Rect, value: String) {
        val matrix = encodeMatrix(
            content = value.ifBlank { "QR" },
            format = BarcodeFormat.QR_CODE,
            width = bounds.width().coerceAtLeast(40),
            height = bounds.height().coerceAtLeast(40),
            margin = 1
        ) ?: return
        drawBitMatrix(canvas, bounds, matrix)
    }

    /**
     * Uses the same value resolution as render, so each issue reports exactly the string that
     * would be printed. Elements with AUTO or CUSTOM type are never reported.
     */
    fun validateTemplateBarcodes(
        template: LabelTemplate,
        saleItem: SaleItem,
        storeLabel: String
    ): List<BarcodeValidationIssue> {
        return template.elements
            .asSequence()
            .filter { it.visible && it.type == TemplateElementType.BARCODE }
            .mapNotNull { element ->
                val rawValue = resolveValue(element, saleItem, storeLabel)
                // This checks the configured type only; render's Code 128 fallback is not
                // considered here.
                val isCompatible = isBarcodeValueCompatible(rawValue, element.barcodeType)
                if (isCompatible) {
                    null
                } else {
                    BarcodeValidationIssue(
                        elementId = element.id,
                        barcodeType = element.barcodeType,
                        rawValue = rawValue
                    )
                }
            }
            .toList()
    }

    /**
     * Characters the type can't encode are stripped by its sanitiser before encoding. A value that
     * only encodes after that stripping still counts as compatible.
     */
    fun isBarcodeValueCompatible(value: String, barcodeType: TemplateBarcodeType): Boolean {
        // These types always have the Code 128 fallback, so they are treated as always compatible.
        if (barcodeType == TemplateBarcodeType.AUTO || barcodeType == TemplateBarcodeType.CUSTOM) {
            return true
        }
        // Does a trial encode at a fixed small size with no margin and discards the matrix; only
        // success or failure matters.
        return encodeForType(
            value = value,
            barcodeType = barcodeType,
            width = 120,
            height = 48,
            margin = 0
        ) != null
    }

    /**
     * An empty string passes all() but matches no length, so it falls to Code 128; for example,
     * "12345678" selects EAN-8 and "ABC123" selects Code 128.
     */
    private fun detectBarcodeFormat(raw: String): BarcodeFormat {
        return when {
            raw.all { it.isDigit() } && raw.length == 13 -> BarcodeFormat.EAN_13
            raw.all { it.isDigit() } && raw.length == 12 -> BarcodeFormat.UPC_A
            raw.all { it.isDigit() } && raw.length == 8 -> BarcodeFormat.EAN_8
            else -> BarcodeFormat.CODE_128
        }
    }

    /**
     * Keeps only characters from space through tilde; a value left empty or all spaces becomes the
     * zero string, so the result is never blank.
     */
    private fun sanitizeForCode128(value: String): String {
        val cleaned = value.filter { it in ' '..'~' }
        return cleaned.ifBlank { "000000000000" }
    }

    /**
     * Lowercase letters are uppercased before filtering, so "ab-1" becomes "AB-1"; nothing left
     * gives "0".
     */
    private fun sanitizeForCode39(value: String): String {
        val allowed = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%"
        val cleaned = value.uppercase().filter { allowed.contains(it) }
        return cleaned.ifBlank { "0" }
    }

    /**
     * Never returns blank; nothing left gives "A0A".
     */
    private fun sanitizeForCodabar(value: String): String {
        val allowed = "0123456789-$:/.+ABCD"
        val cleaned = value.uppercase().filter { allowed.contains(it) }
        if (cleaned.isBlank()) return "A0A"
        // Start and stop letters are added only where missing, so "123" becomes "A123A", "B12"
        // becomes "B12A" and "a12" becomes "A12A".
        val startsValid = cleaned.firstOrNull()?.let { it in "ABCD" } ?: false
        val endsValid = cleaned.lastOrNull()?.let { it in "ABCD" } ?: false
        return buildString {
            if (!startsValid) append('A')
            append(cleaned)
            if (!endsValid) append('A')
        }
    }

    /**
     * "12-34 5" becomes "12345"; a value with no digits becomes empty, which encodeForType treats
     * as a failure.
     */
    private fun digitsOnly(value: String): String {
        return value.filter { it.isDigit() }
    }

    /**
     * Both tries use a 1-module margin; the second can still fail, for instance if the writer
     * rejects the size, and then the result is null.
     */
    private fun encodeBarcodeWithFallback(
        value: String,
        preferredFormat: BarcodeFormat,
        width: Int,
        height: Int
    ): BitMatrix? {
        return encodeMatrix(value, preferredFormat, width, height, 1)
            ?: encodeMatrix(sanitizeForCode128(value), BarcodeFormat.CODE_128, width, height, 1)
    }

    /**
     * Each fixed type cleans the value with its own sanitiser before encoding. Null means either
     * nothing was left after cleaning or the writer rejected the content.
     */
    private fun encodeForType(
        value: String,
        barcodeType: TemplateBarcodeType,
        width: Int,
        height: Int,
        margin: Int
    ): BitMatrix? {
        val (content, format) = when (barcodeType) {
            TemplateBarcodeType.AUTO,
            TemplateBarcodeType.CUSTOM -> Pair(value, detectBarcodeFormat(value))

            TemplateBarcodeType.EAN_13 -> Pair(digitsOnly(value), BarcodeFormat.EAN_13)
            TemplateBarcodeType.EAN_8 -> Pair(digitsOnly(value), BarcodeFormat.EAN_8)
            TemplateBarcodeType.UPC_A -> Pair(digitsOnly(value), BarcodeFormat.UPC_A)
            TemplateBarcodeType.UPC_E -> Pair(digitsOnly(value), BarcodeFormat.UPC_E)
            TemplateBarcodeType.CODE_128 -> Pair(sanitizeForCode128(value), BarcodeFormat.CODE_128)
            TemplateBarcodeType.CODE_39 -> Pair(sanitizeForCode39(value), BarcodeFormat.CODE_39)
            TemplateBarcodeType.ITF -> Pair(digitsOnly(value), BarcodeFormat.ITF)
            TemplateBarcodeType.CODABAR -> Pair(sanitizeForCodabar(value), BarcodeFormat.CODABAR)
        }
        // Only the digit-only paths can reach this, since the other sanitisers substitute a
        // non-blank default.
        if (content.isBlank()) {
            return null
        }
        return encodeMatrix(content, format, width, height, margin)
    }

    /**
     * MARGIN sets the quiet zone, in modules, that ZXing adds around the code inside the requested
     * width and height.
     */
    private fun encodeMatrix(
        content: String,
        format: BarcodeFormat,
        width: Int,
        height: Int,
        margin: Int
    ): BitMatrix? {
        // Any exception from the writer, such as unsupported content or a bad length, becomes
        // null, so callers only test for null.
        return runCatching {
            barcodeWriter.encode(
                content,
                format,
                width,
                height,
                mapOf(EncodeHintType.MARGIN to margin)
            )
        }.getOrNull()
    }

    /**
     * One entry per visible barcode element whose resolved value fails to encode as its configured
     * type; rawValue is the resolved string before any sanitising.
     */
    data class BarcodeValidationIssue(
        val elementId: String,
        val barcodeType: TemplateBarcodeType,
        val rawValue: String
    )

    /**
     * Clears the bounds to white, then paints each set module as a black square, scaled uniformly
     * and centred.
     */
    private fun drawBitMatrix(canvas: Canvas, bounds: Rect, matrix: BitMatrix) {
        val bgPaint = Paint().apply { color = Color.WHITE }
        val fgPaint = Paint().apply { color = Color.BLACK }
        canvas.drawRect(bounds, bgPaint)

        /**
         * For example, a 100×30 matrix in 200×60 bounds gives scale min(2, 2) = 2. A matrix larger
         * than the bounds keeps scale 1, so offsets go negative and it extends past both sides
         * equally.
         */
        val scale = min(
            bounds.width().toFloat() / matrix.width.toFloat(),
            bounds.height().toFloat() / matrix.height.toFloat()
        ).coerceAtLeast(1f)
        val renderWidth = matrix.width * scale
        val renderHeight = matrix.height * scale
        /**
         * Centring uses float offsets, so with a fractional scale module edges can fall between
         * pixels and are anti-aliased only if the paint allows it.
         */
        val xOffset = bounds.left + (bounds.width() - renderWidth) / 2f
        val yOffset = bounds.top + (bounds.height() - renderHeight) / 2f

        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // Only set modules are drawn; unset ones stay white from the background fill.
                if (matrix.get(x, y)) {
                    val left = xOffset + x * scale
                    val top = yOffset + y * scale
                    canvas.drawRect(left, top, left + scale, top + scale, fgPaint)
                }
            }
        }
    }

    /**
     * The bound value wins whenever it is non-blank; the per-type default is used only for a blank
     * or missing binding.
     */
    private fun resolveValue(
        element: TemplateElement,
        saleItem: SaleItem,
        storeLabel: String
    ): String {
        val boundValue = resolveBoundValue(
            saleItem = saleItem,
            binding = element.binding
        )

        val baseValue = when (element.type) {
            TemplateElementType.BARCODE,
            TemplateElementType.QR_CODE -> {
                // A code element with no bound value uses the item's barcode, and if that is blank
                // or a null marker, its inventory ID.
                boundValue.ifBlank {
                    saleItem.saleItemBarcode?.normalizedValue().takeIf { !it.isNullOrBlank() }
                        ?: saleItem.saleItemInventoryId.normalizedValue()
                }
            }

            TemplateElementType.DYNAMIC_TEXT -> boundValue
            // A static-text element gets an empty base, so its output is only the element's static
            // text.
            TemplateElementType.STATIC_TEXT -> ""
            TemplateElementType.CUSTOM -> boundValue
            TemplateElementType.PRICE -> {
                // Formats with the default locale, so 12.5 becomes "12.50", or "12,50" where the
                // comma is the decimal mark.
                boundValue.ifBlank { "%.2f".format(saleItem.saleItemSellPrice) }
            }

            TemplateElementType.SKU -> {
                boundValue.ifBlank { saleItem.saleItemInventoryId.normalizedValue() }
            }

            TemplateElementType.PRODUCT_NAME -> {
                boundValue.ifBlank { saleItem.saleItemName.normalizedValue() }
            }

            TemplateElementType.DESCRIPTION -> {
                boundValue.ifBlank { saleItem.saleItemComment.normalizedValue() }
            }

            TemplateElementType.STORE -> {
                boundValue.ifBlank { storeLabel.normalizedValue() }
            }
        }

        // Static text is merged for every element type, barcodes and QR codes included, so it
        // becomes part of the encoded content.
        return applyStaticText(
            baseValue = baseValue,
            staticText = element.staticText,
            staticTextPosition = element.staticTextPosition
        )
    }

    /**
     * Both parts are trimmed and null markers removed before joining, with no separator. For
     * example, static "Price: " BEFORE base "12.50" gives "Price:12.50".
     */
    private fun applyStaticText(
        baseValue: String,
        staticText: String?,
        staticTextPosition: TemplateStaticTextPosition
    ): String {
        val normalizedBase = baseValue.normalizedValue()
        val normalizedStatic = staticText.normalizedValue()
        if (normalizedStatic.isBlank()) {
            return normalizedBase
        }
        if (normalizedBase.isBlank()) {
            return normalizedStatic
        }

        return when (staticTextPosition) {
            TemplateStaticTextPosition.BEFORE -> normalizedStatic + normalizedBase
            TemplateStaticTextPosition.AFTER -> normalizedBase + normalizedStatic
        }
    }

    /**
     * Lookup order: typed SaleItem fields for known keys, then FirmEIK handling, then rawFields by
     * exact key, then by case-insensitive key, and finally the SaleItemBarcodeBarcode entry for a
     * SaleItemBarcode binding.
     */
    private fun resolveBoundValue(
        saleItem: SaleItem,
        binding: String?
    ): String {
        // Whitespace around the binding is ignored; a null or empty binding yields an empty
        // string.
        val key = binding?.trim().orEmpty()
        if (key.isEmpty()) {
            return ""
        }

        // Key matching ignores case, so "saleitemname" and "SaleItemName" read the same field.
        val knownField = when {
            key.equals("SaleItemID", ignoreCase = true) -> saleItem.saleItemId.toString()
            key.equals("SaleItemName", ignoreCase = true) -> saleItem.saleItemName
            key.equals("SaleItemSellPrice", ignoreCase = true) -> "%.2f".format(saleItem.saleItemSellPrice)
            key.equals("SaleItemInventoryID", ignoreCase = true) -> saleItem.saleItemInventoryId
            key.equals("SaleItemBarcode", ignoreCase = true) -> saleItem.saleItemBarcode
            key.equals("SaleItemBarcodeBarcode", ignoreCase = true) -> saleItem.saleItemBarcode
            key.equals("SaleItemComment", ignoreCase = true) -> saleItem.saleItemComment
            key.equals("SaleItemCashRegisterName", ignoreCase = true) -> saleItem.saleItemCashRegisterName
            key.equals("SaleItemType", ignoreCase = true) -> saleItem.saleItemType
            key.equals("SaleItemStatus", ignoreCase = true) -> saleItem.saleItemStatus
            key.equals("SaleItemGroupName", ignoreCase = true) -> saleItem.saleItemGroupName
            key.equals("SaleItemGroupID", ignoreCase = true) -> saleItem.saleItemGroupId
            else -> ""
        }
        // A blank typed field, or one holding a null marker such as "none", falls through to
        // rawFields.
        if (knownField.normalizedValue().isNotBlank()) {
            return knownField.normalizedValue()
        }

        // FirmEIK always returns here, even when blank, so its raw value never goes through the
        // generic lookup below.
        if (key.equals("FirmEIK", ignoreCase = true)) {
            val eik = saleItem.rawFields[key]
                ?: saleItem.rawFields.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
            val vatReg = saleItem.rawFields.entries.firstOrNull {
                it.key.equals("FirmIsVatReg", ignoreCase = true)
            }?.value
            return resolveFirmEikDisplay(
                firmEikRaw = eik,
                firmIsVatRegRaw = vatReg
            )
        }

        // An exact key match is checked first, so if two raw keys differ only in case, the exact
        // one wins.
        val rawByExact = saleItem.rawFields[key]
        val rawValue =
            rawByExact
                ?: saleItem.rawFields.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
                ?: if (key.equals("SaleItemBarcode", ignoreCase = true)) {
                    saleItem.rawFields.entries.firstOrNull {
                        it.key.equals("SaleItemBarcodeBarcode", ignoreCase = true)
                    }?.value
                } else {
                    null
                }

        return rawValue.normalizedValue()
    }

    // VAT-registered firms show their EIK with a "BG" prefix; unknown status keeps the raw value
    private fun resolveFirmEikDisplay(
        firmEikRaw: String?,
        firmIsVatRegRaw: String?
    ): String {
        val eik = firmEikRaw.normalizedValue()
        if (eik.isBlank()) {
            return ""
        }

        // Any existing prefix is stripped first so it is never doubled. For example, "BG123" with
        // status "0" gives "123", "123" with "1" gives "BG123", and "bg123" with an unknown status
        // stays "bg123".
        val hasBgPrefix = eik.startsWith("BG", ignoreCase = true)
        val strippedEik = if (hasBgPrefix) eik.substring(2) else eik
        val vatRegistered = parseFirmVatRegistered(firmIsVatRegRaw)

        return when (vatRegistered) {
            true -> "BG$strippedEik"
            false -> strippedEik
            null -> eik
        }
    }

    /**
     * Returns null for blank or unrecognised input, which makes resolveFirmEikDisplay keep the EIK
     * unchanged.
     */
    private fun parseFirmVatRegistered(raw: String?): Boolean? {
        val value = raw.normalizedValue()
        if (value.isBlank()) {
            return null
        }

        // Numeric input is decided here: "1" is true, "0" is false, and any other integer such as
        // "2" is null, without trying the word list.
        val asInt = value.toIntOrNull()
        if (asInt != null) {
            return when (asInt) {
                1 -> true
                0 -> false
                else -> null
            }
        }

        // Matching ignores case, so "Yes" and "YES" both give true.
        return when (value.lowercase()) {
            "true", "t", "yes", "y", "да" -> true
            "false", "f", "no", "n", "не" -> false
            else -> null
        }
    }

    /**
     * Removes surrounding whitespace and treats the words null, nil and none in any case as empty;
     * for example, " NULL " becomes "".
     */
    private fun String?.normalizedValue(): String {
        val value = this?.trim().orEmpty()
        return when {
            value.equals("null", ignoreCase = true) -> ""
            value.equals("nil", ignoreCase = true) -> ""
            value.equals("none", ignoreCase = true) -> ""
            else -> value
        }
    }

    /**
     * Greedy wrapping on single spaces: each word joins the current line while the joined text
     * still fits, otherwise it starts a new line. Words wider than the line are broken by
     * character.
     */
    private fun wrapText(text: String, paint: Paint, maxWidth: Int): List<String> {
        // Blank text yields one empty line, not an empty list, so the fit check counts a single
        // line.
        if (text.isBlank()) {
            return listOf("")
        }
        if (maxWidth <= 0) {
            return listOf(text)
        }

        // Splitting on a single space keeps runs of spaces as empty words, so extra spaces stay
        // inside lines; newlines are not treated as breaks.
        val words = text.split(" ")
        val lines = mutableListOf<String>()
        val current = StringBuilder()

        words.forEach { word ->
            val next = if (current.isEmpty()) word else "$current $word"
            if (paint.measureText(next) <= maxWidth) {
                current.clear()
                current.append(next)
            } else {
                if (current.isNotEmpty()) {
                    lines += current.toString()
                    current.clear()
                }
                // A word that fits on its own starts the next line; a wider one is split, and its
                // last fragment becomes a full line instead of continuing the current line.
                if (paint.measureText(word) <= maxWidth) {
                    current.append(word)
                } else {
                    lines += splitWordToFit(word, paint, maxWidth)
                }
            }
        }

        if (current.isNotEmpty()) {
            lines += current.toString()
        }
        return lines
    }

    /**
     * Breaks a word into pieces that each fit maxWidth, filled character by character.
     */
    private fun splitWordToFit(word: String, paint: Paint, maxWidth: Int): List<String> {
        if (word.isBlank() || maxWidth <= 0) {
            return listOf(word)
        }
        if (paint.measureText(word) <= maxWidth) {
            return listOf(word)
        }

        val parts = mutableListOf<String>()
        val current = StringBuilder()
        // For example, if three characters fit, "ABCDEFGH" becomes "ABC", "DEF", "GH"; a single
        // character wider than maxWidth still forms its own piece.
        word.forEach { ch ->
            val next = current.toString() + ch
            if (paint.measureText(next) <= maxWidth) {
                current.append(ch)
            } else {
                if (current.isNotEmpty()) {
                    parts += current.toString()
                    current.clear()
                }
                current.append(ch)
            }
        }
        if (current.isNotEmpty()) {
            parts += current.toString()
        }
        // Cannot be empty for a non-blank word; this keeps the result non-empty regardless.
        return parts.ifEmpty { listOf(word) }
    }

    /**
     * Truncates toward zero; for example, 50 mm at 203 dpi is 50 / 25.4 × 203 = 399.6, which gives
     * 399 px.
     */
    fun mmToPx(mm: Int, dpi: Int): Int {
        return (mm / 25.4f * dpi).toInt()
    }
}
