package com.android.billingclient;

import co.ab180.airbridge.AirbridgeInAppPurchase;
import co.ab180.airbridge.internal.billing.BillingClient;
import co.ab180.airbridge.internal.billing.BillingResult;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * STAND-IN for Google Play Billing, which can't be had here: it connects at once and reports no
 * purchases; a test's own call to {@link #addPurchase} adds one, which the next query reports.
 */
public class PlayBillingClient implements BillingClient {
    private static final List<AirbridgeInAppPurchase> purchases = new ArrayList<>();
    private boolean ready;

    public static synchronized void addPurchase(AirbridgeInAppPurchase purchase) {
        purchases.add(purchase);
    }

    @Override
    public void startConnection(Function1<? super BillingResult, Unit> onReady, Function0<Unit> onDisconnect) {
        ready = true;
        if (onReady != null) {
            onReady.invoke(new BillingResult(BillingResult.OK));
        }
    }

    @Override
    public void queryPurchases(Function2<? super BillingResult, ? super List<AirbridgeInAppPurchase>, Unit> callback) {
        List<AirbridgeInAppPurchase> reported;
        synchronized (PlayBillingClient.class) {
            reported = new ArrayList<>(purchases);
            purchases.clear();
        }
        callback.invoke(new BillingResult(BillingResult.OK), reported);
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void close() {
        endConnection();
    }
}
