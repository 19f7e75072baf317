/*
 * Sends a stored code to the activation URL, together with the device MAC addresses and the fixed
 * version string, and reports the outcome from the reply's result field. A result of 1 leads to
 * notifySuccess. Any other result calls notifyError with the server's msg and code 404, then
 * notifyFailure. A reply that isn't valid JSON, or lacks the fields that are read, leads to
 * notifyParseError.
 */
package com.valvafen.orcatv.auth;

import org.json.JSONException;
import org.json.JSONObject;

import com.valvafen.lib.request.ResponseListener;
import com.valvafen.orcatv.core.net.DeviceInfo;
import com.valvafen.orcatv.core.net.Urls;
import com.valvafen.orcatv.core.request.base.BaseRequest;

public class TvListRequest extends BaseRequest {


    public TvListRequest(ResponseListener responseListener) {
        super(responseListener);
    }

    @Override
    protected String getUrl() {

        return Urls.getActivationUrl();
    }

    @Override
    protected String buildBody() {
        JSONObject json = new JSONObject();

        try {
            // If restore returns null, JSONObject.put removes the key, so the body then has no
            // activeCode.
            json.put("activeCode",restore("CODE"));
            json.put("macaddress", DeviceInfo.getMacAddress());
            json.put("version", "2.2.12.0-v2");
            // Ethernet device MAC address
            json.put("macaddress_ethernet", DeviceInfo.getEthernetMacAddress());
        } catch (JSONException e) {
            logger.log("Can not create a json for requesting tv list, check token! :" + e.getMessage());
        }
        logger.log("Sending: " + json.toString());
        return json.toString();
    }

    @Override
    protected void onResponse(String response) {
        logger.log(response);

        try {
            JSONObject jsonObject = new JSONObject(response);
            int result = jsonObject.getInt("result");
            // If a failing reply has no "msg", the getString call throws, and the result is a
            // parse error rather than the error and failure pair.
            if (result != 1) {
                String msg = jsonObject.getString("msg");
                notifyError(msg,404);
                notifyFailure();
            } else {
                notifySuccess();
            }
        } catch (JSONException e) {
            notifyParseError();
        }
    }

    @Override
    protected String getTitle() {
        return "Longing in";
    }
}
