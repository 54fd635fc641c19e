/*
 * Common contract for queued items: each one exposes its start frame.
 */
package de.valnevel.metronomenext.audio

interface QueuedEvent {
    val startFrame: Long
}
