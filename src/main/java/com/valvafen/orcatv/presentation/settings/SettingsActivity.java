/*
 * Shows a settings screen in which a header list picks the fragment that fills the container, and
 * the last entry opens the system settings. While RemoteKeysConfigFragment is shown, key events go
 * to it so that remote keys can be recorded for its entries. Bus subscriptions close the screen,
 * switch the section on request, or run a five-second countdown and end the app when a
 * notification asks it to exit. showUpdate swaps in an UpdateFragment and starts the download, but
 * only once write-storage permission is granted.
 */
package com.valvafen.orcatv.presentation.settings;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.esp.solusion.serviplay.play.R;
import com.squareup.otto.Subscribe;
import com.valvafen.orcatv.data.AppConfig;
import com.valvafen.orcatv.core.events.CloseEvent;
import com.valvafen.orcatv.core.events.NotificationEvent;
import com.valvafen.orcatv.core.events.PageSelectEvent;
import com.valvafen.orcatv.presentation.base.BaseActivity;
import com.valvafen.orcatv.presentation.settings.fragments.AboutFragment;
import com.valvafen.orcatv.presentation.settings.fragments.AccountFragment;
import com.valvafen.orcatv.presentation.settings.fragments.CheckUpdateFragment;
import com.valvafen.orcatv.presentation.settings.fragments.QRCodeFragment;
import com.valvafen.orcatv.presentation.settings.fragments.RemoteKeysConfigFragment;
import com.valvafen.orcatv.presentation.settings.fragments.SubtitlesFragment;
import com.valvafen.orcatv.presentation.splash.SplashActivity;
import com.valvafen.orcatv.presentation.splash.fragments.UpdateFragment;

import java.util.Map;

public class SettingsActivity extends BaseActivity {

