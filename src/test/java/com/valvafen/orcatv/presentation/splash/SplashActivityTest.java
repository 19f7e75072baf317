/*
 * Drives the splash screen under Robolectric against the test backend, which refuses this device,
 * so most tests start from the error fragment. From there they go on to retry, the activation-code
 * form, direct onResponse and onError calls with chosen status codes, and the APK update path.
 * Await keeps the main looper and its clock running while network work finishes on worker threads.
 * Storage permission is granted in setUp and denied only where a test needs it. tearDown stops the
 * backend and clears the restart flag that a finished download sets.
 */
package com.valvafen.orcatv.presentation.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.testing.Backend;
import com.valvafen.lib.request.ResponseListener;
import com.valvafen.net.api.ApiResponse;
import com.valvafen.orcatv.core.net.DeviceInfo;
import com.valvafen.orcatv.core.net.Urls;
import com.valvafen.orcatv.data.AppConfig;
import com.valvafen.orcatv.presentation.splash.fragments.ErrorFragment;
import com.valvafen.orcatv.presentation.splash.fragments.LoginFragment;
import com.valvafen.orcatv.presentation.splash.fragments.UpdateFragment;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Backend backend;
    private ActivityController<SplashActivity> screen;
    private SplashActivity splash;

    @Before
    public void setUp() throws Exception {
        backend = Backend.standIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    @After
    public void tearDown() {
        backend.stop();
        AppConfig.INSTANCE.setRestartRequired(false);
    }

    /**
     * Builds the activity through resume and waits for the first answer, a refusal or a failure,
     * to put the error fragment into the container.
     */
    private void startOnError() throws Exception {
        screen = Robolectric.buildActivity(SplashActivity.class).setup();
        splash = screen.get();
        Await.until(() -> shown() instanceof ErrorFragment);
    }

    private Fragment shown() {
        return splash.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private View view(int id) {
        return splash.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) splash.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherShowsTheRefusalWithTheCodeButton() throws Exception {
        startOnError();
        // The refusal message names the device MAC, and the code button lets the user enter an
        // activation code instead.
        assertEquals("Device with mac address " + DeviceInfo.getMacAddress() + " is not activated on this server",
                text(R.id.error_message));
        assertTrue(view(R.id.btn_code).isShown());
    }

    @Test
    public void retryAuthenticatesAgainAndARefusedCodeShowsInRed() throws Exception {
        startOnError();
        // Retry must replace the error fragment with a new instance, so the wait compares identity
        // as well as type.
        Fragment refusal = shown();
        view(R.id.btn_retry).performClick();
        Await.until(() -> shown() instanceof ErrorFragment && shown() != refusal);

        view(R.id.btn_code).performClick();
        Await.until(() -> shown() instanceof LoginFragment);
        ((EditText) view(R.id.et_code)).setText("4321");
        // The backend refuses code 4321: the message turns red, the form stays shown and the code
        // field is emptied for another try.
        view(R.id.btn_login).performClick();
        Await.until(() -> text(R.id.txt_message).contains("Activation code 4321 was refused"));
        assertEquals(Color.RED, ((TextView) view(R.id.txt_message)).getCurrentTextColor());
        assertTrue(view(R.id.et_code).isShown());
        assertEquals("", text(R.id.et_code));

        // An answer that cannot be read gives the form back with the connection message.
        backend.stop();
        backend = Backend.answering("not json");
        view(R.id.btn_login).performClick();
        Await.until(() -> text(R.id.txt_message).equals(splash.getString(R.string.no_server_answer)));
        assertTrue(view(R.id.btn_login).isShown());
    }

    @Test
    public void anAnswerAfterTheCodeOrUpdateScreenIsClosedIsDropped() throws Exception {
        // Answers that arrive after destroy run on worker threads or the main looper; collecting
        // uncaught exceptions here turns any crash there into a failed assertion rather than lost
        // output.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            startOnError();
            view(R.id.btn_code).performClick();
            Await.until(() -> shown() instanceof LoginFragment);
            // The login request is in flight when the screen is torn down; the sleep lets its
            // answer come back, and the clock is advanced a second to deliver anything posted.
            view(R.id.btn_login).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            screen.pause().stop().destroy();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }

        startOnError();
        // Status 405 with an APK URL is the update answer; it opens the update fragment and starts
        // the download.
        splash.onResponse(new ApiResponse(405, Urls.getBaseUrl() + "apk/orcatv-2.2.13.0.apk"));
        Await.until(() -> view(R.id.update_info_container) != null && view(R.id.update_info_container).isShown());
        UpdateFragment update = (UpdateFragment) shown();
        screen.pause().stop().destroy();
        // Reporting a result to an update fragment whose activity is destroyed must not throw.
        update.showResult("SUCCESS", "orcatv-2.2.13.0.apk");
    }

    @Test
    public void noAnswerOrAnUnreadableAnswerShowsTheConnectionMessage() throws Exception {
        // Nothing answers on port 1, so authentication fails, and the error shows the connection
        // message with no code button.
        System.setProperty("orcatv.server", "http://127.0.0.1:1/");
        startOnError();
        String noAnswer = splash.getString(R.string.no_server_answer);
        assertEquals(noAnswer, text(R.id.error_message));
        assertFalse(view(R.id.btn_code).isShown());

        // Other statuses show the server's text as the error, while a parse error goes back to the
        // connection message.
        splash.onResponse(new ApiResponse(403, "Account blocked"));
        Await.until(() -> text(R.id.error_message).equals("Account blocked"));
        splash.onError(ResponseListener.PARSE_ERROR);
        Await.until(() -> text(R.id.error_message).equals(noAnswer));
    }

    @Test
    public void withoutStoragePermissionRetryOpensTheAppSettings() throws Exception {
        // Denying storage overrides setUp's grant; the error then asks for the permission, and
        // retry opens this app's details page and closes the splash.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        startOnError();
        assertEquals(splash.getString(R.string.write_storage_permission), text(R.id.error_message));
        view(R.id.btn_retry).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anUpdateAnswerDownloadsTheApkThatInstallHandsToTheInstaller() throws Exception {
        startOnError();
        // The APK is saved under Download on external storage, the bar reaches 100 and a restart
        // is marked required, which tearDown clears.
        splash.onResponse(new ApiResponse(405, Urls.getBaseUrl() + "apk/orcatv-2.2.13.0.apk"));
        Await.until(() -> view(R.id.update_info_container) != null && view(R.id.update_info_container).isShown());
        assertEquals(100, ((ProgressBar) splash.findViewById(R.id.updateProgressBar)).getProgress());
        assertEquals("100 %", text(R.id.progressPercent));
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/orcatv-2.2.13.0.apk");
        assertEquals(300000, apk.length());
        assertTrue(AppConfig.INSTANCE.isRestartRequired());

        // Install starts two activities in order, the package installer view of the APK and then a
        // fresh splash, so the two getNextStartedActivity calls must be read in that order.
        view(R.id.update_info_btn_install).performClick();
        Intent installer = shadowOf(splash).getNextStartedActivity();
        Intent relaunch = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void aDownloadWithoutConnectionOffersRetry() throws Exception {
        startOnError();
        // The address changes after startup, so only the download, whose URL is built from it,
        // goes to the dead port.
        System.setProperty("orcatv.server", "http://127.0.0.1:1/");
        splash.onResponse(new ApiResponse(405, Urls.getBaseUrl() + "apk/orcatv-2.2.13.0.apk"));
        Await.until(() -> view(R.id.update_info_container) != null && view(R.id.update_info_container).isShown());
        assertEquals(splash.getString(R.string.download_failed), text(R.id.update_info_error_message));
        assertEquals("Check internet Connection", text(R.id.update_info_error_specif_message));
        // A failed download leaves the restart flag unset, and the same button then returns to the
        // error screen.
        assertFalse(AppConfig.INSTANCE.isRestartRequired());
        view(R.id.update_info_btn_install).performClick();
        Await.until(() -> shown() instanceof ErrorFragment);
    }
}
