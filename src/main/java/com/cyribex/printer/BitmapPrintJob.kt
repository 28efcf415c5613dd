/*
 * Pairs a bitmap with how many copies of it to print.
 */
package com.cyribex.printer

import android.graphics.Bitmap

data class BitmapPrintJob(
    val bitmap: Bitmap,
    val copies: Int
)
