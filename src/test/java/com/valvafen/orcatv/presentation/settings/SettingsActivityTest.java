/*
 * Drives the settings screen under Robolectric against the test backend. Each test builds
 * SettingsActivity after setUp has stored a user record under the OPTIONS key, then clicks header
 * rows, sends key events, changes spinners or delivers push messages. It then checks which
 * fragment fills the container and what was persisted through Paper. Row clicks and pushes post
 * work to the main looper, so the helpers idle that looper before anything is asserted. tearDown
 * stops the backend and clears the restart flag, because AppConfig.INSTANCE outlives each test and
 * a leftover true would make the next activity finish at creation.
 */
package com.valvafen.orcatv.presentation.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.google.firebase.messaging.RemoteMessage;
import com.valvafen.orcatv.core.net.DeviceInfo;
import com.valvafen.orcatv.core.net.Urls;
import com.valvafen.orcatv.core.push.NotificationService;
import com.valvafen.orcatv.data.AppConfig;
import com.valvafen.orcatv.data.UserInfo;
import com.valvafen.orcatv.presentation.settings.fragments.AboutFragment;
import com.valvafen.orcatv.presentation.settings.fragments.AccountFragment;
import com.valvafen.orcatv.presentation.settings.fragments.CheckUpdateFragment;
import com.valvafen.orcatv.presentation.settings.fragments.QRCodeFragment;
import com.valvafen.orcatv.presentation.settings.fragments.RemoteKeysConfigFragment;
import com.valvafen.orcatv.presentation.settings.fragments.SubtitlesFragment;
import com.valvafen.orcatv.presentation.settings.model.RemoteKeysConfig;
import com.valvafen.orcatv.presentation.settings.model.SubtitleConfig;
import com.valvafen.orcatv.presentation.splash.Await;
import com.valvafen.orcatv.presentation.splash.fragments.UpdateFragment;
import com.valvafen.orcatv.testing.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Backend backend;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        backend = Backend.standIn();
        // The account record is written before the activity is built, because the first section
        // shown is the account, and it reads these fields as soon as setup completes.
        Paper.book().write("OPTIONS", new UserInfo.Builder().username("anna").message("Welcome back")
                .expireDate("2030-01-31").macAddress("AA:BB:CC:DD:EE:FF").build());
        // setup() runs the activity through create, start, resume and visible, so the first
        // section is already in place when a test begins.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
        AppConfig.INSTANCE.setRestartRequired(false);
    }

    /**
     * Clicks a header row by position; the fragment swap is posted, so the main looper is idled
     * before the caller inspects the container. Rows 0 to 5 open sections and row 6 starts the
     * system settings, as the first test shows.
     */
    private void section(int row) {
        ((ListView) settings.findViewById(R.id.header_list)).performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return settings.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private View view(int id) {
        return settings.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * Sends a full press, down then up, through the activity's dispatch, so whatever the activity
     * routes key events to receives the same pair a remote would produce.
     */
    private void press(int keyCode) {
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Builds a push whose data map holds a single key and value, the form in which the last tests
     * hand commands to NotificationService.
     */
    private static RemoteMessage push(String key, String value) {
        return new RemoteMessage.Builder("host@push").addData(key, value).build();
    }

    @Test
    public void opensOnTheAccountAndEachRowShowsItsSection() {
        assertTrue(shown() instanceof AccountFragment);
        assertEquals("User: anna", text(R.id.account_username));
        assertEquals("Expires: 2030-01-31", text(R.id.account_expire));
        assertEquals("Welcome back", text(R.id.account_message));
        assertEquals("MAC address: AA:BB:CC:DD:EE:FF", text(R.id.account_mac));

        // The row index in the header list is the index into this array, so the loop checks that
        // row N shows sections[N]. Row 2 also shows the QR image and the device MAC beneath it.
        Class<?>[] sections = {AccountFragment.class, SubtitlesFragment.class, QRCodeFragment.class,
                RemoteKeysConfigFragment.class, CheckUpdateFragment.class, AboutFragment.class};
        for (int row = 0; row < sections.length; row++) {
            section(row);
            assertEquals(sections[row], shown().getClass());
            if (row == 2) {
                assertNotNull(((ImageView) view(R.id.qr_image)).getDrawable());
                assertEquals(DeviceInfo.getMacAddress(), text(R.id.qr_mac));
            }
        }
        // After the loop the About section is still in the container, so its version text can be
        // read directly.
        assertEquals("Version 2.2.12.0-v2", text(R.id.about_version));
        // Row 6 has no fragment; it starts the system Settings activity, which Robolectric records
        // instead of launching.
        section(6);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void remoteKeyEditingSavesThePressedKeyAndBackCancels() {
        // Row 3 opens the remote key table; selecting list row 1 puts focus on the entry that is
        // stored as the search key, as the saved value below shows.
        section(3);
        RemoteKeysConfigFragment keys = (RemoteKeysConfigFragment) shown();
        ListView rows = (ListView) view(R.id.remote_keys_list);
        rows.requestFocus();
        rows.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        // Center enters edit mode; the next key pressed becomes the new binding, ends editing and
        // is saved under remote_keys_config at once.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(keys.isEditing());
        press(KeyEvent.KEYCODE_PROG_RED);
        assertFalse(keys.isEditing());
        assertEquals(KeyEvent.KEYCODE_PROG_RED, Paper.book().<RemoteKeysConfig>read("remote_keys_config").getSearchKey());

        // Back while editing only cancels the edit: the activity does not finish and the earlier
        // binding stays stored.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(keys.isEditing());
        assertFalse(settings.isFinishing());
        assertEquals(KeyEvent.KEYCODE_PROG_RED, Paper.book().<RemoteKeysConfig>read("remote_keys_config").getSearchKey());
    }

    @Test
    public void subtitlePreferencesAreSavedAndReadBack() {
        // Spinner positions map to stored values: colour position 1 gives yellow, size position 4
        // gives 32 and position position 1 gives Top. Idling lets the selection callbacks run
        // before the stored config is read.
        section(1);
        ((Spinner) view(R.id.subtitle_color)).setSelection(1);
        ((Spinner) view(R.id.subtitle_size)).setSelection(4);
        ((Spinner) view(R.id.subtitle_position)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        SubtitleConfig saved = Paper.book().read("subtitles_config");
        assertEquals(Color.YELLOW, saved.getTextColor());
        assertEquals(32f, saved.getTextSize(), 0f);
        assertEquals("Top", saved.getPosition());

        // Leaving for the account section and coming back rebuilds the subtitle fragment, which
        // must restore each spinner position from the saved config.
        section(0);
        section(1);
        assertEquals(1, ((Spinner) view(R.id.subtitle_color)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) view(R.id.subtitle_size)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) view(R.id.subtitle_position)).getSelectedItemPosition());
    }

    @Test
    public void updateSectionOffersTheNewerVersionAndDownloadsIt() throws Exception {
        // The update download writes to external storage, so the permission is granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Keeps the working server address so it can be put back after the failing check below.
        String standIn = Urls.getBaseUrl();
        // With the address on port 1 of loopback the check gets no answer and the section shows No
        // Data; Await keeps the looper running while the request fails on a worker thread.
        System.setProperty("orcatv.server", "http://127.0.0.1:1/");
        section(4);
        Await.until(() -> text(R.id.update_status).equals("No Data"));

        System.setProperty("orcatv.server", standIn);
        // Reopening the section after the address is restored repeats the check, which now finds a
        // newer version.
        section(4);
        Await.until(() -> view(R.id.update_button).isShown());
        assertEquals("Version 2.2.13.0 is available", text(R.id.update_status));
        // The button hands over to the update screen, which downloads the file and ends at 100 %
        // with the check mark shown.
        view(R.id.update_button).performClick();
        Await.until(() -> view(R.id.update_info_container) != null && view(R.id.update_info_container).isShown());
        assertTrue(shown() instanceof UpdateFragment);
        assertEquals("100 %", text(R.id.progressPercent));
        assertTrue(view(R.id.check_logo).isShown());
    }

    @Test
    public void remoteCommandsArriveThroughPushMessages() {
        // Messages go straight into the service; page 3 selects the remote keys section, the same
        // as header row 3.
        NotificationService service = Robolectric.setupService(NotificationService.class);
        service.onMessageReceived(push("page", "3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof RemoteKeysConfigFragment);
        // A page value that is not a number and close=false both leave the screen as it was.
        service.onMessageReceived(push("page", "remote"));
        service.onMessageReceived(push("close", "false"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof RemoteKeysConfigFragment);
        assertFalse(settings.isFinishing());

        // The clock is not advanced: the countdown's end would exit the process.
        service.onMessageReceived(push("exit", "true"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view(R.id.settings_shutdown_message_container).isShown());
        assertTrue(text(R.id.settings_shutdown_message).matches("The application closes in \\d sec"));

        // close=true finishes the activity at once, with no looper idle needed.
        service.onMessageReceived(push("close", "true"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void withARestartPendingSettingsClosesWithItsMessage() {
        // The flag is set before creation, and create() alone is enough, because the activity is
        // already finishing with its toast when create returns.
        AppConfig.INSTANCE.setRestartRequired(true);
        settings = Robolectric.buildActivity(SettingsActivity.class).create().get();
        assertTrue(settings.isFinishing());
        assertEquals("Settings is not available, Would you please restart application!", ShadowToast.getTextOfLatestToast());
    }
}
