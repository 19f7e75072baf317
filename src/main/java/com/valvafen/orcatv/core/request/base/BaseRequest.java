package com.valvafen.orcatv.core.request.base;

import android.util.Log;

import com.valvafen.lib.request.ResponseListener;
import com.valvafen.net.api.ApiResponse;
import com.valvafen.orcatv.core.net.ServiceHandler;

import io.paperdb.Paper;

/**
 * A JSON request: posts buildBody() to getUrl() and hands the reply to onResponse, which reports
 * the outcome to the listener through the notify methods. Blocking: run it off the main thread.
 */
public abstract class BaseRequest {

    protected final Logger logger = new Logger(getClass().getSimpleName());
    private final ResponseListener listener;

    protected BaseRequest(ResponseListener listener) {
        this.listener = listener;
    }

    protected abstract String getUrl();

    protected abstract String buildBody();

    protected abstract void onResponse(String response);

    protected abstract String getTitle();

    public void send() {
        String response = new ServiceHandler().post(getUrl(), buildBody());
        if (response == null) {
            logger.log(getTitle() + ": no answer");
            notifyFailure();
            return;
        }
        onResponse(response);
    }

    protected void store(String key, Object value) {
        Paper.book().write(key, value);
    }

    protected <T> T restore(String key) {
        return Paper.book().read(key);
    }

    protected void notifySuccess() {
        listener.onResponse(new ApiResponse(1, getTitle()));
    }

    protected void notifyError(String message, int code) {
        listener.onResponse(new ApiResponse(code, message));
    }

    protected void notifyFailure() {
        listener.onResponse(new ApiResponse(2, getTitle() + " failed"));
    }

    protected void notifyParseError() {
        listener.onError(ResponseListener.PARSE_ERROR);
    }

    public static class Logger {
        private final String tag;

        Logger(String tag) {
            this.tag = tag;
        }

        public void log(String message) {
            Log.d(tag, message);
        }
    }
}
