package com.valvafen.orcatv.catalog;

import android.util.Log;

import com.valvafen.orcatv.core.net.ServiceHandler;
import com.valvafen.orcatv.core.net.Urls;
import com.valvafen.orcatv.data.model.MovieItem;
import com.valvafen.orcatv.data.model.VideoPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads pages of movies and series from the web service
 * and passes them to the {@link LoadListener}.
 */

public class PagedListLoader {


    private LoadListener callback;


    public PagedListLoader(LoadListener callback) {
        this.callback = callback;
    }

    /**
     * Makes a service call to get a page of the given route with query parameters.
     */
    public void loadPageWithParams(String route, int numPage, Map<String, String> params) {
        // Loading Url

        String url = Urls.getPageUrl(route, numPage, params);

        Log.d("ROUTE URL",route);
        ServiceHandler serviceHandler = new ServiceHandler();

        // Calling method to get JSON file by web service.
        String jsonStr = serviceHandler.get(url);

        if (jsonStr == null) {
            callback.onError("No Data");

            return;
        }
        if(jsonStr.length() == 0) {
            callback.onError("JSON is empty");
            return;
        }
        try {

            // A response without "current_page" or "data" fails the whole page with onError.
            JSONObject jsonObj = new JSONObject(jsonStr);

            // Cataloging movies
            int currentPage = jsonObj.getInt("current_page");
            // Getting list data node
            List<MovieItem> moviesList = new ArrayList<>();
            JSONArray moviesJson = jsonObj.getJSONArray("data");


            // Adding data
            for(int i = 0; i < moviesJson.length(); i++) {
                // This is outside the per-item try, so one non-object entry fails the whole page
                // rather than being skipped.
                JSONObject json = moviesJson.getJSONObject(i);
                // The broad catch skips an item on any exception, not only JSON errors, and keeps
                // the rest of the page.
                try {
                    // Cataloging data
                    String titleId;
                    MovieItem movieItem = new MovieItem();
                    String name;
                    String image;
                    int year;
                    boolean isMovie;

                    // The presence of "id" marks a movie; otherwise the entry is a series and must
                    // carry "id_serie".
                    if (json.has("id")) {
                        titleId = json.getString("id");
                        Log.d("ID",titleId);
                        // Without "hide-watermark" the watermark fields keep MovieItem's
                        // defaults.
                        if (json.has("hide-watermark")) {
                            // Zero clears the box settings; any other value requires box-location,
                            // box-height, box-width and box-margin, and a missing one skips the
                            // item.
                            if (json.getInt("hide-watermark") == 0) {
                                movieItem.setHideWatermark(0);
                                movieItem.setBoxLocation(null);
                                movieItem.setBoxHeight(0);
                                movieItem.setBoxWidth(0);
                                movieItem.setBoxMargin(0);

                            }else {
                                movieItem.setHideWatermark(json.getInt("hide-watermark"));
                                Log.d("hide",""+json.getInt("hide-watermark"));
                                movieItem.setBoxLocation(json.getString("box-location"));
                                movieItem.setBoxHeight(json.getInt("box-height"));
                                movieItem.setBoxWidth(json.getInt("box-width"));
                                movieItem.setBoxMargin(json.getInt("box-margin"));
                            }

                        }
                        isMovie = true;
                    } else {
                        titleId = json.getString("id_serie");
                        // -1 marks an absent value, so a series with a year or rating of exactly
                        // -1 leaves that field unset.
                        int anhio = -1;
                        if (json.has("year"))
                            anhio = json.getInt("year");
                        if (anhio != -1)
                            movieItem.setYear(anhio);
                        String descripcion = null;
                        if (json.has("description"))
                            descripcion = json.getString("description");
                        if (descripcion != null)
                            movieItem.setDescription(descripcion);
                        double rating = -1;
                        if (json.has("rating"))
                            rating = json.getDouble("rating");
                        if (rating != -1)
                            movieItem.setRating(rating);
                        isMovie = false;
                    }
                    // Name, image and year are required for every item; lacking any, the item is
                    // skipped. The year set here replaces the one set for series above.
                    name = json.getString("name");
                    image = json.getString("image");
                    year = json.getInt("year");
                    // Setting data
                    movieItem.setId(titleId);
                    movieItem.setName(name);
                    movieItem.setImage(image);
                    movieItem.setYear(year);
                    movieItem.setMovie(isMovie);
                    // Add movie to list
                    moviesList.add(movieItem);
                } catch(Exception e) {
                    // Skip a movie if the fields are not complete
                    e.getCause();
                }
            }
            // Create pages wrapper
            VideoPage pageWrapper = new VideoPage(currentPage, moviesList);
            // Pass the loaded page to the listener
            callback.onPageLoaded(pageWrapper);
        } catch (JSONException e) {
            callback.onError("Can not parse data");
        }
    }

    /**
     * Makes a service call to get a page of the given route filtered by a word.
     */
    public void loadPageFiltered(String route, int index, String word) {
        // Loading Url
        String url = Urls.getFilteredPageUrl(route, index, word);
        ServiceHandler serviceHandler = new ServiceHandler();

        // Calling method to get JSON file by web service.
        String jsonStr = serviceHandler.get(url);

        if (jsonStr == null) {
            callback.onError("No Data");
            return;
        }
        if(jsonStr.length() == 0) {
            callback.onError("JSON is empty");
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);

            // Cataloging movies
            int currentPage = jsonObj.getInt("current_page");
            // Getting list data node
            List<MovieItem> moviesList = new ArrayList<>();
            JSONArray moviesJson = jsonObj.getJSONArray("data");

            // Adding data
            for(int i = 0; i < moviesJson.length(); i++) {
                // As above, a non-object entry here fails the whole page.
                JSONObject json = moviesJson.getJSONObject(i);
                try {
                    // Cataloging data
                    String titleId;
                    String name;
                    String image;
                    int year;
                    boolean isMovie;
                    // This variant sets only id, name, image, year and the movie flag; watermark,
                    // description and rating are left unset.
                    if (json.has("id")) {
                        titleId = json.getString("id");
                        isMovie = true;
                    } else {
                        titleId = json.getString("id_serie");
                        isMovie = false;
                    }
                    name = json.getString("name");
                    image = json.getString("image");
                    year = json.getInt("year");
                    // Setting data
                    MovieItem movieItem = new MovieItem();
                    movieItem.setId(titleId);
                    movieItem.setName(name);
                    movieItem.setImage(image);
                    movieItem.setYear(year);
                    movieItem.setMovie(isMovie);
                    // Add movie to list
                    moviesList.add(movieItem);
                } catch(Exception e) {
                    // Skip a movie if the fields are not complete
                }
            }
            // Create pages wrapper
            VideoPage pageWrapper = new VideoPage(currentPage, moviesList);
            // Pass the loaded page to the listener
            callback.onPageLoaded(pageWrapper);
        } catch (JSONException e) {
            callback.onError("Can not parse data");
        }
    }
}
