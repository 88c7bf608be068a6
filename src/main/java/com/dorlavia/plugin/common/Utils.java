/*
 * Stateless static helpers: keyed and plain hashes rendered as Base64 or lowercase hex, JSON field
 * lookup, screen and network queries, dp conversion, Unix time and zone offset, and copying invite
 * codes from a launch intent into Plugin.
 */
package com.dorlavia.plugin.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

import com.dorlavia.plugin.Plugin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * HMAC-SHA256 of text keyed by key, both converted to bytes with the platform default charset,
     * returned as Base64 without line breaks. Any failure, including a null argument, returns
     * null.
     */
    public static String Base64SHA256(String text, String key){
        try{
            Mac sha256 = Mac.getInstance("HmacSHA256");

            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256.init(secret_key);

            return Base64.encodeToString(sha256.doFinal(text.getBytes()), Base64.NO_WRAP);

        }catch (Exception e){
            return null;
        }
    }

    public static String MD5(String text){
        try{
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] result = digest.digest(text.getBytes());
            StringBuffer sb = new StringBuffer();

            for(int i = 0; i < result.length; ++i){
                // OR-ing with 0x100 forces three hex digits, so dropping the first keeps any
                // leading zero: byte 0x0A gives 10a, then 0a.
                sb.append(Integer.toHexString((result[i] & 0xFF) | 0x100).substring(1,3));
            }

            return sb.toString();

        }catch (NoSuchAlgorithmException e){
            return null;
        }
    }

    public static String SHA256(String text){
        String result = null;

        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(text.getBytes());
            byte[] hash = digest.digest();
            StringBuffer sb = new StringBuffer();

            for(int i = 0; i < hash.length; ++i){
                // Adding 0x100 gives the same zero padding as in MD5: byte 0x05 becomes 105 in
                // hex, then 05.
                sb.append(Integer.toString((hash[i] & 0xFF) + 0x100, 16).substring(1));
            }

            result = sb.toString();

        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the value of key as a string, or an empty string when obj is not valid JSON or lacks
     * the key.
     */
    public static Object jsonValue(String key, String obj){
        String result = "";

        try {
            JSONObject jsonObject = new JSONObject(obj);
            result = jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @SuppressLint("NewApi")
    public static Point screenSize(Activity activity){
        Display display = activity.getWindowManager().getDefaultDisplay();

        Point point = new Point();
        display.getSize(point);

        return point;
    }

    public static boolean isTablet(Activity activity){
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Dividing pixels by dots per inch gives the physical inches of each side. For example,
        // 1200 px at 200 dpi is 6 in and 1920 px at 200 dpi is 9.6 in, a diagonal of about 11.3
        // in, so that device counts as a tablet at the 7-inch threshold.
        float x = metrics.widthPixels / metrics.xdpi;
        float y = metrics.heightPixels / metrics.ydpi;

        double diagnal = Math.sqrt((x * x) + (y * y));

        return diagnal >= 7;
    }

    /**
     * True only when an active network exists and it is Wi-Fi or mobile; other network types give
     * false.
     */
    public static Boolean isNetworkState(Activity activity){
        Boolean result = false;

        ConnectivityManager manager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        if(info != null){
            if(info.getType() == ConnectivityManager.TYPE_WIFI){
                result = true;

            }else if(info.getType() == ConnectivityManager.TYPE_MOBILE){
                result = true;
            }
        }

        return result;
    }

    /**
     * The result is truncated, so 3 dp at density 2.625 gives 7.875 and then 7. Returns 0 if the
     * conversion throws.
     */
    public static int dpToPixel(Activity activity, int dp){
        float px = 0;

        try {
            px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
        }catch (Exception e){

        }

        return (int)px;
    }

    public static String currentTimeStamp() {
        long currentTimeStamp = System.currentTimeMillis() / 1000;

        return Long.toString(currentTimeStamp);
    }

    /**
     * The raw offset excludes daylight saving. A zone at UTC+9 has a raw offset of 32,400,000 ms,
     * which becomes 32400 seconds.
     */
    public static long timeOffset() {
        int gmtOffset = new GregorianCalendar().getTimeZone().getRawOffset();
        return TimeUnit.SECONDS.convert(gmtOffset, TimeUnit.MILLISECONDS);
    }

    /**
     * Acts only when the intent has both extras and a data URI. The ic and rc query parameters are
     * stored, as null when absent.
     */
    public static void inviteParse(Intent intent){
        if(intent.getExtras() != null && intent.getDataString() != null) {
            Uri uri = Uri.parse(intent.getDataString());
            Plugin.setInviteCode(uri.getQueryParameter("ic"));
            Plugin.setInviteUserRequestCode(uri.getQueryParameter("rc"));
        }
    }
}
