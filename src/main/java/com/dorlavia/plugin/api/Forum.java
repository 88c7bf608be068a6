/*
 * Fetches forum threads and reports them under the tag "FORUM_THREAD" to the listener, or to
 * Plugin.sendMessage when the listener is null. The loader's listener is set up first. The request
 * then carries the optional language and section, the limit, ts and a hash, and the reply arrives
 * later through the listener.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Forum {
    public static void thread(String section, int limit, OnSendMessageListener callback){
        var loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String str) {

                if(callback == null){
                    Plugin.sendMessage("FORUM_THREAD", "success", Utils.jsonValue("value", str).toString());
                }else{
                    callback.onSendMessage("FORUM_THREAD", "success", Utils.jsonValue("value", str).toString());
                }
            }

            @Override
            public void onHttpError(String errorString) {

                if(callback == null){
                    Plugin.sendMessage("FORUM_THREAD", "fail", String.valueOf(Utils.jsonValue("message", errorString)));
                }else{
                    callback.onSendMessage("FORUM_THREAD", "fail", String.valueOf(Utils.jsonValue("message", errorString)));
                }
            }

            @Override
            public void onHttpTimeout() {

                if(callback == null){
                    Plugin.sendMessage("FORUM_THREAD", "fail", "timeout");
                }else{
                    callback.onSendMessage("FORUM_THREAD", "fail", "timeout");
                }
            }
        });

        String nowTimestamp = Utils.currentTimeStamp();
        Map<String,String> param = new HashMap<String, String>();
        // language and section are left out entirely when null, rather than sent as empty values.
        if( Plugin.getLanguage() != null ) {
            param.put("language", Plugin.getLanguage());
        }
        if(section != null){
            param.put("section", section);
        }
        // limit is always sent as its decimal string with no range check here, so 0 or a negative
        // value goes out as given.
        param.put("limit", String.valueOf(limit));
        param.put("ts", nowTimestamp);
        // hash (SHA256 - App ID + Service Key + Unique Login ID + ts)
        String strSrc = String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), nowTimestamp);
        // The hash covers only app ID, service key, user ID and ts; language, section and limit
        // are not part of it.
        param.put("hash", Utils.Base64SHA256(strSrc, Plugin.getSecretKey()));

        loader.requestPost("https://api.dorlavia.com/v3/forum/thread", param);
    }
}
