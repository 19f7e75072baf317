/*
 * Starts ExoMoviePlayer, NativePlayer and IjkMoviePlayer on one link that is registered as a
 * one-hour stream, passing a movie or episode progress in the intent. Pausing stores the position
 * through MovieProgressStore or in the episode_history Paper entry. The tests read it back to
 * measure seeks, resumes and key presses. Every started activity is kept in opened so the
 * tear-down can unregister it from BusProvider's bus, ignoring an IllegalArgumentException from
 * that call. The subtitle test also feeds SubtitleParser an inline file to check how cues are
 * parsed.
 */
package com.valvafen.orcatv.presentation.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.core.events.BusProvider;
import com.valvafen.orcatv.core.events.NotificationEvent;
import com.valvafen.orcatv.core.net.Urls;
import com.valvafen.orcatv.presentation.movies.players.ExoMoviePlayer;
import com.valvafen.orcatv.presentation.movies.players.ijkplayer.IjkMoviePlayer;
import com.valvafen.orcatv.presentation.movies.players.nativeplayer.NativePlayer;
import com.valvafen.orcatv.presentation.movies.players.nativeplayer.subtitle.SubtitleCue;
import com.valvafen.orcatv.presentation.movies.players.nativeplayer.subtitle.SubtitleParser;
import com.valvafen.orcatv.presentation.videos.model.EpisodeHistory;
import com.valvafen.orcatv.presentation.videos.model.MovieProgressStore;
import com.valvafen.orcatv.testing.Backend;

