/*
 * Wraps Matomo's event cache so that every call runs through matomoOr with a fallback value, and
 * trims the in-memory queue after add and requeue.
 */
package com.bridador.tv

import org.matomo.sdk.dispatcher.Event
import org.matomo.sdk.dispatcher.EventCache
import org.matomo.sdk.dispatcher.EventDiskCache

/**
 * The analytics queue with a fixed bound: past [LIMIT] queued hits the oldest are dropped. Like the
 * rest of analytics, a failure here never reaches the app.
 */
internal class BoundedMatomoCache(disk: EventDiskCache) : EventCache(disk) {
    override fun add(event: Event) = matomoOr(Unit) {
        synchronized(this) {
            super.add(event)
            // Done under the same lock as the insert, so no other add can slip in between; at 501
            // queued, one removal brings the queue back to 500.
            while (queue.size > LIMIT) queue.removeFirst()
        }
    }

    override fun requeue(events: MutableList<Event>) = matomoOr(Unit) {
        synchronized(this) {
            super.requeue(events)
            while (queue.size > LIMIT) queue.removeFirst()
        }
    }

    override fun drainTo(out: MutableList<Event>) = matomoOr(Unit) { super.drainTo(out) }
    override fun updateState(online: Boolean) = matomoOr(false) { super.updateState(online) }
    override fun isEmpty() = matomoOr(true) { super.isEmpty() }

    private companion object {
        const val LIMIT = 500
    }
}
