/*
 * Exercises the grid screen's tabs, paging, filters, search and item opening against the test
 * backend loaded from a data file. One test routes traffic through a proxy that delays second
 * pages. Answers come back on worker threads while Robolectric holds posted results on the main
 * looper. So waitFor and waitForNames idle that looper in a loop until the grid shows what is
 * expected, and waitForNames then waits again to prove that late answers change nothing. names()
 * reads the grid by binding each adapter position into a fresh holder, not from laid-out views.
 */
package com.valvafen.orcatv.presentation.videos;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.data.model.MovieItem;
import com.valvafen.orcatv.presentation.movies.players.ExoMoviePlayer;
import com.valvafen.orcatv.presentation.videos.activity.MovieVodActivity;
import com.valvafen.orcatv.presentation.videos.activity.SerieVodActivity;
import com.valvafen.orcatv.presentation.videos.activity.TabActivity;
import com.valvafen.orcatv.presentation.videos.model.EpisodeHistory;
import com.valvafen.orcatv.testing.Backend;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {

    private Backend backend;
    private HttpServer proxy;
    /**
     * Paths the proxy received, in arrival order; it is written from the proxy's pool threads,
     * hence a copy-on-write list.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        backend.stop();
        if (proxy != null) proxy.stop(0);
    }

    /** Puts a proxy before the backend that notes each request and answers a second page 1 s late. */
    void secondPagesLate() throws Exception {
        // The backend's address, read before the property is pointed at the proxy, so that
        // requests can be forwarded to it.
        String target = System.getProperty("orcatv.server");
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a delayed second page from blocking other requests.
        proxy.setExecutor(Executors.newCachedThreadPool());
        proxy.createContext("/", exchange -> {
            // The path without its leading slash, query included, is appended to the backend base,
            // so each forwarded request keeps its page and filter parameters.
            String path = exchange.getRequestURI().toString().substring(1);
            asked.add(path);
            // Any path containing page=2 waits one second before forwarding, which leaves time to
            // change the filter while that page is pending.
            if (path.contains("page=2")) LockSupport.parkNanos(1_000_000_000L);
            byte[] body = new URL(target + path).openStream().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        // Port 0 gave a free port; the app is pointed here before the activity is built, so every
        // request passes through the proxy.
        System.setProperty("orcatv.server", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/");
    }

    /** Starts the stand-in and opens the grid screen on it. */
    TabActivity open(String dataFile) throws Exception {
        backend = Backend.standIn(dataFile);
        return Robolectric.buildActivity(TabActivity.class).setup().get();
    }

    /** Idles the main looper until the condition holds (10 s at most) while worker threads answer. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling comes first on each pass, so the condition sees whatever worker threads have
            // posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The names the grid shows, bound through its own adapter. */
    public static List<String> names(RecyclerView grid) {
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter a = grid.getAdapter();
        for (int i = 0; a != null && i < a.getItemCount(); i++) {
            // Each position gets a fresh holder of view type 0, so items outside the visible area
            // are read too.
            RecyclerView.ViewHolder h = a.onCreateViewHolder(grid, 0);
            a.onBindViewHolder(h, i);
            out.add(((TextView) h.itemView.findViewById(R.id.video_name)).getText().toString());
        }
        return out;
    }

    static void waitForNames(RecyclerView grid, String... expected) throws Exception {
        waitFor(() -> names(grid).equals(asList(expected)));
        Thread.sleep(300); // later answers (another page, a repeated one) must not change it
        // waitFor with an always-true condition is a single idle, which delivers whatever arrived
        // during the sleep before the final check.
        waitFor(() -> true);
        assertEquals(asList(expected), names(grid));
    }

    static RecyclerView shownGrid(TabActivity a) {
        // Each tab keeps its own page in tab_content; only the visible one is searched for its
        // grid, and null means none is visible.
        ViewGroup content = a.findViewById(R.id.tab_content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i).getVisibility() == View.VISIBLE)
                return content.getChildAt(i).findViewById(R.id.recyclerView);
        return null;
    }

    @Test
    public void gridShowsEachSourceWithPagingFiltersAndSearch() throws Exception {
        TabActivity a = open(Backend.SAMPLE_DATA);
        ViewGroup bar = a.findViewById(R.id.tab_bar);
        // The tab bar fills once the sources load: two tabs, with movies first.
        waitFor(() -> bar.getChildCount() == 2);
        assertEquals("Movies", ((TextView) bar.getChildAt(0)).getText().toString());
        // The first page holds 4 of the 6 movies; the grid's end loads the next page after it.
        waitForNames(shownGrid(a), "The Long Road", "Iron Front", "Laugh Track", "Night Chase",
                "Last Orders", "Road to the Front");

        ViewGroup filters = ((ViewGroup) ((ViewGroup) a.findViewById(R.id.filter_container)).getChildAt(0));
        Spinner genre = filters.getChildAt(0).findViewById(R.id.filter_spinner);
        assertEquals("Comedy", genre.getAdapter().getItem(2)); // All, Action, Comedy, ...
        // Position 2 is Comedy; only its two movies must remain, even after the grid's end asks
        // for another page.
        genre.setSelection(2);
        waitForNames(shownGrid(a), "Laugh Track", "Last Orders");
        // The next page of a search asks for the word again, not for the filter.
        EditText search = a.findViewById(R.id.search);
        search.setText("r");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForNames(shownGrid(a), "The Long Road", "Iron Front", "Laugh Track", "Last Orders",
                "Road to the Front");

        // The idle lets the tab switch take effect before the wait for the series names.
        bar.getChildAt(1).performClick();
        waitFor(() -> true);
        waitForNames(shownGrid(a), "Harbour Lights", "Office Hours", "Border Patrol");
        search.setText("harbour");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForNames(shownGrid(a), "Harbour Lights");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPageAskedBeforeAFilterChangeOrTwiceAtTheEndAddsNothing() throws Exception {
        backend = Backend.standIn(Backend.SAMPLE_DATA);
        secondPagesLate();
        TabActivity a = Robolectric.buildActivity(TabActivity.class).setup().get();
        // Comedy is chosen while the second page of all movies is still on its way.
        waitFor(() -> names(shownGrid(a)).size() == 4 && asked.stream().anyMatch(p -> p.contains("page=2")));
        ViewGroup filters = ((ViewGroup) ((ViewGroup) a.findViewById(R.id.filter_container)).getChildAt(0));
        ((Spinner) filters.getChildAt(0).findViewById(R.id.filter_spinner)).setSelection(2);
        TextView message = ((View) shownGrid(a).getParent()).findViewById(R.id.error_message);
        waitFor(() -> message.getText().toString().equals("No items found!")); // Comedy's second page
        // The late all-movies second page lands after the switch and must be dropped, leaving only
        // Comedy's two items.
        waitForNames(shownGrid(a), "Laugh Track", "Last Orders");

        // Two scroll events in one turn of the main thread ask for the next page once.
        RecyclerView grid = shownGrid(a);
        // The first scroll listener registered on the grid is the one that loads more at its end;
        // it is reached through RecyclerView's private list because the widget offers no getter.
        Field listeners = RecyclerView.class.getDeclaredField("mScrollListeners");
        listeners.setAccessible(true);
        RecyclerView.OnScrollListener end = ((List<RecyclerView.OnScrollListener>) listeners.get(grid)).get(0);
        int before = asked.size();
        end.onScrolled(grid, 0, 0);
        end.onScrolled(grid, 0, 0);
        // The sleep gives both calls time to reach the proxy, so a duplicate request would be
        // counted.
        Thread.sleep(1500);
        // Two onScrolled calls must give exactly one request: before + 1.
        assertEquals(before + 1, asked.size());
    }

    static Intent clickCell(TabActivity a, int position) throws Exception {
        // A holder exists only for laid-out positions, so callers wait for the grid to fill first.
        shownGrid(a).findViewHolderForAdapterPosition(position).itemView.performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static void clickRow(ListView list, int position) {
        // A row view is built from the adapter and passed to performItemClick, so the list's click
        // listener gets a real view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void movieOpensItsDetailsAndSeriesEpisodePlaysFromSavedPosition() throws Exception {
        TabActivity a = open(Backend.SAMPLE_DATA);
        ViewGroup bar = a.findViewById(R.id.tab_bar);
        // All six movies, meaning both pages, are in before cell 0 is clicked.
        waitFor(() -> names(shownGrid(a)).size() == 6);
        Intent movie = clickCell(a, 0);
        assertEquals(MovieVodActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals("101", movie.getStringExtra("movieID"));
        assertEquals("The Long Road", ((MovieItem) movie.getSerializableExtra("item")).getName());
        MovieVodActivity details = Robolectric.buildActivity(MovieVodActivity.class, movie).setup().get();
        assertEquals("A family crosses the country.",
                ((TextView) details.findViewById(R.id.movie_description)).getText().toString());

        bar.getChildAt(1).performClick();
        waitFor(() -> names(shownGrid(a)).size() == 3);
        Intent serie = clickCell(a, 0);
        // The token and the episode position are stored before the series screen is built, since
        // it reads them while loading; the entry is series 201, season 2, episode 2 at position
        // 42000.
        Paper.book().write("tkn", "token");
        EpisodeHistory.save(new EpisodeHistory.EpisodeProgress("201", "2", "2", 42000));
        SerieVodActivity s = Robolectric.buildActivity(SerieVodActivity.class, serie).setup().get();
        ListView seasons = s.findViewById(R.id.season_list);
        ListView episodes = s.findViewById(R.id.episode_list);
        waitFor(() -> seasons.getAdapter() != null);
        // Season 1 is selected first; clicking season row 1 swaps the episode list to Season 2,
        // where episode row 1 is episode 2 with the saved position.
        assertEquals(asList("Season 1", "Season 2"), rows(seasons));
        assertEquals(asList("1. Arrival", "2. Storm"), rows(episodes));
        clickRow(seasons, 1);
        assertEquals(asList("1. Return", "2. Fire", "3. Calm"), rows(episodes));
        clickRow(episodes, 1);
        Intent play = shadowOf(s).getNextStartedActivity();
        assertEquals(ExoMoviePlayer.class.getName(), play.getComponent().getClassName());
        // Both the link and the progress extra carry 201, 2 and 2, and the saved position 42000
        // comes through unchanged.
        assertTrue(play.getStringExtra("link").endsWith("/vod/201-2-2.mp4"));
        EpisodeHistory.EpisodeProgress episode = (EpisodeHistory.EpisodeProgress) play.getSerializableExtra("episode");
        assertEquals(asList("201", "2", "2", 42000L),
                asList(episode.getSeriesId(), episode.getSeasonId(), episode.getEpisodeId(), episode.getPosition()));
    }

    static List<Object> rows(ListView list) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(list.getAdapter().getItem(i));
        return out;
    }

    @Test
    public void noItemsFoundShowsOnlyForAnEmptySourceAndRetryLoadsItAgain() throws Exception {
        // Copies the sample data with an empty series list into a temporary file, so the series
        // tab has nothing to show.
        JSONObject sample = new JSONObject(Files.readString(Path.of(Backend.SAMPLE_DATA)));
        sample.getJSONObject("catalog").put("series", new JSONArray());
        Path data = Files.createTempFile("no-series", ".json");
        Files.writeString(data, sample.toString());
        TabActivity a = open(data.toString());
        // The grid's end asks for a page that is empty; a filter result fits on one page.
        waitForNames(shownGrid(a), "The Long Road", "Iron Front", "Laugh Track", "Night Chase",
                "Last Orders", "Road to the Front");
        View movies = (View) shownGrid(a).getParent();
        // The empty page fetched after the movies must not show the empty message while items are
        // already shown.
        assertFalse(movies.findViewById(R.id.error_message).isShown());
        ViewGroup filters = ((ViewGroup) ((ViewGroup) a.findViewById(R.id.filter_container)).getChildAt(0));
        ((Spinner) filters.getChildAt(0).findViewById(R.id.filter_spinner)).setSelection(2);
        waitForNames(shownGrid(a), "Laugh Track", "Last Orders");
        assertFalse(movies.findViewById(R.id.error_message).isShown()
                || movies.findViewById(R.id.retry).isShown());

        ((ViewGroup) a.findViewById(R.id.tab_bar)).getChildAt(1).performClick();
        // Waits until a different grid, the series one, is the visible grid.
        waitFor(() -> shownGrid(a) != null && shownGrid(a) != movies.findViewById(R.id.recyclerView));
        View series = (View) shownGrid(a).getParent();
        TextView message = series.findViewById(R.id.error_message);
        waitFor(() -> message.isShown());
        assertEquals("No items found!", message.getText().toString());
        // Counts the ROUTE URL log lines so far; retry must add exactly one, meaning a single new
        // load.
        int loads = ShadowLog.getLogsForTag("ROUTE URL").size();

        series.findViewById(R.id.retry).performClick();
        // Right after the click the progress shows and the message is hidden, before any answer
        // arrives.
        assertTrue(series.findViewById(R.id.progress).isShown() && !message.isShown());
        waitFor(() -> message.isShown());
        assertEquals(loads + 1, ShadowLog.getLogsForTag("ROUTE URL").size());
        assertTrue(series.findViewById(R.id.retry).isShown());
    }
}
