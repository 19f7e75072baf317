/*
 * Fetches a series' seasons and episodes with the session token and delivers them as a SeasonList.
 * loadSerieDetails runs to completion on the calling thread and calls exactly one callback method
 * before it returns. A null or empty response, or one that can't be parsed, goes to onError with a
 * fixed message. Season entries are parsed strictly, so one broken season fails the whole load,
 * while a broken episode is only skipped.
 */
package com.valvafen.orcatv.catalog;

import android.util.Log;

import com.valvafen.orcatv.core.net.ServiceHandler;
import com.valvafen.orcatv.core.net.Urls;
import com.valvafen.orcatv.data.Session;
import com.valvafen.orcatv.data.model.Episode;
import com.valvafen.orcatv.data.model.Season;
import com.valvafen.orcatv.data.model.SeasonList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SerieDetailsLoader {
    private SerieDetailsListener callback;





    public SerieDetailsLoader (SerieDetailsListener callback) {
        this.callback = callback;
    }

    public void loadSerieDetails(String route, String id) {
        String url = Urls.getSerieDetailsUrl(route, id);
        Log.d("SerieDetails", "getSerieDetails: " + url );
        // The token comes from the shared Session singleton, so authentication has to have stored
        // it before this request can succeed.
        String token = Session.INSTANCE.getToken();
        ServiceHandler serviceHandler = new ServiceHandler();
        String response = serviceHandler.getWithToken(url, token);
        if (response == null) {
            callback.onError("No Data");
            return;
        }
        if(response.length() == 0) {
            callback.onError("JSON is empty");
            return;
        }
        try {
            // The body must be a top-level array such as [{"season":"1","episodes":[...]}]; an
            // object at the top level throws and ends in "Can not parse data".
            JSONArray jsonArray = new JSONArray(response);
            List<Season> seasonsList = new ArrayList<>();
            for(int i=0; i<jsonArray.length(); i++){
                // A non-object element here, or a season without a "season" key on the next line,
                // throws out to the outer catch and discards the whole result.
                JSONObject seasonJson = jsonArray.getJSONObject(i);

                // Gettind data from JSON Object
                String season_name = seasonJson.getString("season");
                List<Episode> episodesList = new ArrayList<>();

                // A season without an "episodes" key is dropped altogether, not added with an
                // empty list.
                if (seasonJson.has("episodes")) {
                    JSONArray episodesJson = seasonJson.getJSONArray("episodes");

                    for(int j=0; j<episodesJson.length(); j++){
                        // This inner try limits a malformed episode, such as a non-object array
                        // element, to skipping just that episode.
                        try {
                            JSONObject episodeJson = episodesJson.getJSONObject(j);

                            // Cataloging data
                            String episode = null;
                            // Each field is optional: a missing key leaves it null, and the
                            // Episode is still built and added.
                            String name = null;
                            String description = null;
                            String episodeUrl = null;

                            if (episodeJson.has("episode"))
                                episode = episodeJson.getString("episode");

                            if (episodeJson.has("name"))
                                name = episodeJson.getString("name");

                            if (episodeJson.has("description"))
                                description = episodeJson.getString("description");

                            if (episodeJson.has("url"))
                                episodeUrl = episodeJson.getString("url");

                            // Create Episode object
                            Episode episodeObject = new Episode(episode, name,
                                    description, episodeUrl);

                            // Add into the List
                            episodesList.add(episodeObject);
                        } catch(JSONException e) {
                            // Skip episode if the fields are not complete
                        }
                    }

                    // Add season into seasonsList
                    seasonsList.add(new Season(season_name,episodesList));
                }
            }

            // An empty array still succeeds, as a SeasonList with no seasons.
            SeasonList seasonsWrapper = new SeasonList();
            seasonsWrapper.setSeasons(seasonsList);
            callback.onSeasonsLoaded(seasonsWrapper);
        } catch (JSONException e) {
            callback.onError("Can not parse data");

        }
    }
}