import io.paperdb.Paper;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayersTest {
    /**
     * Only this URL is registered with ShadowMediaPlayer, at 3600000 ms, so every player start
     * uses it.
     */
    private static final String LINK = "http://127.0.0.1:9/vod/101.mp4";
    private Backend backend;
    private final List<Activity> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = Backend.standIn();
        Paper.book().destroy();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LINK), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    @After
    public void tearDown() {
        backend.stop();
        for (Activity activity : opened) {
            try {
                BusProvider.getInstance().unregister(activity);
            } catch (IllegalArgumentException alreadyPaused) {
            }
        }
    }

    private ActivityController<? extends Activity> start(Class<? extends Activity> player, String extra,
                                                         Serializable progress, String subtitle) {
        // The progress goes under the given extra key; exitPushShowsEachPlayersCountdown passes
        // key x with null to start without progress.
        Intent intent = new Intent().putExtra("link", LINK).putExtra("movieId", "101")
                .putExtra(extra, progress).putExtra("subtitle", subtitle);
        // Idling after setup runs the work the player posted while starting, so the seek to the
        // passed position has happened before keys are sent.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(player, intent).setup();
        opened.add(controller.get());
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static long savedPosition() {
        // find returns null when nothing was saved for 101, as the first test's last check shows,
        // so this throws NullPointerException then.
        return MovieProgressStore.find("101", MovieProgressStore.getAll()).getPosition();
    }

    @Test
    public void eachPlayerSeeksToThePassedPositionAndSavesItOnPause() {
        List<Class<? extends Activity>> players = List.of(ExoMoviePlayer.class, NativePlayer.class, IjkMoviePlayer.class);
        for (Class<? extends Activity> player : players) {
            // Both the 20000 ms movie position and the 15000 ms episode position must be saved
            // unchanged on pause. The episode history must hold one entry, and Paper is cleared
            // before the next player.
            start(player, "movieProgress", new MovieProgressStore.MovieProgress("101", 20000), null).pause();
            assertEquals(player.getName(), 20000, savedPosition());
            start(player, "episode", new EpisodeHistory.EpisodeProgress("201", "1", "2", 15000), null).pause();
            List<EpisodeHistory.EpisodeProgress> history = Paper.book().read("episode_history");
            assertEquals(player.getName(), 15000, history.get(0).getPosition());
            assertEquals(1, history.size());
            Paper.book().destroy();
        }
        // A movie paused at 9000 ms is not saved at all, while 20000 ms was saved above.
        start(ExoMoviePlayer.class, "movieProgress", new MovieProgressStore.MovieProgress("101", 9000), null).pause();
        assertNull(MovieProgressStore.find("101", MovieProgressStore.getAll()));
    }

    @Test
    public void exoKeysSeekSixSeconds_twelveAfterTenRepeats() {
        ActivityController<? extends Activity> left = start(ExoMoviePlayer.class, "movieProgress",
                new MovieProgressStore.MovieProgress("101", 100000), null);
        // One LEFT from 100000 ms saves 94000 ms, a step back of 6000 ms.
        left.get().onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        left.pause();
        assertEquals(94000, savedPosition());
        ActivityController<? extends Activity> right = start(ExoMoviePlayer.class, "movieProgress",
                new MovieProgressStore.MovieProgress("101", 100000), null);
        // Eleven RIGHT presses in a row give 100000 + 54000 + 24000 + 12000 = 190000 ms.
        for (int i = 1; i <= 11; i++) {
            right.get().onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        right.pause();
        // nine presses of 6 s, the tenth jumps 24 s, the eleventh 12 s
        assertEquals(100000 + 9 * 6000 + 24000 + 12000, savedPosition());
    }

    private static void pressRight(ActivityController<? extends Activity> nativePlayer) {
        // The keys go to the activity's private mediaController, so the native player's own key
        // handling is used. Each down and up pair is expected to seek forward 6000 ms.
        MediaController keys = ReflectionHelpers.getField(nativePlayer.get(), "mediaController");
        keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test
    public void eachPlayerResumesWhereItWasLeft_nativeKeysActOnce_andTheEndCloses() {
        KeyEvent left = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        ActivityController<? extends Activity> exo = start(ExoMoviePlayer.class, "movieProgress",
                new MovieProgressStore.MovieProgress("101", 100000), null);
        exo.get().onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, left);
        // The three LEFTs are made before any pause, after a pause and resume, and after a full
        // stop and start. 100000 - 18000 = 82000 shows each step counts once and no resume rewinds
        // or repeats it.
        exo.pause().resume().get().onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, left);
        exo.pause().stop().start().resume().get().onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, left);
        exo.pause();
        assertEquals(82000, savedPosition());

        ActivityController<? extends Activity> ijk = start(IjkMoviePlayer.class, "movieProgress",
                new MovieProgressStore.MovieProgress("101", 20000), null);
        // Thirty seconds of looper time from 20000 ms give 50000 ms, so the pause and resume in
        // between must neither rewind nor add playing time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        ijk.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ijk.pause();
        assertEquals(50000, savedPosition());

        ActivityController<? extends Activity> nat = start(NativePlayer.class, "movieProgress",
                new MovieProgressStore.MovieProgress("101", 20000), null);
        VideoView shown = (VideoView) nat.get().findViewById(R.id.native_vod_player);
        // One press from 20000 ms saves 26000 ms. After a resume the next press reaches 32000 ms
        // in the VideoView itself, and after a stop and start the third saves 38000 ms.
        pressRight(nat);
        nat.pause();
        assertEquals(26000, savedPosition());
        pressRight(nat.resume());
        assertEquals(32000, shown.getCurrentPosition());
        pressRight(nat.pause().stop().start().resume());
        nat.pause();
        assertEquals(38000, savedPosition());
        nat.resume();
        // The completion callback is called by hand; the player must then be finishing once it is
        // paused.
        shadowOf(shown).getOnCompletionListener().onCompletion(null);
        nat.pause();
        assertTrue(nat.get().isFinishing());
    }

    private static String cueShown(Activity player, int id) {
        TextView subtitle = (TextView) player.findViewById(id);
        // Polls for up to 10 s of wall time, moving the looper 100 ms each round, and returns the
        // text even if the view never became visible.
        for (long end = System.currentTimeMillis() + 10000; subtitle.getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return subtitle.getText().toString();
    }

    @Test
    public void downloadedSubtitleShowsTheCueForThePlayingPosition() throws Exception {
        String cue = "Where are we going?\nWest, to the coast.";
        // At 6000 ms both players must show the cue from subtitles/101-en.srt that covers that
        // position.
        Serializable progress = new MovieProgressStore.MovieProgress("101", 6000);
        String url = Urls.getBaseUrl() + "subtitles/101-en.srt";
        assertEquals(cue, cueShown(start(ExoMoviePlayer.class, "movieProgress", progress, url).get(), R.id.exo_subtitle));
        Activity nativePlayer = start(NativePlayer.class, "movieProgress", progress, url).get();
        VideoView video = (VideoView) nativePlayer.findViewById(R.id.native_vod_player);
        // The native player gets its prepared callback by hand with a separately prepared
        // MediaPlayer on the same link, and then its VideoView is started.
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(LINK);
        media.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(media);
        video.start();
        assertEquals(cue, cueShown(nativePlayer, R.id.native_subtitle));

        // The inline file has a byte order mark and CRLF endings. It also has a block whose timing
        // line uses -> without milliseconds, which must be skipped.
        String srt = "\uFEFF2\r\n00:00:05,000 --> 00:00:08,500\r\nTwo\r\nlines\r\n\r\nbad\r\n00:00:09 -> 10\r\nSkipped\r\n\r\n"
                + "1\n01:00:01.000 --> 01:00:02.000\nLast\n";
        List<SubtitleCue> cues = new ArrayList<>(new SubtitleParser()
                .parseFile("s.srt", new ByteArrayInputStream(srt.getBytes(StandardCharsets.UTF_8))).cues.values());
        // The cue at 5 s comes first though it is numbered 2. Its two lines are joined with <br>,
        // 00:00:08,500 gives 8500 ms, and the dotted 01:00:01.000 gives 3601000 ms.
        assertEquals(2, cues.size());
        assertEquals("Two<br>lines", cues.get(0).content);
        assertEquals(8500, cues.get(0).end.millis);
        assertEquals(3601000, cues.get(1).start.millis);
    }

    @Test
    public void exitPushShowsEachPlayersCountdown() {
        List<ActivityController<? extends Activity>> players = List.of(start(ExoMoviePlayer.class, "x", null, null),
                start(NativePlayer.class, "x", null, null));
        int[][] ids = {{R.id.exo_shutdown_message_container, R.id.exo_shutdown_message},
                {R.id.native_shutdown_message_container, R.id.native_shutdown_message}};
        // One exit event posted on the bus must reach both players, and each must show its own
        // countdown container with a message starting with the close string.
        BusProvider.getInstance().post(new NotificationEvent(Collections.singletonMap("exit", "true")));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < ids.length; i++) {
            Activity player = players.get(i).get();
            assertEquals(View.VISIBLE, player.findViewById(ids[i][0]).getVisibility());
            assertTrue(((TextView) player.findViewById(ids[i][1])).getText().toString()
                    .startsWith(player.getString(R.string.close)));
            players.get(i).pause();
        }
    }
}
