/*
 * Shows a full-window dialog holding a WebView that signs in to web pages by POSTing a signed
 * query string. The constructor first builds the window and sizes the content from the screen,
 * then configures the WebView inside the inflated layout. That order matters: setWebSettings reads
 * the size computed in setContentView and looks up views that exist only after the content is set.
 * Each open method builds the shared query with getPageQueryString, adds a service name and any
 * extra fields, and posts it to a fixed auth path under the app ID; openAppleID instead loads the
 * given URL. The close button and page callbacks in PNWViewClient dismiss the dialog.
 */
package com.dorlavia.plugin.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.R;
import com.dorlavia.plugin.common.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class PNWView extends Dialog {
    Activity activity;
    View view;
    WebView webView;
    /**
     * Points at this dialog so the close listener and PNWViewClient can dismiss it.
     */
    Dialog dialog;

    int screenHeight;
    int screenWidth;
    int viewHeight;
    int viewWidth;

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    };

    public PNWView(Activity activity) {
        super(activity);
        dialog = this;
        this.activity = activity;

        setLayout();
        setWebSettings();

        findViewById(R.id.dorlavia_webview_btn_close).setOnClickListener(closeClickListener);
    }

    /**
     * Android throws if requestFeature is called after content is added, so the title bar is
     * removed here, before setContentView runs at the end.
     */
    void setLayout(){
        LinearLayout layout = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With a non-null root, inflate attaches the layout's contents to that root and returns
        // it, so view is the transparent LinearLayout.
        view = layoutInflater.inflate(R.layout.dorlavia_webview, layout);
        layout.setLayoutParams(params);
        layout.setBackgroundColor(Color.parseColor("#00000000"));

        Window window = getWindow();

        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        // Not touch-modal lets touches outside this window reach the windows behind it.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Copies the activity's current system UI visibility, so bars hidden or shown there keep
        // that state while the dialog is up.
        window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getWindowSystemUiVisibility());
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setContentView();
    }
    /**
     * In landscape, the width starts at 90% of the screen and the height at half the width, and
     * the width drops by ten points of the screen at a time until the height fits. For 2000x850,
     * 1800x900 does not fit and 1600x800 does. In portrait the size is 90% of the width by 80% of
     * the height, so 1080x1920 gives 972x1536. The view is then centred, with 50 dp added to its
     * height for the vertical centring.
     */
    void setContentView() {
        Point point = Utils.screenSize(activity);

        int screenWidth = point.x;
        int screenHeight = point.y;

        double multiWidth = 0.90;

        if(screenWidth > screenHeight) {
            multiWidth = 0.90;
            viewWidth = (int)Math.ceil(screenWidth * multiWidth);
            // viewWidth / 2 is integer division, so ceil changes nothing, and an odd width such as
            // 1801 gives 900.
            viewHeight = (int)Math.ceil(viewWidth / 2);

            // shrink the width until a 2:1 view fits the screen height
            while(viewHeight >= screenHeight) {
                multiWidth = multiWidth - 0.10;
                viewWidth = (int)Math.ceil(screenWidth * multiWidth);
                viewHeight = (int)Math.ceil(viewWidth / 2);
            }
        }
        else {
            viewWidth = (int)Math.ceil(screenWidth * 0.90);
            viewHeight = (int)Math.ceil(screenHeight * 0.80);
        }

        // The gaps are halved with integer division before ceil, so an odd gap rounds down by half
        // a pixel.
        view.setX((int)Math.ceil(((screenWidth - viewWidth) / 2)));
        view.setY((int)Math.ceil(((screenHeight - (viewHeight + Utils.dpToPixel(activity, 50))) / 2)));

        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Requires setContentView to have run first: the views come from the inflated layout, and the
     * frame is sized to the computed viewWidth by viewHeight.
     */
    void setWebSettings() {
        ProgressBar progressBar = findViewById(R.id.dorlavia_webview_progressbar);
        progressBar.setVisibility(ProgressBar.VISIBLE);

        FrameLayout frame = findViewById(R.id.dorlavia_webview_frame);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewWidth, viewHeight);
        frame.setLayoutParams(params);

        webView = findViewById(R.id.dorlavia_webview);
        // The client shows the progress bar while pages load and dismisses this dialog on certain
        // finished URLs.
        webView.setWebViewClient(new PNWViewClient(dialog, progressBar));
        webView.setWebChromeClient(new PNWViewChromeClient(activity));
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Loads bypass the cache, so each open fetches the pages again.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setTextZoom(100);
    }

    /**
     * Fields are appended in a fixed order, each value URL-encoded as UTF-8, and nickname is
     * included only when set. The hash is the Base64 HMAC-SHA256 of the app ID, service key, user
     * ID and Unix timestamp, concatenated in that order and keyed by the secret key. ts carries
     * the same timestamp used in the hash, and service names the page to open.
     */
    String getPageQueryString(String service){
        // Supplies device_country from the current network's country code.
        TelephonyManager manager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);

        String timeStamp = Utils.currentTimeStamp();
        String sourceKey = String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), timeStamp);
        String hash = Utils.Base64SHA256(sourceKey, Plugin.getSecretKey());

        StringBuilder builder = new StringBuilder();

        try {
            builder.append(String.format("id=%s", URLEncoder.encode(Plugin.getAppID(), "UTF-8")));
            builder.append(String.format("&uuid=%s", URLEncoder.encode(Plugin.getUniquUserID(), "UTF-8")));
            if (Plugin.getUserName() != null) {
                builder.append(String.format("&nickname=%s", URLEncoder.encode(Plugin.getUserName(), "UTF-8")));
            }
            builder.append(String.format("&language=%s", URLEncoder.encode(Plugin.getLanguage(), "UTF-8")));
            builder.append(String.format("&ts=%s", URLEncoder.encode(timeStamp, "UTF-8")));
            builder.append(String.format("&hash=%s", URLEncoder.encode(hash, "UTF-8")));
            builder.append(String.format("&version=%s", URLEncoder.encode(String.valueOf(Plugin.getAppVersion()), "UTF-8")));
            builder.append(String.format("&platform=%s", URLEncoder.encode("AOS", "UTF-8")));
            builder.append(String.format("&device_country=%s", URLEncoder.encode(manager.getNetworkCountryIso(), "UTF-8")));
            builder.append(String.format("&device_brand=%s", URLEncoder.encode(Build.BRAND, "UTF-8")));
            builder.append(String.format("&device_model=%s", URLEncoder.encode(Build.MODEL, "UTF-8")));
            builder.append(String.format("&device_version=%s", URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8")));
            builder.append(String.format("&device_version_sdk=%s", URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT), "UTF-8")));
            builder.append(String.format("&service=%s", URLEncoder.encode(service, "UTF-8")));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return builder.toString();
    }

    public void openAppleID(String url){
        webView.loadUrl(url);
    }

    public void openBanner(){
        String pageQueryString = getPageQueryString("home");
        String pageBaseUrl = String.format("%s/%s/bridge/auth_v4", "https://forum.dorlavia.com", Plugin.getAppID());

        // The query is the POST body, converted with the platform default charset; after URL
        // encoding every character is ASCII.
        webView.postUrl(pageBaseUrl, pageQueryString.getBytes());
    }

    public void openForum() {
        String pageQueryString = getPageQueryString("forum");
        String pageBaseUrl = String.format("%s/%s/bridge/auth_v4", "https://forum.dorlavia.com", Plugin.getAppID());

        webView.postUrl(pageBaseUrl, pageQueryString.getBytes());
    }

    public void openForumView(String articleURL){
        StringBuilder builder = new StringBuilder(getPageQueryString("forum_view"));

        try {
            // The article URL is appended as one more encoded field after the shared query.
            builder.append(String.format("&url=%s", URLEncoder.encode(articleURL, "UTF-8")));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String pageBaseUrl = String.format("%s/%s/bridge/auth_v4", "https://forum.dorlavia.com", Plugin.getAppID());
        webView.postUrl(pageBaseUrl, builder.toString().getBytes());
    }

    /**
     * Each extra entry adds its key to the ext_keys[] list and its value under ext_ plus the
     * encoded key, so {level: 5} gives &ext_keys[]=level&ext_level=5. Help-desk pages are posted
     * to a different host from the forum pages.
     */
    public void openHelpDesk(HashMap<String, String> extraDataDic){
        StringBuilder builder = new StringBuilder(getPageQueryString("support"));

        if(extraDataDic != null){
            for(String key : extraDataDic.keySet()) {
                try {
                    builder.append(String.format("&ext_keys[]=%s", URLEncoder.encode(key, "UTF-8")));
                    builder.append(String.format("&ext_%s=%s", URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(extraDataDic.get(key), "UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        String pageBaseUrl = String.format("%s/%s/bridge/auth_v4", "https://help.dorlavia.com", Plugin.getAppID());

        webView.postUrl(pageBaseUrl, builder.toString().getBytes());
    }
}
