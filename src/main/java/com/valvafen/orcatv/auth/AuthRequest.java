/*
 * Authenticates the device against the auth URL and turns the server's reply into stored session
 * data. buildBody describes the device as JSON: MAC addresses, a fixed version string, build model
 * and release, SDK level, the calling UID, the Firebase token, and, when Bluetooth exists, the
 * adapter name. onResponse reads the JSON reply and takes one of three paths. A result of 5
 * reports an update URL with code 405, any other result but 1 reports the message with 403, and 1
 * stores user info and both tokens before signalling success.
 */
package com.valvafen.orcatv.auth;

import android.bluetooth.BluetoothAdapter;
import android.os.Binder;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valvafen.lib.request.ResponseListener;
import com.valvafen.orcatv.core.net.DeviceInfo;
import com.valvafen.orcatv.core.net.Urls;
import com.valvafen.orcatv.core.request.base.BaseRequest;
import com.valvafen.orcatv.data.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthRequest extends BaseRequest {

    public AuthRequest(ResponseListener responseListener) {
        super(responseListener);
    }

    @Override
    protected String getUrl() {
        logger.log("Requesting url: " + Urls.getAuthUrl());
        return Urls.getAuthUrl();
    }

    @Override
    protected String buildBody() {
        // getDefaultAdapter returns null on hardware without Bluetooth, and the check further down
        // uses that to decide whether deviceName can be sent.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("macaddress", DeviceInfo.getMacAddress());
            // The same fixed version string is sent by the activation and update requests.
            jsonObject.put("version", "2.2.12.0-v2");
            // Device model
            jsonObject.put("deviceModel", Build.MODEL);
            jsonObject.put("UID", Binder.getCallingUid());
            jsonObject.put("androidVersion", Build.VERSION.RELEASE);
            // Device SDK API
            jsonObject.put("deviceSdkApi", Build.VERSION.SDK_INT);
            // Firebase token
            jsonObject.put("firebase_token", FirebaseInstanceId.getInstance().getToken());
            // Ethernet device MAC address
            jsonObject.put("macaddress_ethernet", DeviceInfo.getEthernetMacAddress());
            // deviceBrand is written the same way in both branches, so only deviceName depends on
            // the adapter being present.
            if (mBluetoothAdapter == null) {
                jsonObject.put("deviceBrand",
                        Build.BRAND + " " + Build.PRODUCT);
            } else {
                // Device local Bluetooth name
                jsonObject.put("deviceName", mBluetoothAdapter.getName());
                // Device brand
                jsonObject.put("deviceBrand",
                        Build.BRAND + " " + Build.PRODUCT);
            }

        } catch (JSONException e) {
            // A failed put stops filling at that key, and the body still goes out with whatever
            // keys were added before it.
            logger.log("Error putting mac into json object :"
                    + e.getMessage());
        }
        return jsonObject.toString();
    }

    @Override
    protected void onResponse(String response) {
        try {
            logger.log("login:" + response);
            JSONObject jsonObject = new JSONObject(response);
            int result = jsonObject.getInt("result");
            // msg is read before result is checked, so a reply without "msg" becomes a parse error
            // even when result is 5.
            String msg = jsonObject.getString("msg");
            // Result 5 puts the new APK's URL in the error message slot, and code 405 lets the
            // listener tell it apart from a plain auth failure.
            if (result == 5) {
                logger.log("Updating apk");
                logger.log(response);

                notifyError(jsonObject.getString("url_new_apk"),405);
                return;
            }
            // Any code other than 1 or 5, for example 0, sends the server's msg out with code 403
            // and stores nothing.
            if (result != 1) {
                logger.log("Error Auth: " + msg);
                notifyError(msg,403);
                return;
            }
            String username = jsonObject.getString("username");
            // The key really contains a space, "expire date".
            String expireDate = jsonObject.getString("expire date");
            UserInfo.Builder userInfoBuilder = new UserInfo.Builder();
            userInfoBuilder.username(username)
                    .message(msg)
                    .expireDate(expireDate)
                    .macAddress(DeviceInfo.getMacAddress());
            // User info is stored before the tokens are read, so a reply missing access_token
            // leaves UserInfo stored but no tokens, and it ends as a parse error.
            store("OPTIONS", userInfoBuilder.build());

            String token = jsonObject.getString("access_token");

            String tknRefresh = jsonObject.getString("refresh_token");
            logger.log("Token received");
            logger.log("Refresh token received");
            logger.log("username: " + username);
            logger.log("mac: " + DeviceInfo.getEthernetMacAddress());

            // Both tokens are stored before notifySuccess is called.
            store("tkn", token);
            store("refresh_tkn", tknRefresh);
            notifySuccess();
        } catch (JSONException e) {
            e.printStackTrace();
            notifyParseError();
        }
    }

    @Override
    protected String getTitle() {
        return "Authentication";
    }
}
