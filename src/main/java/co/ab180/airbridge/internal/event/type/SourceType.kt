package co.ab180.airbridge.internal.event.type

/** Where an event comes from. */
enum class SourceType {
    USER,
    WEB_SDK,
    /**
     * Marks events the SDK makes itself, such as session starts.
     */
    SDK
}
