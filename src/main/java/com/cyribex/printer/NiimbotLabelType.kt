/*
 * Maps each label media type to its integer protocol code and back again.
 */
package com.cyribex.printer

enum class NiimbotLabelType(val protocolValue: Int) {
    WITH_GAPS(1),
    BLACK(2),
    CONTINUOUS(3),
    PERFORATED(4),
    TRANSPARENT(5),
    PVC_TAG(6),
    BLACK_MARK_GAP(10),
    HEAT_SHRINK_TUBE(11);

    companion object {
        /**
         * Codes with no entry, such as 7, give null rather than throwing, so callers must handle
         * that case.
         */
        fun fromProtocolValue(value: Int): NiimbotLabelType? = entries.firstOrNull { it.protocolValue == value }
    }
}
