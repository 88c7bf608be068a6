/*
 * Declares a closeable source of Event objects: a caller registers one callback with setListener
 * and switches the source with connect and disconnect.
 */
package co.ab180.airbridge.internal.billing;

import co.ab180.airbridge.event.Event;

import java.io.Closeable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface EventSource extends Closeable {
    void setListener(Function1<? super Event, Unit> callback);

    void connect();

    void disconnect();
}
