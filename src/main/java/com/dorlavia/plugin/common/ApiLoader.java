/*
 * Sends form-encoded HTTPS GET and POST requests on AsyncTask worker threads and reports each
 * outcome to the one Listener given at construction. requestPost first adds the plugin's identity
 * fields to the caller's map. PostTask then turns that map into a query string with makeQuery and
 * writes it as the request body. Both tasks set the same timeouts and two custom headers taken
 * from Plugin, collect a 200 response line by line, and call onHttpSuccess; another status calls
 * onHttpError, and a thrown exception calls onHttpTimeout. The most recently constructed loader is
 * kept in a static field for getCurrentInstance.
 */
package com.dorlavia.plugin.common;

import android.app.Activity;
import android.os.AsyncTask;

import com.dorlavia.plugin.Plugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Encoding the parameters to pass the value of the post task.
 */


public class ApiLoader {
    private Activity activity;
    private ApiLoader.Listener listener;
    /**
     * Every constructor call overwrites this, so it holds only the latest loader, not one per
     * activity.
     */
    private static ApiLoader currentInstance;

    public ApiLoader(Activity activity, ApiLoader.Listener l){
        this.activity = activity;
        this.listener = l;
        currentInstance = this;
    }

    public static ApiLoader getCurrentInstance() {
        return currentInstance;
    }

    /**
     * Joins each entry as key=value, with both sides URL-encoded as UTF-8, in the map's iteration
     * order; for example {a: "x y", b: "1"} in that order gives a=x+y&b=1. An empty map gives an
     * empty string.
     */
    public String makeQuery(Map<String, String> params){
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(String key : params.keySet()){
            // The flag puts the separator before every pair except the first, so the result has no
            // leading or trailing ampersand.
            if(first){
                first = false;

            }else{
                result.append("&");
            }

            try {
                result.append(String.format("%s=%s", URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(params.get(key), "UTF-8")));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return result.toString();
    }

    public void requestGet(String url){
        new GetTask().execute(url);
    }

    /**
     * Changes the caller's map. uuid and nickname are added only when Plugin returns non-null
     * values, and device_id only when the device ID is not the literal NONE. version and platform
     * are always added, and they overwrite any caller values under those keys.
     */
    public void requestPost(String url, Map<String, String> params){

        if(Plugin.getUniquUserID() != null){
            params.put("uuid", Plugin.getUniquUserID());
        }

        if(Plugin.getUserName() != null){
            params.put("nickname", Plugin.getUserName());
        }

        if(!"NONE".equals(Plugin.getDeviceUniqueID())) {
            params.put("device_id", Plugin.getDeviceUniqueID());
        }

        params.put("version", String.valueOf(Plugin.getAppVersion()));
        params.put("platform", "AOS");

        // The map is encoded now, on the calling thread, so later changes to it do not reach this
        // request.
        new PostTask(params).execute(url);
    }

    private class GetTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("X-Dorlavia-Key", Plugin.getServiceKey());
                conn.setRequestProperty("X-Dorlavia-Id", Plugin.getAppID());

                conn.connect();

                // Only status 200 counts as success. A GET error passes a null message, while
                // PostTask passes the error body.
                if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK){
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuffer buffer = new StringBuffer();

                    String result = null;
                    // readLine drops line breaks, so a multi-line body arrives as one joined
                    // string.
                    while ((result = reader.readLine()) != null){
                        buffer.append(result);
                    }

                    reader.close();

                    listener.onHttpSuccess(buffer.toString());

                }else{
                    listener.onHttpError(null);
                }

            } catch (Exception e) {
                e.printStackTrace();

                // Any exception is reported as a timeout. This includes a malformed URL and a
                // plain http URL, which fails the cast to HttpsURLConnection.
                listener.onHttpTimeout();
            }

            return null;
        }
    }

    private class PostTask extends AsyncTask<String, String, String> {
        String query;

        /**
         * Runs on the calling thread. A null map leaves query null, and then no body is written.
         */
        public PostTask(Map<String, String> params){
            if(params != null) {
                query = makeQuery(params);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("X-Dorlavia-Key", Plugin.getServiceKey());
                conn.setRequestProperty("X-Dorlavia-Id", Plugin.getAppID());

                // getOutputStream already opens the connection, so in this case the later connect
                // call is ignored.
                if (query != null) {
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                }

                conn.connect();

                if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK){
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuffer buffer = new StringBuffer();

                    String result = null;
                    while ((result = reader.readLine()) != null){
                        buffer.append(result);
                    }

                    reader.close();

                    listener.onHttpSuccess(buffer.toString());

                }else{
                    // getErrorStream can be null when the server sent no body; an empty stream is
                    // used instead, so the loop yields an empty message rather than throwing.
                    InputStream es = conn.getErrorStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(es != null ? es : new ByteArrayInputStream(new byte[0])));
                    StringBuffer buffer = new StringBuffer();

                    String result = null;
                    while ((result = reader.readLine()) != null){
                        buffer.append(result);
                    }

                    reader.close();

                    listener.onHttpError(buffer.toString());

                }

                conn.disconnect();

            } catch (Exception e) {
                e.printStackTrace();

                listener.onHttpTimeout();
            }

            return null;
        }
    }

    /**
     * Called from the task's background thread. onHttpError receives null for GET failures and the
     * possibly empty error body for POST failures.
     */
    public interface Listener {
        void onHttpSuccess(String message);
        void onHttpError(String message);
        void onHttpTimeout();
    }
}
