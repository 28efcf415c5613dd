/*
 * Holds at most one transport connection together with the key it was stored under. get returns it
 * only for a matching key and forgets it once it is closed. put, invalidate and close each detach
 * the entry while holding the object lock, then close the detached connection after releasing the
 * lock.
 */
package com.cyribex.printer

class PrinterConnectionCache {
    private data class Entry(
        val key: String,
        val connection: PrinterTransportConnection,
    )

    private var active: Entry? = null

    @Synchronized
    fun get(key: String): PrinterTransportConnection? {
        val entry = active ?: return null
        if (entry.connection.isClosed) {
            active = null
            return null
        }
        // A closed entry is cleared whatever its key, but an open entry under another key stays
        // stored and null is returned.
        return entry.connection.takeIf { entry.key == key }
    }

    fun put(key: String, connection: PrinterTransportConnection) {
        val oldConnection = synchronized(this) {
            val oldEntry = active
            active = Entry(key, connection)
            // Putting the same connection again must not close it, hence the identity check.
            oldEntry?.connection?.takeIf { it !== connection }
        }
        oldConnection?.close()
    }

    fun invalidate(connection: PrinterTransportConnection) {
        val connectionToClose = synchronized(this) {
            val currentEntry = active
            // Identity match: a connection that is no longer the cached one is not closed here.
            if (currentEntry?.connection === connection) {
                active = null
                currentEntry.connection
            } else {
                null
            }
        }
        connectionToClose?.close()
    }

    fun close(key: String? = null) {
        val connectionToClose = synchronized(this) {
            val currentEntry = active
            // A null key closes whatever is cached; otherwise only an entry stored under that key
            // is closed.
            if (currentEntry != null && (key == null || currentEntry.key == key)) {
                active = null
                currentEntry.connection
            } else {
                null
            }
        }
        connectionToClose?.close()
    }
}
