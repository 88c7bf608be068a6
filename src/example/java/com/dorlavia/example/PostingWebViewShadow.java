package com.dorlavia.example;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView loads nothing and does not record postUrl: this shadow keeps the URL and
 * the body that the popup's WebView was asked to post.
 */
@Implements(WebView.class)
public class PostingWebViewShadow extends ShadowWebView {
    public String postedUrl;
    public String postedBody;

    /**
     * Only the last post is kept; a later post replaces both fields. The body is decoded with the
     * default charset.
     */
    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedBody = new String(postData);
    }
}
