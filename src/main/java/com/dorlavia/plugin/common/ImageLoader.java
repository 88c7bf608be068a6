/*
 * Downloads images over HTTPS on a fixed-size thread pool. Each decoded Bitmap, or a failure, goes
 * to the Listener on the activity's UI thread, tagged with the caller's key. The activity is held
 * weakly, and shutdown stops the pool from accepting new loads.
 */
package com.dorlavia.plugin.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public class ImageLoader {
    final static String TAG = "ImageLoader";
    ExecutorService executorService;
    private Listener listener;
    /**
     * Held weakly so a pending download does not keep the activity alive; it is dereferenced only
     * once a result is ready.
     */
    private WeakReference<Activity> activity;

    public interface Listener {
        void onImageLoaded(String key, Bitmap bm);
        void onImageFailedToLoad(String key);
    }

    public ImageLoader(Activity context, int threadNum, ImageLoader.Listener l){
        activity = new WeakReference<Activity>(context);
        listener = l;
        executorService = Executors.newFixedThreadPool(threadNum);
    }

    /**
     * Returns null when the connection, the HTTPS cast or decoding fails. Exceptions are
     * swallowed, and BitmapFactory itself returns null for data it cannot decode.
     */
    private Bitmap downloadImage(String url){
        Bitmap bm = null;

        try{
            HttpsURLConnection conn = (HttpsURLConnection) (new URL(url).openConnection());

            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            bm = BitmapFactory.decodeStream(conn.getInputStream());

        }catch (Exception e){
            e.printStackTrace();
        }

        return bm;
    }

    /**
     * Returns at once. The key is passed back unchanged so callers can match results while up to
     * threadNum downloads run in parallel.
     */
    public void load(final String key, final  String url){
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bm = downloadImage(url);

                if(bm != null){
                    activity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onImageLoaded(key, bm);
                        }
                    });
                }else{
                    activity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onImageFailedToLoad(key);
                        }
                    });
                }
            }
        });
    }

    public void shutdown(){
        executorService.shutdown();
    }
}
