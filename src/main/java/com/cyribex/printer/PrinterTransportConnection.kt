/*
 * Bundles input and output streams with a description and a close callback, and makes closing
 * idempotent.
 */
package com.cyribex.printer

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

class PrinterTransportConnection(
    val input: InputStream,
    val output: OutputStream,
    val description: String,
    private val closeTransport: () -> Unit,
) : Closeable {
    private val closed = AtomicBoolean(false)

    val isClosed: Boolean
        get() = closed.get()

    override fun close() {
        // compareAndSet lets only the first close call run the callback, even across threads;
        // later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            closeTransport()
        }
    }
}
