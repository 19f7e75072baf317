/*
 * Runs the startup flow. Once storage permission is granted, it shows LoadingFragment and sends
 * AuthRequest on a worker thread, then routes the answer by result code on the main thread. Code 1
 * loads the channel list on another worker and opens HomeActivity; 403 shows the server's message;
 * 405 shows UpdateFragment and starts the download; any other code shows the no-answer error. The
 * error and login screens call back through SplashCallback to retry or enter a code. The static
 * updateFile links downloadUpdate to launch.
 */
package com.valvafen.orcatv.presentation.splash;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.lib.request.ResponseListener;
import com.valvafen.net.api.ApiResponse;
import com.valvafen.orcatv.auth.AuthRequest;
import com.valvafen.orcatv.data.AppConfig;
import com.valvafen.orcatv.data.ChannelRepository;
import com.valvafen.orcatv.presentation.base.BaseActivity;
import com.valvafen.orcatv.presentation.home.HomeActivity;
import com.valvafen.orcatv.presentation.splash.fragments.ErrorFragment;
import com.valvafen.orcatv.presentation.splash.fragments.LoadingFragment;
import com.valvafen.orcatv.presentation.splash.fragments.LoginFragment;
import com.valvafen.orcatv.presentation.splash.fragments.UpdateFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The launcher: authenticates the device and shows loading, error, activation-code or update
 * screens until the way into the app is open.
 */
public class SplashActivity extends BaseActivity implements SplashCallback, ResponseListener {

    /**
     * Checked before every authentication; downloadUpdate writes into shared external storage.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** The last downloaded update, handed to the installer by launch(). */
    private static File updateFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Authentication is sent only on a fresh start. After recreation the restored fragment
        // stays and no second request is sent.
        if (savedInstanceState == null) {
            authenticate();
        }
    }

    private void authenticate() {
        if (ActivityCompat.checkSelfPermission(this, STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The error screen goes up before the prompt, so a denial leaves its retry path on
            // screen. Request code 1 is not checked when the result comes back.
            showError(getString(R.string.write_storage_permission));
            ActivityCompat.requestPermissions(this, new String[]{STORAGE}, 1);
            return;
        }
        replaceFragment(R.id.container, new LoadingFragment());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request runs off the main thread, and its answer arrives in onResponse or
                // onError.
                new AuthRequest(SplashActivity.this).send();
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since one permission was requested. A denial leaves
        // the error screen for onRetry.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            authenticate();
        }
    }

    /** The authentication answer, on any thread. */
    @Override
    public void onResponse(final ApiResponse response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With code 405, the message is handed to showUpdate, which uses it as the
                // download address.
                switch (response.getCode()) {
                    case 1:
                        onAuthenticated();
                        break;
                    case 403:
                        showError(response.getMessage());
                        break;
                    case 405:
                        showUpdate(response.getMessage());
                        break;
                    default:
                        showError(getString(R.string.no_server_answer));
                        break;
                }
            }
        });
    }

    @Override
    public void onError(int statusCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showError(getString(R.string.no_server_answer));
            }
        });
    }

    /**
     * Authentication succeeded (result 1): loads the channel list with the session token, then
     * opens the home screen. Without a list the error screen offers a retry.
     */
    void onAuthenticated() {
        // ChannelRepository.load runs off the main thread; its result is carried to the UI step in
        // a final local.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean loaded = ChannelRepository.load();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!loaded) {
                            showError(getString(R.string.no_server_answer));
                            return;
                        }
                        // finish removes the splash, so Back from the home screen does not return
                        // here.
                        startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                        finish();
                    }
                });
            }
        }).start();
    }

    private void showError(String message) {
        replaceFragment(R.id.container, ErrorFragment.newInstance(message));
    }

    private void showUpdate(String url) {
        Bundle args = new Bundle();
        // The URL travels both as the fragment argument UPDATE_URL and as the download address.
        args.putString("UPDATE_URL", url);
        UpdateFragment fragment = new UpdateFragment();
        fragment.setArguments(args);
        replaceFragment(R.id.container, fragment);
        // The download starts as the fragment is placed, and setProgress and showResult reach the
        // fragment from the worker thread.
        downloadUpdate(url, this, fragment);
    }

    @Override
    public void onRetry() {
        authenticate();
    }

    @Override
    public void onEnterCode() {
        replaceFragment(R.id.container, LoginFragment.newInstance());
    }

    /**
     * Starts the splash again in a new task, with the downloaded update handed to the system
     * installer on top of it.
     */
    public static void launch(FragmentActivity activity) {
        // NEW_TASK with CLEAR_TASK drops the current back stack so the app starts over from the
        // splash.
        Intent splash = new Intent(activity, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The authority is the package name plus ".update"; FileProvider needs a provider declared
        // with that authority that covers updateFile's folder.
        Uri apk = FileProvider.getUriForFile(activity, activity.getPackageName() + ".update", updateFile);
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(apk, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // In startActivities the last intent ends on top, so the installer sits above the fresh
        // splash.
        activity.startActivities(new Intent[]{splash, install});
        activity.finish();
    }

    /**
     * Downloads the APK at url into the public Downloads folder on a worker thread, reporting the
     * percentage and then the result to the fragment.
     */
    public static void downloadUpdate(final String url, FragmentActivity activity, final UpdateFragment fragment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The public Downloads folder, built from the storage root that FileProvider shares.
                File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
                // The file is named after the URL's last path segment, so a URL ending in
                // /files/update.apk saves as Downloads/update.apk.
                File file = new File(dir, Uri.parse(url).getLastPathSegment());
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    int status = connection.getResponseCode();
                    // Any status but 200 ends the download before a file is opened.
                    if (status != HttpURLConnection.HTTP_OK) {
                        fragment.showResult("FAILED", "Server answered " + status);
                        return;
                    }
                    // getContentLength returns -1 when the server sends no length; the percentage
                    // then stays 0.
                    long length = connection.getContentLength();
                    // Creates the Downloads folder if it does not exist yet.
                    dir.mkdirs();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int read;
                        // Starting at -1 makes the first chunk report, even at 0 percent.
                        int shown = -1;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            // Multiplying before dividing keeps precision in long arithmetic:
                            // 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
                            int percent = length > 0 ? (int) (done * 100 / length) : 0;
                            // Only changes are reported, so with a correct length the fragment
                            // gets at most one call per percent step, however many chunks arrive.
                            if (percent != shown) {
                                fragment.setProgress(percent);
                                shown = percent;
                            }
                        }
                    }
                    // Set only after both streams have closed, so launch reads a fully written
                    // file.
                    updateFile = file;
                    // The restart flag is set before the fragment hears SUCCESS.
                    AppConfig.INSTANCE.setRestartRequired(true);
                    fragment.showResult("SUCCESS", file.getName());
                } catch (IOException e) {
                    // Any I/O failure, whether on connect or while copying, reports the same
                    // message.
                    fragment.showResult("FAILED", "Check internet Connection");
                }
            }
        }).start();
    }
}
