/*
 * Runs LiveTvActivity on the channel list from Backend.standIn(). The Paper store is wiped and a
 * session token written, and then ChannelRepository.load() fills AppConfig's repository. open()
 * starts the screen on a group id, and key() sends key presses and idles the main looper after
 * each one. The checks read the fragment in R.id.container: its class must match PLAYERS at the
 * channel's player type, and its private url field must match the channel's URL. channels() reads
 * groups -1, -3200, 1 and 3 from the repository itself, so changes made through the screen show up
 * there. await() covers work that looper idling alone does not complete.
 */
package com.valvafen.orcatv.presentation.livetv;

import static android.os.Looper.getMainLooper;
import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import com.esp.solusion.serviplay.play.R;
import com.google.firebase.messaging.RemoteMessage;
import com.valvafen.orcatv.core.history.HistoryStore;
import com.valvafen.orcatv.core.net.ServiceHandler;
import com.valvafen.orcatv.core.net.Urls;
import com.valvafen.orcatv.core.push.NotificationService;
import com.valvafen.orcatv.data.AppConfig;
import com.valvafen.orcatv.data.ChannelRepository;
import com.valvafen.orcatv.data.model.tv.Channel;
import com.valvafen.orcatv.presentation.players.EasyPlayer;
import com.valvafen.orcatv.presentation.players.ExoPlayerFragment;
import com.valvafen.orcatv.presentation.players.PlayerVlc;
import com.valvafen.orcatv.presentation.players.defaultplayer.BasePlayer;
import com.valvafen.orcatv.presentation.players.ijkplayer.IjkPlayerFragment;
import com.valvafen.orcatv.presentation.settings.model.RemoteKeysConfig;
import com.valvafen.orcatv.testing.Backend;

