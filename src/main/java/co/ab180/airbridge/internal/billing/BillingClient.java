/*
 * Declares a closeable billing connection. A caller starts it with a callback that receives a
 * BillingResult once ready and a callback for disconnects. It then asks for purchases, which come
 * back with a result through a two-argument callback, and stops with endConnection; isReady
 * reports the connection state.
 */
package co.ab180.airbridge.internal.billing;

import co.ab180.airbridge.AirbridgeInAppPurchase;

import java.io.Closeable;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public interface BillingClient extends Closeable {
    void startConnection(Function1<? super BillingResult, Unit> onReady, Function0<Unit> onDisconnect);

    void queryPurchases(Function2<? super BillingResult, ? super List<AirbridgeInAppPurchase>, Unit> callback);

    void endConnection();

    boolean isReady();

    final class DefaultImpls {
        // Each set bit of mask marks an argument left out by the caller, which then defaults to null
        public static void startConnection(BillingClient billingClient,
                                           Function1 onReady,
                                           Function0 onDisconnect, int mask, Object handler) {
            // A non-null handler marks a super call, which this helper refuses by throwing rather
            // than forwarding.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: startConnection");
            }
            billingClient.startConnection((mask & 1) != 0 ? null : onReady, (mask & 2) != 0 ? null : onDisconnect);
        }
    }
}
