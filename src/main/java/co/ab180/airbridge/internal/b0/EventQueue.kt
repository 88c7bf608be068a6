package co.ab180.airbridge.internal.b0

/** The in-memory queue of events; the event table holds them instead, so it holds nothing. */
interface EventQueue

/**
 * An empty class; events go through the event table by way of Dispatcher.
 */
class EventQueueImpl : EventQueue
