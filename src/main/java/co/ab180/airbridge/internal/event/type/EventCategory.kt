package co.ab180.airbridge.internal.event.type

/** The kind of an event the SDK sends: the app's own, or one the SDK makes. */
enum class EventCategory {
    UNDEFINED,
    /**
     * Sent by SessionTracker on each foreground that starts a session.
     */
    SESSION_START,
    PUSH_TOKEN,
    IN_APP_PURCHASE
}
