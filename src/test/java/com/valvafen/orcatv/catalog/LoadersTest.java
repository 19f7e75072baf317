/*
 * Tests PagedListLoader and SerieDetailsLoader against a local Backend. The two listener objects
 * copy each callback into page, seasons or error, and the assertions read those fields straight
 * after each load call. That means each load is expected to have called its listener before it
 * returns. error is shared and never reset, so a final assertNull(error) covers every load made
 * earlier in that test. The @After method stops whatever Backend the backend field still holds.
 */
package com.valvafen.orcatv.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvafen.orcatv.data.model.MovieItem;
import com.valvafen.orcatv.data.model.SeasonList;
import com.valvafen.orcatv.data.model.VideoPage;
import com.valvafen.orcatv.testing.Backend;

import io.paperdb.Paper;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadersTest {

    private Backend backend;
    private VideoPage page;
    private SeasonList seasons;
    private String error;

    /**
     * Each load call replaces page, so a block of assertions only sees the answer to the call just
     * above it.
     */
    private final LoadListener pages = new LoadListener() {
        @Override
        public void onPageLoaded(VideoPage loaded) {
            page = loaded;
        }

        @Override
        public void onError(String message) {
            error = message;
        }
    };

    private final SerieDetailsListener details = new SerieDetailsListener() {
        @Override
        public void onSeasonsLoaded(SeasonList loaded) {
            seasons = loaded;
        }

        @Override
        public void onError(String message) {
            error = message;
        }
    };

    /**
     * The null check is needed because the second test stops its own backends and then clears the
     * field.
     */
    @After
    public void stop() {
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * Looks an item up by id instead of by position, so the checks on item 102 do not depend on
     * the order of the backend's answer. It fails the test when no item has that id.
     */
    private MovieItem item(String id) {
        for (MovieItem item : page.getItems()) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        throw new AssertionError("no item " + id);
    }

    @Test
    public void pagesOfMoviesAndSeriesComeFromTheBackend() throws Exception {
        backend = Backend.standIn();
        PagedListLoader loader = new PagedListLoader(pages);
        // The listing of movies, page 1, without filters is expected to hold four items, item 102
        // being a movie whose watermark box fields are all filled.
        loader.loadPageWithParams("movies", 1, null);
        assertEquals(1, page.getPage());
        assertEquals(4, page.getItems().size());
        MovieItem boxed = item("102");
        assertTrue(boxed.isMovie());
        assertEquals(1, boxed.getHideWatermark());
        assertEquals("top-right", boxed.getBoxLocation());
        assertEquals(180, boxed.getBoxWidth());
        assertEquals(12, boxed.getBoxMargin());

        loader.loadPageWithParams("series", 1, null);
        MovieItem serie = page.getItems().get(0);
        assertFalse(serie.isMovie());
        assertEquals("201", serie.getId());
        assertTrue(serie.getRating() > 0);
        assertTrue(serie.getDescription().length() > 0);

        // A TreeMap with genre War and year 2017 narrows the same movie listing to item 102 alone.
        loader.loadPageWithParams("movies", 1, new TreeMap<>(Map.of("genre", "War", "year", "2017")));
        assertEquals(1, page.getItems().size());
        assertEquals("102", page.getItems().get(0).getId());

        // A search term in place of filters narrows the listing to item 101.
        loader.loadPageFiltered("movies", 1, "LONG ROAD");
        assertEquals(1, page.getItems().size());
        assertEquals("101", page.getItems().get(0).getId());
        assertNull(error);
    }

    @Test
    public void incompleteItemsAreSkippedAndBadAnswersReported() throws Exception {
        // The current_page value 2 becomes page.getPage(). Of the three items only the first is
        // kept. The second has no name, and the third sets hide-watermark to 1 without the box
        // fields that item 102 carries.
        backend = Backend.answering("{\"current_page\":2,\"data\":["
                + "{\"id\":\"1\",\"name\":\"A\",\"image\":\"i\",\"year\":2000},"
                + "{\"id\":\"2\",\"image\":\"i\",\"year\":2000},"
                + "{\"id\":\"3\",\"name\":\"C\",\"image\":\"i\",\"year\":2000,\"hide-watermark\":1}]}");
        new PagedListLoader(pages).loadPageWithParams("movies", 2, null);
        assertEquals(2, page.getPage());
        assertEquals(1, page.getItems().size());
        assertEquals("A", page.getItems().get(0).getName());
        backend.stop();

        // A body that is not JSON is reported through onError as "Can not parse data" rather than
        // as an empty page.
        backend = Backend.answering("<html>");
        new PagedListLoader(pages).loadPageFiltered("movies", 1, "a");
        assertEquals("Can not parse data", error);
        backend.stop();
        // The field is cleared after the manual stop so that the @After method does not stop this
        // backend a second time.
        backend = null;

        // Backend.none() is not kept in the field, so there is nothing for @After to stop. The
        // load made after it must report "No Data".
        Backend.none();
        new PagedListLoader(pages).loadPageWithParams("movies", 1, null);
        assertEquals("No Data", error);
    }

    @Test
    public void seriesDetailsGiveSeasonsAndEpisodes() throws Exception {
        backend = Backend.standIn();
        // The tkn entry is written once and the second details load in this test still sees it,
        // because Paper storage is not cleared in between.
        Paper.book().write("tkn", "token");
        new SerieDetailsLoader(details).loadSerieDetails("series", "201");
        assertTrue(seasons.getSeasons().size() >= 2);
        assertFalse(seasons.getSeasons().get(0).getEpisodes().isEmpty());
        assertTrue(seasons.getSeasons().get(0).getEpisodes().get(0).getUrl().startsWith("http"));
        backend.stop();

        // Season 2 has no episodes key and season 3 has an empty list. Only season 2 is dropped,
        // so index 1 is season 3. The episode without a url keeps a null url.
        backend = Backend.answering("[{\"season\":\"1\",\"episodes\":[{\"episode\":\"1\",\"name\":\"Pilot\"}]},"
                + "{\"season\":\"2\"},{\"season\":\"3\",\"episodes\":[]}]");
        new SerieDetailsLoader(details).loadSerieDetails("series", "201");
        List<?> loaded = seasons.getSeasons();
        assertEquals(2, loaded.size());
        assertEquals("3", seasons.getSeasons().get(1).getName());
        assertEquals("Pilot", seasons.getSeasons().get(0).getEpisodes().get(0).getName());
        assertNull(seasons.getSeasons().get(0).getEpisodes().get(0).getUrl());
        assertNull(error);
    }
}
