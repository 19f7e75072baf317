package com.valvafen.orcatv.data.activation;

import com.valvafen.lib.request.ResponseListener;
import com.valvafen.net.api.ApiResponse;
import com.valvafen.orcatv.auth.TvListRequest;

import io.paperdb.Paper;

/**
 * Sends an activation code: stores it under "CODE", where TvListRequest reads it, and runs that
 * request. Blocking: call activate() off the main thread.
 */
public class ActivationClient {

    private final String code;
    private boolean retryEnabled = true;
    private ResponseListener.ResponseCallback callback;

    public ActivationClient(String code) {
        this.code = code;
    }

    /**
     * With retry, a request that got no answer from the server is sent once more before the
     * failure is reported.
     */
    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public void setCallback(ResponseListener.ResponseCallback callback) {
        this.callback = callback;
    }

    public void activate() {
        Paper.book().write("CODE", code);
        int attempts = retryEnabled ? 2 : 1;
        for (int i = 1; i <= attempts && !Thread.currentThread().isInterrupted(); i++) {
            final boolean last = i == attempts;
            final boolean[] answered = {false};
            new TvListRequest(new ResponseListener() {
                @Override
                public void onResponse(ApiResponse response) {
                    // Code 2 alone means no answer; after an answer it only follows a refusal.
                    answered[0] |= response.getCode() != 2;
                    if (answered[0] || last) {
                        callback.onResponse(response);
                    }
                }

                @Override
                public void onError(int statusCode) {
                    answered[0] = true;
                    callback.onError(statusCode);
                }
            }).send();
            if (answered[0]) {
                return;
            }
        }
    }
}
