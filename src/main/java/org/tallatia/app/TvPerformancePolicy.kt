/*
 * Maps memory and core readings to a tier, testing the lightest tier first so the strictest
 * matching condition wins.
 */
package org.tallatia.app

internal fun tvPerformanceTier(
    lowRam: Boolean,
    heapMb: Int,
    totalRamMb: Long,
    cores: Int,
): TvPerformanceTier {
    return when {
        // Ranges start at 1, so a zero or negative reading never lowers the tier.
        lowRam ||
            heapMb in 1..128 ||
            totalRamMb in 1..1_536 -> TvPerformanceTier.LIGHT

        heapMb in 1..192 ||
            totalRamMb in 1..2_560 ||
            cores in 1..2 -> TvPerformanceTier.BALANCED

        else -> TvPerformanceTier.STANDARD
    }
}
