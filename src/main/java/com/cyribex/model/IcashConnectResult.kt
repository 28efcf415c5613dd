/*
 * Bundles one IcashSessionData with its list of StoreInfo as a single result.
 */
package com.cyribex.model

data class IcashConnectResult(
    val session: IcashSessionData,
    val stores: List<StoreInfo>
)
