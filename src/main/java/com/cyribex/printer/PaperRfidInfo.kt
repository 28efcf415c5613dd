package com.cyribex.printer

// RFID information of the loaded label roll.
data class PaperRfidInfo(
    val tagPresent: Boolean,
    val uuid: String,
    val barCode: String,
    val serialNumber: String,
    val allPaper: Int,
    val usedPaper: Int,
    val consumablesType: Int,
    // Null when the capacity is not known.
    val capacity: Int?,
)
