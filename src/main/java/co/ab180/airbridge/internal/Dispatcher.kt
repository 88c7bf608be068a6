/*
 * Turns each event into a JSON row in the EventStore, then flushes. A flush runs as a Scheduler
 * task that walks the stored rows and posts each one to /events, deleting a row only when
 * EventSender reports that the server took it. A row that fails stays, and the next flush retries
 * it, whether that flush comes from a later dispatch, from TrackingControllerImpl.start or from
 * prepareWithoutTracking.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.event.Event
import co.ab180.airbridge.internal.c0.EventSender
import co.ab180.airbridge.internal.c0.Scheduler
import co.ab180.airbridge.internal.d0.a.EventStore
import co.ab180.airbridge.internal.data.user.UserRepository
import co.ab180.airbridge.internal.event.type.EventCategory
import co.ab180.airbridge.internal.event.type.SourceType
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** Keeps each event in the event table, then sends the kept rows, deleting each one sent. */
interface Dispatcher {
    fun dispatch(category: EventCategory, source: SourceType, event: Event)

    fun flush()
}

class DispatcherImpl : Dispatcher, KoinComponent {
    override fun dispatch(category: EventCategory, source: SourceType, event: Event) {
        val user = get<UserRepository>()
        // The user is read at dispatch time, so a later change to the user does not alter this
        // event; org.json omits keys whose value is null, such as a missing action or label.
        val body = JSONObject()
            .put("eventType", category.name)
            .put("source", source.name)
            .put("category", event.category)
            .put("action", event.action)
            .put("label", event.label)
            .put("value", event.value)
            .put("semanticAttributes", event.semanticAttributes?.let { JSONObject(it) })
            .put("customAttributes", event.customAttributes?.let { JSONObject(it) })
            .put("timestamp", System.currentTimeMillis())
            .put("user", JSONObject()
                .put("id", user.id)
                .put("email", user.email)
                .put("phone", user.phone)
                .put("attributes", JSONObject(user.attributes))
                .put("metadata", JSONObject(user.metadata)))
        // The row is stored before any send is attempted, so a failed post loses nothing.
        get<EventStore>().insert(body.toString())
        flush()
    }

    override fun flush() {
        val store = get<EventStore>()
        val sender = get<EventSender>()
        // The rows are read inside the task, so the flush covers everything inserted up to the
        // moment it runs.
        get<Scheduler>().execute {
            for ((id, body) in store.pending()) {
                // A false result keeps the row, and the loop goes on with the next row, so one
                // failure does not hold back later rows.
                if (sender.send("/events", JSONObject(body))) {
                    store.delete(id)
                }
            }
        }
    }
}
