package com.valvafen.orcatv.catalog;

import com.valvafen.orcatv.core.net.ServiceHandler;
import com.valvafen.orcatv.core.net.Urls;
import com.valvafen.orcatv.data.model.MovieDetails;
import com.valvafen.orcatv.data.model.Subtitle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one movie's details (blocking: call it off the main thread) and hands them to the
 * listener.
 */
public class MovieDetailsLoader {
    private final MovieDetailsListener callback;

    public MovieDetailsLoader(MovieDetailsListener callback) {
        this.callback = callback;
    }

    public void loadMovieDetails(String route, String id) {
        String response = new ServiceHandler().get(Urls.getMovieDetailsUrl(route, id));
        if (response == null || response.length() == 0) {
            callback.onError("No Data");
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            List<String> categories = new ArrayList<>();
            JSONArray categoriesJson = json.optJSONArray("categories");
            for (int i = 0; categoriesJson != null && i < categoriesJson.length(); i++) {
                categories.add(categoriesJson.getString(i));
            }
            List<Subtitle> subtitles = new ArrayList<>();
            JSONArray subtitlesJson = json.optJSONArray("subtitles");
            for (int i = 0; subtitlesJson != null && i < subtitlesJson.length(); i++) {
                JSONObject subtitle = subtitlesJson.getJSONObject(i);
                subtitles.add(new Subtitle(subtitle.getString("name"), subtitle.getString("url")));
            }
            callback.onDetailsLoaded(new MovieDetails(json.getString("title"), json.optString("year"),
                    json.optString("duration"), categories, json.optString("rating"),
                    json.optString("description"), json.optString("cover", null), json.getString("link"),
                    json.optString("trailer"), subtitles));
        } catch (JSONException e) {
            callback.onError("Can not parse data");
        }
    }
}
