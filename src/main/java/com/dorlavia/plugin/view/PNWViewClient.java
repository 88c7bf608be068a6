/*
 * Steers navigation inside the dialog's WebView and toggles its progress bar. Certain finished
 * URLs are turned into messages sent through Plugin.unitySendMessage before the dialog is
 * dismissed. Web and custom-scheme links stay in the WebView, and any other scheme is handed to
 * the system as a view intent.
 */
package com.dorlavia.plugin.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dorlavia.plugin.Plugin;
import com.safedk.android.utils.Logger;

public class PNWViewClient extends WebViewClient {
    private Dialog dialog;
    private ProgressBar progressBar;

    public PNWViewClient(Dialog dialog, ProgressBar progressBar){
        this.dialog = dialog;
        this.progressBar = progressBar;
    }

    /**
     * Returns true in both branches, so the WebView never loads the URL by itself; web and
     * custom-scheme links are reloaded here after its cache is cleared.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);

        if(uri.getScheme().equals("http") || uri.getScheme().equals("https") || uri.getScheme().contains("dorlavia")){
            view.clearCache(true);
            view.loadUrl(url);

        }else{
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                safedkStartActivity(view.getContext(), intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        if(progressBar != null){
            progressBar.setVisibility(ProgressBar.VISIBLE);
            progressBar.bringToFront();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        // On a load error the bundled local page is shown instead.
        view.clearCache(true);
        view.loadUrl("file:///android_asset/www/index.html");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if(progressBar != null){
            progressBar.setVisibility(ProgressBar.INVISIBLE);
        }

        final Uri uri = Uri.parse(url);

        // A path containing /apple/done sends the token only when status contains success, but
        // dismisses the dialog either way. A custom-scheme URL with /callback in its path forwards
        // its code and then dismisses.
        if(uri.getPath() != null && uri.getPath().contains("/apple/done")){
            if(uri.getQueryParameter("status").contains("success")){
                Plugin.unitySendMessage("OnSendMessageAppleID", uri.getQueryParameter("token"));
            }

            dialog.dismiss();

        }else if(uri.getScheme().contains("dorlavia") && uri.getPath() != null && uri.getPath().contains("/callback")){
            Plugin.unitySendMessage("OnPopupWindowCallbackCode", uri.getQueryParameter("code"));

            dialog.dismiss();
        }
    }

    /**
     * Does nothing when the intent is null; otherwise starts it from the given context.
     */
    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
