/*
 * Opens movie detail screens with data that MovieDetailsLoader fetches from the test backend, then
 * follows their buttons into players and the trailer path. open() reads the loaded details right
 * after loadMovieDetails returns, so it needs the listener to have been called by then; otherwise
 * the intent would carry null details. Paper is wiped before each test so no saved progress leaks
 * in. Every activity opened is unregistered from the shared event bus in tearDown, because the bus
 * instance outlives the test.
 */
package com.valvafen.orcatv.presentation.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.catalog.MovieDetailsListener;
import com.valvafen.orcatv.catalog.MovieDetailsLoader;
import com.valvafen.orcatv.core.events.BusProvider;
import com.valvafen.orcatv.core.net.Urls;
import com.valvafen.orcatv.data.model.MovieDetails;
import com.valvafen.orcatv.data.model.MovieItem;
import com.valvafen.orcatv.presentation.movies.players.ExoMoviePlayer;
import com.valvafen.orcatv.presentation.movies.players.nativeplayer.NativePlayer;
import com.valvafen.orcatv.presentation.videos.activity.LoadingActivity;
import com.valvafen.orcatv.presentation.videos.activity.MovieVodActivity;
import com.valvafen.orcatv.presentation.videos.model.MovieProgressStore;
import com.valvafen.orcatv.testing.Backend;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MovieDetailsTest {
    private Backend backend;
    private final List<Activity> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = Backend.standIn();
        Paper.book().destroy();
    }

    @After
    public void tearDown() {
        backend.stop();
        for (Activity activity : opened) {
            BusProvider.getInstance().unregister(activity);
        }
    }

    private MovieVodActivity open(String id, MovieItem item) {
        // A one-slot array lets the anonymous listener store the result in a local that the method
        // reads afterwards.
        final MovieDetails[] details = new MovieDetails[1];
        new MovieDetailsLoader(new MovieDetailsListener() {
            @Override
            public void onDetailsLoaded(MovieDetails loaded) {
                details[0] = loaded;
            }

            @Override
            public void onError(String message) {
                // Turns a loader error into a test failure carrying the loader's message.
                fail(message);
            }
        }).loadMovieDetails("movies", id);
        // The details screen reads the details, the ID and the list item from these extras; the
        // item may be null, as the second test passes.
        Intent intent = new Intent().putExtra("details", details[0]).putExtra("movieID", id).putExtra("item", item);
        MovieVodActivity activity = Robolectric.buildActivity(MovieVodActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        opened.add(activity);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void detailsShowTheMovieAndItsWatermarkBox_orClose() {
        // The item asks for a box over the watermark at top-right: 180 wide, 60 high, with a 12
        // pixel margin.
        MovieItem item = new MovieItem();
        item.setHideWatermark(1);
        item.setBoxLocation("top-right");
        item.setBoxWidth(180);
        item.setBoxHeight(60);
        item.setBoxMargin(12);
        MovieVodActivity activity = open("102", item);
        assertEquals("Iron Front", text(activity, R.id.movie_title));
        assertEquals("2017", text(activity, R.id.movie_year));
        assertEquals("131 min", text(activity, R.id.movie_time));
        assertEquals("War, Drama", text(activity, R.id.movie_categories));
        assertEquals(3.45f, ((RatingBar) activity.findViewById(R.id.rating_star)).getRating(), 0.01f);

        // Play returns an intent, which is used to build ExoMoviePlayer directly so its layout can
        // be inspected.
        ExoMoviePlayer player = Robolectric.buildActivity(ExoMoviePlayer.class, click(activity, R.id.btn_play)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        opened.add(player);
        FrameLayout box = (FrameLayout) player.findViewById(R.id.view_hide_water_mark);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) box.getChildAt(0).getLayoutParams();
        assertEquals(View.VISIBLE, box.getVisibility());
        // At top-right the box's left edge sits at screen width minus width minus margin, 180 + 12
        // = 192, and its top sits at the margin.
        assertEquals(player.getResources().getDisplayMetrics().widthPixels - 192, params.leftMargin);
        assertEquals(12, params.topMargin);
        assertEquals(180, params.width);

        // Without extras the details screen is already finishing when create returns.
        assertTrue(Robolectric.buildActivity(MovieVodActivity.class).create().get().isFinishing());
    }

    @Test
    public void playOpensThePlayer_resumeOrRestartSavedProgress_trailerOpensTheWatchUrl() {
        MovieVodActivity activity = open("101", null);
        ((Spinner) activity.findViewById(R.id.subtitle_spinner)).setSelection(1);
        // Selecting spinner row 1 picks the first subtitle track, which reaches the player as
        // subtitles/101-en.srt under the base URL.
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = click(activity, R.id.btn_play);
        assertEquals(ExoMoviePlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/vod/101.mp4", play.getStringExtra("link"));
        assertEquals("101", play.getStringExtra("movieId"));
        assertEquals(Urls.getBaseUrl() + "subtitles/101-en.srt", play.getStringExtra("subtitle"));
        // With that manufacturer value Play opens NativePlayer instead; resetting it keeps the
        // later clicks on ExoMoviePlayer.
        ShadowBuild.setManufacturer("amlogic");
        assertEquals(NativePlayer.class.getName(), click(activity, R.id.btn_play).getComponent().getClassName());
        ShadowBuild.setManufacturer("other");

        // With saved progress Play starts nothing and shows a resume choice: resume passes the
        // saved 30000 and restart passes 0.
        MovieProgressStore.save(new MovieProgressStore.MovieProgress("101", 30000));
        assertNull(click(activity, R.id.btn_play));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.resumeMovie_container).getVisibility());
        Intent resume = click(activity, R.id.btn_resume);
        assertEquals(30000, ((MovieProgressStore.MovieProgress) resume.getSerializableExtra("movieProgress")).getPosition());
        // Play is pressed again to bring the choice back before restart is clicked.
        click(activity, R.id.btn_play);
        Intent restart = click(activity, R.id.btn_restart);
        assertEquals(0, ((MovieProgressStore.MovieProgress) restart.getSerializableExtra("movieProgress")).getPosition());

        Intent trailer = click(activity, R.id.btn_trailer);
        // LoadingActivity turns the trailer intent into an ACTION_VIEW of the watch page and
        // finishes.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, trailer).create().get();
        Intent view = shadowOf(loading).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.youtube.com/watch?v=aAbBcC101xx", view.getDataString());
        assertTrue(loading.isFinishing());
    }
}
