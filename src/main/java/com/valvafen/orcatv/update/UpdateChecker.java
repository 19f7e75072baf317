/*
 * Asks the update URL whether the installed version is current and passes the answer on as an
 * UpdateInfo. The request body holds the fixed version string, the session user's name and the
 * device MAC. checkForUpdate blocks on the POST. A null, empty or unparsable reply goes to
 * onError; anything else becomes exactly one onUpdateChecked call.
 */
package com.valvafen.orcatv.update;

import android.util.Log;

import com.valvafen.orcatv.core.net.DeviceInfo;
import com.valvafen.orcatv.core.net.ServiceHandler;
import com.valvafen.orcatv.core.net.Urls;
import com.valvafen.orcatv.data.Session;
import com.valvafen.orcatv.data.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {

    private UpdateListener callback;

    public UpdateChecker(UpdateListener callback){
        this.callback = callback;
    }

    public void checkForUpdate() {
        // Loading Url
        String url = Urls.getUpdateUrl();
        // buildRequest calls getUsername on the session's UserInfo directly, so user info must
        // already be set in Session before this check runs.
        String requestData = buildRequest();
        ServiceHandler serviceHandler = new ServiceHandler();
        String jsonStr = serviceHandler.post(url, requestData);
        if (jsonStr == null) {
            callback.onError("No Data");
            return;
        }
        if(jsonStr.length() == 0) {
            callback.onError("JSON is empty");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            // Getting data from JSON Object
            boolean isUpdated = false;
            String message = null;
            String url_new_version = null;

            if (jsonObject.has("isUpdated"))
                isUpdated = jsonObject.getBoolean("isUpdated");
            if (jsonObject.has("msg"))
                message = jsonObject.getString("msg");
            if (jsonObject.has("url_new_version"))
                url_new_version = jsonObject.getString("url_new_version");

            // Create update info and pass it to the listener
            UpdateInfo update = new UpdateInfo(isUpdated,message,url_new_version);
            // If a key is present but of the wrong type, it throws before this point and ends in
            // "Can not parse data" instead.
            callback.onUpdateChecked(update);
        } catch (JSONException e) {
            callback.onError("Can not parse data");
        }
    }

    /**
     * Package-private, so it is reachable only from this package.
     */
    String buildRequest() {
        UserInfo userInfo = Session.INSTANCE.getUserInfo();
        JSONObject jsonObject = new JSONObject();
        try {
         jsonObject.put("current_version", "2.2.12.0-v2");
         jsonObject.put("username", userInfo.getUsername());
         jsonObject.put("device_mac", DeviceInfo.getMacAddress());
        } catch (JSONException e) {
            Log.d("UpdateWs", "Error putting data into json object :"
                  + e.getMessage());

        }
        return jsonObject.toString();
    }


}