    private ListView lHeader;
    private RelativeLayout shutdownContainer;
    private TextView shutdownMessage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a restart is pending, the activity ends before setContentView, so no views or
        // listeners are set up and the fields stay null.
        if (AppConfig.INSTANCE.isRestartRequired()) {
            Toast.makeText(getApplicationContext(), "Settings is not available, Would you please restart application!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_settings);

        shutdownContainer = findViewById(R.id.settings_shutdown_message_container);
        shutdownMessage = findViewById(R.id.settings_shutdown_message);

        // The order must match the cases in openSection, where index 0 is the account section and
        // index 6 is the system settings, so inserting a title means renumbering the cases.
        String[] titles = {
                getString(R.string.account),
                getString(R.string.subtitles),
                getString(R.string.remote),
                getString(R.string.remote_config),
                getString(R.string.updates),
                getString(R.string.about),
                getString(R.string.sys_settings)};
        lHeader = findViewById(R.id.header_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles);
        lHeader.setAdapter(adapter);

        // The account section is shown at start to match the selection of row 0.
        replaceFragment(R.id.container, AccountFragment.newInstance());
        lHeader.setSelection(0);

        lHeader.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openSection(position);
            }
        });

    }

    /**
     * Positions outside 0 to 6 match no case and change nothing. PageSelectEvent pages use this
     * same numbering.
     */
    private void openSection(int section) {
        switch (section){
            case 0:
                replaceFragment(R.id.container, AccountFragment.newInstance());
                break;
            case 1:
                replaceFragment(R.id.container,SubtitlesFragment.newInstance());
                break;
            case 2:
                replaceFragment(R.id.container,QRCodeFragment.newInstance());
                break;
            case 3:
                replaceFragment(R.id.container, RemoteKeysConfigFragment.newInstance());
                break;
            case 4:
                replaceFragment(R.id.container, CheckUpdateFragment.newInstance());
                break;
            case 5:
                replaceFragment(R.id.container, AboutFragment.newInstance());
                break;
            case 6:
                // This is the only entry that leaves the container as it is and opens the platform
                // settings on top of this activity.
                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                break;
        }
    }

    public void showUpdate(String url) {
        // Without permission nothing is shown or downloaded. checkStoragePermission has already
        // made the request, so showUpdate has to be called again after the user grants it.
        if (checkStoragePermission()) {
            Bundle args = new Bundle();
            args.putString("UPDATE_URL", url);

            UpdateFragment fragment = new UpdateFragment();
            fragment.setArguments(args);

            replaceFragment(R.id.container, fragment);

            // The fragment just placed in the container is the one handed to the download, along
            // with the URL.
            SplashActivity.downloadUpdate(url, this, fragment);
        }
    }

    /**
     * Check for needed permission, request it if it is missing
     * @return false if permission doesn't exist, true otherwise
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // If permission is not granted, return false, but request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            // For older sdk permission is granted at install time
            return true;
        }
    }

    private Fragment currentFragment() {
        return (getSupportFragmentManager().findFragmentById(R.id.container));
    }
    private boolean isHeaderListFocused() {
        View view = getCurrentFocus();
        // A null focus counts as not focused, and so does focus on any view other than the list
        // itself.
        return (view != null && view.getId() == R.id.header_list);
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Fragment currentFragment = currentFragment();
        // Listen for key pressing only when RemoteKeysConfigFragment is shown
        if (currentFragment instanceof RemoteKeysConfigFragment) {
            // The event action is not checked, so both the key-down and the key-up of one press
            // pass through these branches.
            if (event.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER && event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                RemoteKeysConfigFragment keysFragment = (RemoteKeysConfigFragment) currentFragment;
                int button = keysFragment.getSelectedPosition();
                // If "edit" mode is ON, map the pressed button to the selected function
                //  and do not dispatch it further
                if (keysFragment.isEditing()) {
                    // Back cancels editing of the button
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        keysFragment.cancelEditing();
                        return true;
                    }
                    keysFragment.assignKey(event.getKeyCode(), button);
                    return true;
                }
            } else if (!isHeaderListFocused()) {
                RemoteKeysConfigFragment keysFragment = (RemoteKeysConfigFragment) currentFragment;
                if (!keysFragment.isButtonFocused()) {
                    // A Center or Enter press with no button focused starts edit mode, and repeats
                    // while already editing are swallowed, so the next other key is the one
                    // assignKey records.
                    if (keysFragment.isEditing()) return true;
                    keysFragment.startEditing();
                    return true;
                }
                // With a button focused, Center or Enter triggers that button instead of starting
                // edit mode.
                keysFragment.clickFocusedButton();
                // Always return true, to not send event to other code.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = currentFragment();
        if (currentFragment instanceof RemoteKeysConfigFragment) {
            RemoteKeysConfigFragment keysFragment = (RemoteKeysConfigFragment) currentFragment;
            // Editing is cancelled before super.onBackPressed pops the back stack or finishes the
            // activity.
            if (keysFragment.isEditing()) keysFragment.cancelEditing();
        }
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen under the name "sc_config" each time it comes to the front.
        trackScreen("sc_config");
    }


    @Subscribe
    public void onBack(CloseEvent e) {
        // Otto calls subscribers on the thread that posted the event, so finishing is moved to the
        // main thread; onPageSelect does the same for fragment swaps.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
    @Subscribe
    public void onPageSelect(PageSelectEvent e) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openSection(e.getPage());
            }
        });
    }
    @Subscribe
    public void onNotification(NotificationEvent e) {
        Map<String, String> data = e.getData();
        // Each key containing "exit" whose value is "true" starts its own countdown, so two such
        // keys start two timers.
        for (String key : data.keySet()) {
            if (key.contains("exit")) {
                if (data.get(key).equals("true")) {
                    // Show shutdown countdown, then close the application
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shutdownContainer.setVisibility(View.VISIBLE);

                            // Ticks every 1000 ms over 5000 ms. Integer division shows the whole
                            // seconds left: for example, 3999 ms left shows 3 between the close
                            // and sec strings.
                            new CountDownTimer(5000, 1000) {

                                public void onTick(long millisUntilFinished) {
                                    shutdownMessage.setText(getString(R.string.close) + millisUntilFinished / 1000 + getString(R.string.sec));
                                }

                                public void onFinish() {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        // finishAffinity closes this activity and those below it
                                        // in the task with the same affinity, then System.exit(1)
                                        // ends the process with status 1.
                                        finishAffinity();
                                        System.exit(1);
                                    } else {
                                        // Below Jelly Bean the same shutdown runs through the
                                        // compat call.
                                        ActivityCompat.finishAffinity(SettingsActivity.this);
                                        System.exit(1);
                                    }
                                }
                            }.start();
                        }
                    });
                }
            }
        }
    }

}
