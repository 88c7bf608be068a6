/*
 * Extends WebChromeClient with no overrides and keeps the Activity it is built with in a field.
 */
package com.dorlavia.plugin.view;

import android.app.Activity;
import android.webkit.WebChromeClient;

/**
 * The popup's WebChromeClient.
 */
public class PNWViewChromeClient extends WebChromeClient {
    private Activity activity;

    public PNWViewChromeClient(Activity activity) {
        this.activity = activity;
    }
}
