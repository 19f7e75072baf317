package com.valvafen.orcatv.core.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Every backend URL, built from the one base in the system property "orcatv.server".
 */
public class Urls {

    private Urls() {
    }

    public static String getBaseUrl() {
        String base = System.getProperty("orcatv.server", "http://127.0.0.1:8080/");
        return base.endsWith("/") ? base : base + "/";
    }

    public static String getAuthUrl() {
        return getBaseUrl() + "auth";
    }

    public static String getActivationUrl() {
        return getBaseUrl() + "activation";
    }

    public static String getUpdateUrl() {
        return getBaseUrl() + "update";
    }

    public static String getPageUrl(String route, int page, Map<String, String> params) {
        StringBuilder url = new StringBuilder(getBaseUrl() + "catalog/" + route + "?page=" + page);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                url.append('&').append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            }
        }
        return url.toString();
    }

    public static String getFilteredPageUrl(String route, int page, String word) {
        return getBaseUrl() + "catalog/" + route + "/search?page=" + page + "&q=" + encode(word);
    }

    public static String getMovieDetailsUrl(String route, String id) {
        return getBaseUrl() + "catalog/" + route + "/" + encode(id);
    }

    public static String getSerieDetailsUrl(String route, String id) {
        return getBaseUrl() + "catalog/" + route + "/" + encode(id) + "/seasons";
    }

    public static String getVodSourcesUrl() {
        return getBaseUrl() + "vod/sources";
    }

    public static String getChannelsUrl() {
        return getBaseUrl() + "channels";
    }

    public static String getEpgUrl(String channelId) {
        return getBaseUrl() + "epg/" + encode(channelId);
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
