package com.bridador.tv

import org.json.JSONArray
import org.json.JSONObject
import org.matomo.sdk.dispatcher.Event
import org.matomo.sdk.dispatcher.Packet
import org.matomo.sdk.dispatcher.PacketFactory

/**
 * Build POST packets (Matomo Bulk Tracking) for the queued events.
 * Each packet body is `{"requests": [<query1>, <query2>, ...]}`,
 * one entry per event's `encodedQuery`.
 */
internal class PostTrackingPackets(
    private val endpoint: String,
) : PacketFactory(endpoint) {
    override fun buildPackets(events: List<Event>): List<Packet> = try {
        events.chunked(BULK_SIZE).map { chunk ->
            val payload = JSONObject().apply {
                put("requests", JSONArray().apply {
                    chunk.forEach { event -> put(event.encodedQuery) }
                })
            }
            Packet(endpoint, payload, chunk.size)
        }
    } catch (_: Exception) {
        emptyList()
    } catch (_: LinkageError) {
        emptyList()
    }

    private companion object {
        /** Maximum number of events per bulk request body. */
        const val BULK_SIZE = 20
    }
}
