/*
 * Drives SplashActivity to the licence refusal it shows with Backend.standIn(), then passes it a
 * success ApiResponse directly to check what comes next. With a tkn token stored, the splash loads
 * the channel groups into AppConfig's repository, finishes and starts HomeActivity. Each of
 * HomeActivity's three entries then starts its own screen. Without the token the splash stays open
 * and shows the no_server_answer text. refusedSplash and message are static and package-visible so
 * other code in this package can reach the same state.
 */
package com.valvafen.orcatv.presentation.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.net.api.ApiResponse;
import com.valvafen.orcatv.data.AppConfig;
import com.valvafen.orcatv.presentation.livetv.LiveTvActivity;
import com.valvafen.orcatv.presentation.settings.SettingsActivity;
import com.valvafen.orcatv.presentation.splash.Await;
import com.valvafen.orcatv.presentation.splash.SplashActivity;
import com.valvafen.orcatv.presentation.videos.activity.TabActivity;
import com.valvafen.orcatv.testing.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private Backend backend;

    /**
     * There is no null check here, so every test in this class must assign backend before it ends.
     */
    @After
    public void tearDown() {
        backend.stop();
    }

    /** A splash showing the stand-in's refusal: authentication is the licence check. */
    static SplashActivity refusedSplash() throws Exception {
        // The write permission is granted before the splash is built. The refusal text is awaited
        // instead of being read at once, because it is not yet shown when setup returns.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Await.until(() -> message(splash).contains("is not activated"));
        return splash;
    }

    /**
     * Gives an empty string while the error view is absent, so an Await condition can poll it
     * without guarding against null.
     */
    static String message(SplashActivity splash) {
        TextView view = splash.findViewById(R.id.error_message);
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void splashSuccessLoadsChannelsAndOpensHomeWhoseEntriesOpenTheirScreens() throws Exception {
        backend = Backend.standIn();
        SplashActivity splash = refusedSplash();
        // Behind the licence check: the session token is stored and the success answer is handed
        // to the splash's own listener.
        Paper.book().write("tkn", "token");
        splash.onResponse(new ApiResponse(1, "ok"));
        // The test waits for the splash to finish instead of checking at once, so it does not
        // depend on when the channel load completes.
        Await.until(() -> splash.isFinishing());
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Sport 1 at the head of group 3 shows the repository was filled from the backend's
        // channel list before home was started.
        assertEquals("Sport 1", AppConfig.INSTANCE.getRepository().getGroup(3).getChannels().get(0).getName());

        HomeActivity a = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        a.findViewById(R.id.home_live).performClick();
        Intent live = shadowOf(a).getNextStartedActivity();
        assertEquals(LiveTvActivity.class.getName(), live.getComponent().getClassName());
        // -1 is the group id that the live screen receives from the home entry; LiveTvActivityTest
        // opens the screen with the same ID_GROUP value.
        assertEquals(-1, live.getIntExtra("ID_GROUP", 0));
        a.findViewById(R.id.home_vod).performClick();
        assertEquals(TabActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.home_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashWithoutChannelListShowsTheErrorScreen() throws Exception {
        backend = Backend.standIn();
        SplashActivity splash = refusedSplash();
        Paper.book().delete("tkn"); // no token: the channel list is refused
        splash.onResponse(new ApiResponse(1, "ok"));
        // The text is compared with the no_server_answer string resolved from the splash's
        // resources, and the splash must still be open afterwards.
        Await.until(() -> message(splash).equals(splash.getString(R.string.no_server_answer)));
        assertTrue(!splash.isFinishing());
    }
}
