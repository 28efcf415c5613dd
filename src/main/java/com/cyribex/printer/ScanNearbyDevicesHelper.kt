/*
 * Filters one Bluetooth sighting and, if it passes, records it in a shared map of discovery
 * candidates. The address is normalized and mapped to a preferred connect address through the
 * gateway. A display name is then chosen from the advertised, bonded and already recorded names.
 * The sighting is kept only if the name, the service flag or the bonded set marks it as Niimbot.
 * The discovered map is read and written only inside synchronized(lock), so callers must pass the
 * lock they use for that map everywhere else.
 */
package com.cyribex.printer

/**
 * Records one discovery sighting. The gateway's scan and both scan callbacks share it, so every
 * source fills the same discovered map under the same lock.
 */
internal object ScanNearbyDevicesHelper {
    /**
     * isLe is used twice: as fromBleScan when choosing the address and as the stored fromBleScan
     * flag. hasNiimbotService becomes the stored fingerprint flag.
     */
    fun tryAddCandidate(
        gateway: NiimbotPrinterGateway,
        bondedAddresses: Set<String>,
        bondedNamesByAddress: Map<String, String>,
        lock: Any,
        knownNiimbotBondedAddresses: Set<String>,
        discovered: LinkedHashMap<String, NiimbotPrinterGateway.DiscoveryCandidate>,
        address: String?,
        isLe: Boolean,
        hasNiimbotService: Boolean,
        scanRecordName: String?,
        rawName: String?,
    ) {
        // A null address becomes an empty string, so normalization always receives a string.
        val rawAddress = gateway.normalizeAddress(address.orEmpty())
        // Sightings without a usable address are dropped, since the address is the map
        // key.
        if (rawAddress.isBlank()) return
        // The preferred address may differ from the raw one, so the bonded lookups below try both
        // forms.
        val preferredAddress = gateway.resolvePreferredConnectAddress(
            rawAddress = rawAddress,
            fromBleScan = isLe,
            bondedAddresses = bondedAddresses
        )

        // Name precedence is a Niimbot-looking advertised name, then the bonded name
        // under either address form, then the name already recorded for this address.
        // This keeps a later unnamed sighting from blanking an earlier name.
        val name =
            listOf(scanRecordName, rawName).mapNotNull { it?.trim() }
                .firstOrNull { candidate -> gateway.isNiimbotDeviceName(candidate) }
                ?: bondedNamesByAddress[preferredAddress]
                ?: bondedNamesByAddress[rawAddress]
                ?: synchronized(lock) { discovered[preferredAddress]?.name }
                ?: ""
        // A bonded device whose bonded name looks like Niimbot is accepted even when
        // this sighting carries no name or fingerprint.
        val isKnownBonded = preferredAddress in knownNiimbotBondedAddresses || rawAddress in knownNiimbotBondedAddresses
        // Any one of the three signals is enough. The name checked here may be a bonded or earlier
        // name, not only the advertised one.
        val isNiimbotCandidate = gateway.isNiimbotDeviceName(name) || hasNiimbotService || isKnownBonded
        if (!isNiimbotCandidate) return

        synchronized(lock) {
            // Entries are keyed by the preferred address, so repeated sightings
            // replace the entry and the latest fingerprint and source win.
            discovered[preferredAddress] = NiimbotPrinterGateway.DiscoveryCandidate(
                name = name.ifBlank { "NIIMBOT" },
                address = preferredAddress,
                rawAddress = rawAddress,
                hasNiimbotFingerprint = hasNiimbotService,
                fromBleScan = isLe
            )
        }
    }
}