import io.paperdb.Paper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The live screen on the channel list of the backend stand-in, with a session stored as if the
 * licence check had passed.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTvActivityTest {

    /**
     * This array is indexed by Channel.getPlayerType(), so type 0 expects ExoPlayerFragment and
     * type 4 expects BasePlayer. Reordering it changes what assertPlaying accepts.
     */
    private static final Class<?>[] PLAYERS = {ExoPlayerFragment.class, PlayerVlc.class,
            IjkPlayerFragment.class, EasyPlayer.class, BasePlayer.class};

    private Backend backend;
    private ActivityController<LiveTvActivity> screen;
    private LiveTvActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = Backend.standIn();
        // destroy removes every Paper entry left by earlier tests, such as saved remote keys,
        // before the token is written.
        Paper.book().destroy();
        Paper.book().write("tkn", "session-token");
        // load() must succeed here; without the tkn entry it returns false, as
        // theListNeedsTheSessionToken checks.
        assertTrue(ChannelRepository.load());
        // Each URL of group -1 is registered with ShadowMediaPlayer as 3600000 ms, one hour, so
        // shadowed MediaPlayers have media info for every channel the tests play.
        for (Channel channel : channels(-1)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(channel.getUrl()),
                    new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void eachChannelPlaysInThePlayerOfItsTypeAndUpZapsToTheNext() throws Exception {
        open(-1);
        // UP moves from channel i to i+1, so the loop checks channels 0 to 5 and leaves channel 6
        // playing.
        for (int i = 0; i < 6; i++) {
            assertPlaying(channels(-1).get(i));
            key(KEYCODE_DPAD_UP);
        }
        // DOWN goes back to channel 5, whose player must hold a native_player VideoView that is
        // both playing and attached.
        key(KEYCODE_DPAD_DOWN);
        VideoView layoutView = player().getView().findViewById(R.id.native_player);
        assertTrue(layoutView.isPlaying());
        assertTrue(layoutView.isAttachedToWindow());
    }

    @Test
    public void zappingWrapsAroundAndTheOpenMenuSwitchesGroups() throws Exception {
        open(-1);
        // From channel 0, DOWN wraps to index 11, the last channel of group -1, and UP wraps back
        // to index 0.
        key(KEYCODE_DPAD_DOWN);
        assertPlaying(channels(-1).get(11));
        key(KEYCODE_DPAD_UP);
        assertPlaying(channels(-1).get(0));
        // ENTER opens the group menu. RIGHT and LEFT step through the groups shown in group_name:
        // two RIGHTs reach Favorites and then News, and three LEFTs from News pass Favorites and
        // the opening group to reach Kids.
        key(KEYCODE_ENTER);
        TextView groupName = activity.findViewById(R.id.group_name);
        key(KEYCODE_DPAD_RIGHT);
        assertEquals("Favorites", groupName.getText().toString());
        key(KEYCODE_DPAD_RIGHT);
        assertEquals("News", groupName.getText().toString());
        key(KEYCODE_DPAD_LEFT);
        key(KEYCODE_DPAD_LEFT);
        key(KEYCODE_DPAD_LEFT);
        assertEquals("Kids", groupName.getText().toString());
    }

    @Test
    public void zappingTheFavouritesPlaysAndRecordsTheNextOneAndAnEmptyGroupStaysStill() throws Exception {
        // Group -3200 starts empty after setUp. UP, DOWN, the menu key and a pushed player switch
        // must all leave the container without a fragment.
        open(-3200);
        key(KEYCODE_DPAD_UP);
        key(KEYCODE_DPAD_DOWN);
        key(183); // the default menu key
        Robolectric.setupService(NotificationService.class)
                .onMessageReceived(new RemoteMessage.Builder("host@push").addData("player", "2").build());
        shadowOf(getMainLooper()).idle();
        assertEquals(null, player());
        screen.pause().stop().destroy();
        // Two channels of group 1 are added straight into the list this returns, without the
        // favourite toggle, before the screen is reopened on the group.
        channels(-3200).add(channels(1).get(0));
        channels(-3200).add(channels(1).get(2));
        open(-3200);
        // UP from the first favourite plays group 1's channel 2. That channel must head
        // HistoryStore, which lists the latest channel first, under the name Business.
        key(KEYCODE_DPAD_UP);
        assertPlaying(channels(1).get(2));
        assertEquals("Business", HistoryStore.getAll().get(0).getName());
    }

    @Test
    public void aLockedGroupOpensOnlyWithItsCode() throws Exception {
        open(-1);
        // Three LEFTs from the opening group reach a group that asks for a code in a dialog
        // instead of listing its channels.
        key(KEYCODE_ENTER);
        ListView list = activity.findViewById(R.id.list_item);
        key(KEYCODE_DPAD_LEFT);
        key(KEYCODE_DPAD_LEFT);
        key(KEYCODE_DPAD_LEFT);
        enterCode("");
        assertEquals("Invalid code", ShadowToast.getTextOfLatestToast());
        // Each time a code is refused the group stays closed, so the test steps away and back to
        // make the screen ask again.
        key(KEYCODE_DPAD_RIGHT);
        key(KEYCODE_DPAD_LEFT);
        enterCode("0000");
        // A non-empty wrong code gives no toast check here, but the channel list must stay GONE.
        assertEquals(View.GONE, list.getVisibility());
        key(KEYCODE_DPAD_RIGHT);
        key(KEYCODE_DPAD_LEFT);
        // Only 1234 opens the group: the list shows its two channels and no dialog is left
        // showing.
        enterCode("1234");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
    }

    @Test
    public void theFavouriteToggleIsOneStatePerChannelAndTheKeyOutlivesAReload() throws Exception {
        open(-1);
        key(KEYCODE_ENTER);
        // Row 1 of group -1 is City News. The first popup item offers adding or removing according
        // to the channel's current state.
        toggleFavourite(1, "Add to favourites");
        assertEquals(List.of("City News"), names(channels(-3200)));
        // Two RIGHTs lead to News, where row 1 must be the same City News and already offer
        // removal. This shows that the state belongs to the channel rather than to the group row.
        key(KEYCODE_DPAD_RIGHT);
        key(KEYCODE_DPAD_RIGHT);
        toggleFavourite(1, "Remove from favourites");
        assertEquals(List.of(), names(channels(-3200)));
        assertFalse(channels(-1).get(1).isFavorite());
        toggleFavourite(1, "Add to favourites");
        // After a reload from the backend the favourite is still listed and the channel still
        // flagged. The removal below must also survive the next reload.
        assertTrue(ChannelRepository.load());
        assertEquals(List.of("City News"), names(channels(-3200)));
        assertTrue(channels(-1).get(1).isFavorite());
        toggleFavourite(1, "Remove from favourites");
        assertEquals(List.of(), names(channels(-3200)));
        assertTrue(ChannelRepository.load());
        assertEquals(List.of(), names(channels(-3200)));
    }

    @Test
    public void searchListsMatchesAndPlaysTheChosenOne() throws Exception {
        open(-1);
        ListView list = activity.findViewById(R.id.list_item);
        // search opens the search view with key 184 and types sport letter by letter; two channels
        // must match.
        search("sport");
        await(() -> list.getAdapter().getCount() == 2);
        // closed without playing, the menu walks its own group again
        activity.findViewById(org.videolan.R.id.search_button).performClick();
        // After the search view is closed, DOWN and ENTER act on group -1 again and play its
        // channel 1.
        key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_ENTER);
        assertPlaying(channels(-1).get(1));
        search("sport");
        await(() -> list.getAdapter().getCount() == 2);
        // In the matches, two DOWNs then ENTER play the second match, channel 1 of group 3.
        key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_ENTER);
        assertPlaying(channels(3).get(1));
    }

    @Test
    public void typedDigitsPlayThatChannelWhenTheInfoPanelHides() throws Exception {
        open(-1);
        // Typed digits are only collected at first, so channel 0 keeps playing. After 5 s of
        // looper time the number 12 is applied and index 11, the twelfth channel, plays.
        key(KEYCODE_1);
        key(KEYCODE_2);
        assertPlaying(channels(-1).get(0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertPlaying(channels(-1).get(11));
    }

    @Test
    public void theInfoPanelShowsTheCurrentAndNextProgramme() throws Exception {
        open(-1);
        // The expected titles are fetched from the EPG URL for id 1 with ServiceHandler, so they
        // are not fixed in the test.
        JSONObject epg = new JSONObject(new ServiceHandler().get(Urls.getEpgUrl("1")));
        TextView now = activity.findViewById(R.id.program_name);
        TextView next = activity.findViewById(R.id.next_program_name);
        // 500 ms of looper time lets the panel update run, and await covers the answer arriving
        // later.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        await(() -> now.getText().length() > 0);
        assertEquals(epg.getJSONObject("current").getString("title"), now.getText().toString());
        assertEquals(epg.getJSONObject("next").getString("title"), next.getText().toString());
    }

    @Test
    public void aHistoryRowPlaysItsChannel() throws Exception {
        open(3);
        // Starting on channel 0 of group 3, each UP plays the next channel, Sport 2 and then
        // Racing. await polls until that name heads the history.
        for (String name : List.of("Sport 2", "Racing")) {
            key(KEYCODE_DPAD_UP);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            await(() -> names(HistoryStore.getAll()).get(0).equals(name));
        }
        Thread.sleep(100); // the same worker hands the history to the screen right after
        assertEquals(List.of("Racing", "Sport 2"), names(HistoryStore.getAll()).subList(0, 2));
        activity.findViewById(R.id.history_button).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView history = activity.findViewById(R.id.history_recyclerView);
        // Row 1 of the history is the older entry, Sport 2, which is channel 1 of group 3.
        // Clicking it must hide the history and play that channel.
        history.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.isHistoryVisible());
        assertPlaying(channels(3).get(1));
    }

    @Test
    public void pushedCommandsSwitchThePlayerAndClose() throws Exception {
        open(3);
        NotificationService push = Robolectric.setupService(NotificationService.class);
        // The player value 2 selects PLAYERS[2], IjkPlayerFragment, which must replay channel 0 of
        // group 3.
        push.onMessageReceived(new RemoteMessage.Builder("host@push").addData("player", "2").build());
        shadowOf(getMainLooper()).idle();
        assertEquals(IjkPlayerFragment.class, player().getClass());
        assertEquals(channels(3).get(0).getUrl(), urlOf(player()));
        push.onMessageReceived(new RemoteMessage.Builder("host@push").addData("exit", "true").build());
        shadowOf(getMainLooper()).idle();
        // The countdown ends the process 5 s later; the test ends before it does.
        assertEquals(View.VISIBLE,
                activity.findViewById(R.id.live_tv_shutdown_message_container).getVisibility());
        String message = ((TextView) activity.findViewById(R.id.live_tv_shutdown_message)).getText().toString();
        // The message must be the close string, then 4 or 5, then the sec string, so one countdown
        // tick may pass before it is read.
        assertTrue(message, message.matches(Pattern.quote(activity.getString(R.string.close)) + "[45]"
                + Pattern.quote(activity.getString(R.string.sec))));
    }

    @Test
    public void keysSavedByTheRemoteKeysSectionReplaceTheDefaults() throws Exception {
        RemoteKeysConfig keys = new RemoteKeysConfig();
        // Only the search key is changed, to S, and the config is saved under remote_keys_config
        // before the screen opens.
        keys.setSearchKey(KEYCODE_S);
        Paper.book().write("remote_keys_config", keys);
        open(-1);
        View search = activity.findViewById(R.id.search);
        // S is pressed inside the polling loop until the search view appears, because the saved
        // keys are not in use right after setup.
        await(() -> {
            key(KEYCODE_S);
            return search.getVisibility() == View.VISIBLE;
        });
        activity.findViewById(org.videolan.R.id.search_button).performClick();
        // After the search view is closed, key 184, which search() uses as the default search key,
        // must no longer open it.
        key(184);
        assertEquals(View.GONE, search.getVisibility());
    }

    @Test
    public void aStoppedPlayerIsRestartedByTheSevenSecondCheck() throws Exception {
        Channel sport2 = channels(3).get(1);
        // Sport 2 is registered again at 1000 ms instead of an hour, so its playback ends soon
        // after it starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sport2.getUrl()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        open(3);
        key(KEYCODE_DPAD_UP);
        Fragment stopped = player();
        // Seven seconds of looper time must put a new fragment in the container, and it must play
        // the same channel.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNotSame(stopped, player());
        assertPlaying(sport2);
    }

    @Test
    public void theIjkPlayerPlaysAgainAfterAPauseAndShowsAnUnreachableStream() throws Exception {
        // Loading group 1's channel 2 is made to throw IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(channels(1).get(2).getUrl()),
                new IOException("unreachable"));
        open(3);
        key(KEYCODE_DPAD_UP);
        // Channel 1 of group 3 plays in the Ijk player and must be playing again after a full
        // pause, stop, restart, start and resume cycle.
        screen.pause().stop().restart().start().resume();
        shadowOf(getMainLooper()).idle();
        assertTrue(((IjkPlayerFragment) player()).isPlaying());
        screen.pause().stop().destroy();
        open(1);
        // In group 1, two UPs reach the failing channel, whose player must show its error view.
        key(KEYCODE_DPAD_UP);
        key(KEYCODE_DPAD_UP);
        assertEquals(View.VISIBLE, player().getView().findViewById(R.id.error).getVisibility());
    }

    @Test
    public void theSpeedReadoutStopsWhenTheScreenCloses() {
        open(-1);
        TextView speed = activity.findViewById(R.id.internet_speed);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(speed.getText().length() > 0);
        screen.pause().stop().destroy();
        // The readout is blanked by hand after destroy; three more seconds of looper time must
        // leave it blank, so no update is still pending.
        speed.setText("");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("", speed.getText().toString());
    }

    @Test
    public void theListNeedsTheSessionToken() {
        Paper.book().delete("tkn");
        assertFalse(ChannelRepository.load());
    }

    private void open(int groupId) {
        // The group id goes in the ID_GROUP extra. Each call replaces screen and activity, so
        // tests that reopen the screen destroy the first one beforehand.
        Intent intent = new Intent().putExtra("ID_GROUP", groupId);
        screen = Robolectric.buildActivity(LiveTvActivity.class, intent).setup();
        activity = screen.get();
        shadowOf(getMainLooper()).idle();
    }

    private void key(int code) {
        // Idling after each key runs what the key posted to the main thread, so the next check
        // sees its effect.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(getMainLooper()).idle();
    }

    private void search(String word) {
        key(184); // the default search key
        for (char letter : word.toCharArray()) {
            // Each lowercase letter maps to its key code by offset from KEYCODE_A, so 's' becomes
            // KEYCODE_A + 18; only the letters a to z map correctly.
            key(KEYCODE_A + letter - 'a');
        }
    }

    private Fragment player() {
        // Returns null when the container holds no fragment, which the empty favourites test
        // expects.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void assertPlaying(Channel channel) throws Exception {
        // The channel's player type must be a valid index into PLAYERS.
        assertEquals(PLAYERS[channel.getPlayerType()], player().getClass());
        assertEquals(channel.getUrl(), urlOf(player()));
    }

    private static Object urlOf(Fragment player) throws Exception {
        // getDeclaredField only looks at the fragment's own class, not its superclasses. A player
        // class without its own url field throws NoSuchFieldException.
        java.lang.reflect.Field url = player.getClass().getDeclaredField("url");
        url.setAccessible(true);
        return url.get(player);
    }

    private void enterCode(String code) {
        // Takes the most recently shown dialog as the code prompt and types into the first
        // EditText in its view tree.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void toggleFavourite(int row, String action) {
        // getChildAt only sees rows that exist as views, so the list is given 100 ms of looper
        // time to lay them out. The popup's first title is checked before it is clicked, so an
        // unexpected favourite state fails at this point.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = activity.findViewById(R.id.list_item);
        list.getChildAt(row).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(action, popup.getMenu().getItem(0).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
    }

    /**
     * Searches depth-first, the root included, and returns the first view of the type, or null
     * when there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<Channel> channels(int groupId) {
        // The favourites test adds to the list this returns and the reopened screen plays those
        // channels, so callers work on the repository's own list.
        return AppConfig.INSTANCE.getRepository().getGroup(groupId).getChannels();
    }

    private static List<String> names(List<Channel> channels) {
        List<String> names = new ArrayList<>();
        for (Channel channel : channels) {
            names.add(channel.getName());
        }
        return names;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Uses wall-clock time with a 10000 ms limit. Between checks it sleeps 20 ms and idles the
        // looper so that posted results reach the views.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }
}
