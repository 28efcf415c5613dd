/*
 * Reports a template removal: the updated stored data plus local and remote outcome flags.
 */
package com.cyribex.data

data class TemplateRemoveResult(
    val stored: StoredAppData,
    val removedLocal: Boolean,
    val hadRemoteTemplate: Boolean,
    val removedRemote: Boolean,
    val remoteErrorMessage: String?
)
