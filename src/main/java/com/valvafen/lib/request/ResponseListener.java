package com.valvafen.lib.request;

import com.valvafen.net.api.ApiResponse;

/**
 * Receives the outcome of a request: a response with its code and message, or an error code when
 * the answer could not be read.
 */
public interface ResponseListener {

    int PARSE_ERROR = -1;

    void onResponse(ApiResponse response);

    void onError(int statusCode);

    /**
     * The form the screens implement.
     */
    interface ResponseCallback extends ResponseListener {
    }
}
