/*
 * Sends an access event to the remote API and reports the outcome under the tag "ACCESS_EVENT", to
 * the given listener or, when it is null, through Plugin.sendMessage. The ApiLoader listener is
 * built first and receives the result after requestPost gets a response. The request fields are
 * read from static Plugin state: invite data, app ID, service key, user ID and secret key.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Access {
    public static void event(OnSendMessageListener callback){
        var loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String str) {
                // A successful event clears both invite values in Plugin, so a later call sends
                // neither invite field.
                Plugin.setInviteCode(null);
                Plugin.setInviteUserRequestCode(null);

                if(callback == null) {
                    Plugin.sendMessage("ACCESS_EVENT", "success", Utils.jsonValue("value", str).toString());
                }else{
                    callback.onSendMessage("ACCESS_EVENT", "success", Utils.jsonValue("value", str).toString());
                }
            }

            @Override
            public void onHttpError(String errorString) {
                if(callback == null) {
                    Plugin.sendMessage("ACCESS_EVENT", "fail", String.valueOf(Utils.jsonValue("message", errorString)));
                }else{
                    callback.onSendMessage("ACCESS_EVENT", "fail", String.valueOf(Utils.jsonValue("message", errorString)));
                }
            }
            
            @Override
            public void onHttpTimeout() {
				if(callback == null) {
					Plugin.sendMessage("ACCESS_EVENT", "fail", "timeout");
				}else{
					callback.onSendMessage("ACCESS_EVENT", "fail", "timeout");
				}
			}
        });

        // One clock reading feeds both the ts field and the hash source; reading the clock twice
        // could make them disagree.
        String nowTimestamp = Utils.currentTimeStamp();
        Map<String,String> param = new HashMap<String, String>();

        if( Plugin.getInviteCode() != null ){
            param.put("invite_code", Plugin.getInviteCode());
            // The request code is sent only together with an invite code; with no invite code it
            // is left out even if it is set.
            if( Plugin.getInviteUserRequestCode() != null ){
                param.put("invite_user_request_code", Plugin.getInviteUserRequestCode());
            }
        }

        param.put("ts", nowTimestamp);
        // hash (SHA256 - App ID + Service Key + Unique_user_id + ts)
        String strSrc = String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), nowTimestamp);
        // Utils.Base64SHA256 gets the concatenation above and Plugin's secret key; the invite
        // fields are not part of the hash.
        param.put("hash", Utils.Base64SHA256(strSrc, Plugin.getSecretKey()));
        
        loader.requestPost("https://api.dorlavia.com/v4/access/event", param);
    }
}
