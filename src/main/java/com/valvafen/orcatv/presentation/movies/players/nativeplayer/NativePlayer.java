/*
 * Plays the intent's "link" in a VideoView, with a MediaController subclass that maps D-pad keys
 * to seeking and play/pause. onStart sets up the view and issues a seek to either the previous
 * stop position or the intent's saved progress. onPause saves progress to MovieProgressStore or
 * EpisodeHistory and stops playback, which nulls videoView; onResume rebuilds only in that case.
 * When the media is prepared, an SRT file is downloaded on a worker thread and parsed, and a 100
 * ms poll on the UI handler shows the matching cue. Subtitle style comes from Paper storage, an
 * optional watermark from MovieVodActivity's config, and an "exit" notification closes the app
 * after a five-second countdown.
 */
package com.valvafen.orcatv.presentation.movies.players.nativeplayer;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.esp.solusion.serviplay.play.R;
import com.squareup.otto.Subscribe;
import com.valvafen.orcatv.core.events.NotificationEvent;
import com.valvafen.orcatv.util.view.WatermarkOverlay;
import com.valvafen.orcatv.presentation.base.BaseActivity;
import com.valvafen.orcatv.presentation.movies.players.nativeplayer.subtitle.SubtitleCue;
import com.valvafen.orcatv.presentation.movies.players.nativeplayer.subtitle.SubtitleParser;
import com.valvafen.orcatv.presentation.movies.players.nativeplayer.subtitle.SubtitleTrack;
import com.valvafen.orcatv.presentation.settings.model.SubtitleConfig;
import com.valvafen.orcatv.presentation.videos.activity.MovieVodActivity;
import com.valvafen.orcatv.presentation.videos.model.EpisodeHistory;
import com.valvafen.orcatv.presentation.videos.model.MovieProgressStore;

import io.paperdb.Paper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class NativePlayer extends BaseActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    private MediaController mediaController;
    /**
     * Null means playback is stopped. stopPlayback clears it, and startPlayback looks the same
     * layout view up again.
     */
    private VideoView videoView;
    private TextView errorView;
    private ProgressBar loadingBar;
    private View hiderView;
    private String link;
    private String subtitleLink;
    private String title;
    private MovieProgressStore.MovieProgress movieProgress;
    /**
     * Overwritten in onCreate by the "movieId" extra, which may be null; onPause checks before
     * saving under it.
     */
    private String movieId = "empty";

    private EpisodeHistory.EpisodeProgress episode;
    private boolean isEpisode = false;
    // Where the last player stopped, read in onPause; 0 until then.
    private long resumePosition;

    private TextView subtitleView;
    private SubtitleConfig subtitleConfig;

    private RelativeLayout shutdownContainer;
    private TextView shutdownMessage;

    private View blurredView;
    private FrameLayout watermarkContainer;
    /**
     * Path of the public Downloads directory, the same place downloadSubtitles writes
     * subtitle.srt. The file is reopened for parsing through this path.
     */
    private String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        link = getIntent().getStringExtra("link");
        title = getIntent().getStringExtra("title");
        subtitleLink = getIntent().getStringExtra("subtitle");
        movieProgress = (MovieProgressStore.MovieProgress) getIntent().getSerializableExtra("movieProgress");
        movieId = getIntent().getStringExtra("movieId");
        episode = (EpisodeHistory.EpisodeProgress) getIntent().getSerializableExtra("episode");
        if (episode != null) isEpisode = true;
        setContentView(R.layout.activity_native_player);
        videoView = findViewById(R.id.native_vod_player);
        errorView = findViewById(R.id.native_vod_error);
        hiderView = findViewById(R.id.native_vod_hider);
        loadingBar = findViewById(R.id.native_vod_loading);
        shutdownContainer = findViewById(R.id.native_shutdown_message_container);
        shutdownMessage = findViewById(R.id.native_shutdown_message);
        subtitleView = findViewById(R.id.native_subtitle);
        // Draws a black shadow of radius 1, offset 4 px up and to the left, behind the subtitle
        // text.
        subtitleView.setShadowLayer(1, -4, -4, Color.BLACK);
        // Returns at once. The stored style is applied later on the UI thread, so subtitleView may
        // show default styling at first.
        loadSubtitleConfig();
        watermarkContainer = findViewById(R.id.view_hide_water_mark);
        blurredView = findViewById(R.id.mBlurredView);

        if (hasWatermark()) {
            WatermarkOverlay.apply(getApplicationContext(), watermarkContainer, MovieVodActivity.watermarkConfig.getX(), MovieVodActivity.watermarkConfig.getY(), MovieVodActivity.watermarkConfig.getWidth(), MovieVodActivity.watermarkConfig.getHeight());
            watermarkContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null config, or any NullPointerException while reading it, counts as no watermark; only an
     * enabled value of 1 turns it on.
     */
    private boolean hasWatermark() {
        try {
            if (MovieVodActivity.watermarkConfig.getEnabled() == 1) {
                return true;
            } else {
                return false;
            }
        } catch (NullPointerException npe) {
            return false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The seek is issued right after setup, before preparation. VideoView keeps a pending seek
        // and applies it once the media is prepared. A start after onStop seeks to where the last
        // player stopped, the first one to the intent's saved position.
        startPlayback(link, this);
        // Positions are stored as long and narrowed to int for VideoView.seekTo.
        if (resumePosition > 0) {
            videoView.seekTo((int) resumePosition);
        } else if (!isEpisode) {
            if (movieProgress != null) {
                videoView.seekTo((int) movieProgress.getPosition());
            }
        } else {
            if (episode != null) {
                videoView.seekTo((int) episode.getPosition());
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs setup only when videoView was nulled by onPause without an onStop, and seeks to
        // where the last player stopped.
        if (videoView == null) {
            startPlayback(link, this);
            // Only resumePosition is used here; the intent's saved record is applied by onStart
            // alone.
            if (resumePosition > 0) videoView.seekTo((int) resumePosition);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // VideoView positions are in milliseconds, so playback of 9751 ms or less is not saved.
        // After onCompletion, videoView is already null and nothing is saved.
        long currentPosition = videoView == null ? 0 : videoView.getCurrentPosition();
        resumePosition = currentPosition;
        if (currentPosition > 9751) {
            if (!isEpisode) {
                // A movie without an intent record saves under movieId, and only if that is
                // non-null. Otherwise the record's id is reused. Episodes save under the intent
                // episode's series, season and episode ids.
                if (movieProgress == null) {
                    if (movieId != null) {
                        MovieProgressStore.save(new MovieProgressStore.MovieProgress(movieId, currentPosition));
                    }
                } else {
                    MovieProgressStore.save(new MovieProgressStore.MovieProgress(movieProgress.getMovieId(), currentPosition));
                }
            } else {
                EpisodeHistory.save(new EpisodeHistory.EpisodeProgress(episode.getSeriesId(), episode.getSeasonId(), episode.getEpisodeId(), currentPosition));
            }
        }
        // Stopping after the position has been read matters: stopPlayback nulls videoView.
        stopPlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When onPause has already run, only the callback removal has any effect here.
        stopPlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Wires a new MediaController and the three listeners to the view and sets the URI. The seek
     * and start happen elsewhere: the seek in onStart and onResume, and the start in onPrepared.
     */
    private void startPlayback(String link, Context context) {
        if (link != null && !link.equals("")) {
            // Brings back the same layout view after stopPlayback cleared the field.
            if (videoView == null) {
                videoView = findViewById(R.id.native_vod_player);
            }
            // Right and left seek 6000 ms forward or back from the current position. Center always
            // toggles play and pause. Enter toggles only while the controller is showing and
            // otherwise shows it. Each acts on the key's down event only. Every key still reaches
            // the default handling.
            mediaController = new MediaController(this) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    // Key-up and other non-down actions skip the custom mapping.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_DPAD_RIGHT: {
                            // At position 30000, Right seeks to 36000 and Left to 24000.
                            videoView.seekTo(videoView.getCurrentPosition() + 6000);
                        }
                        return super.dispatchKeyEvent(event);
                        case KeyEvent.KEYCODE_DPAD_LEFT: {
                            videoView.seekTo(videoView.getCurrentPosition() - 6000);
                        }
                        return super.dispatchKeyEvent(event);
                        case KeyEvent.KEYCODE_DPAD_CENTER: {
                            if (!videoView.isPlaying()) {
                                videoView.start();
                            } else {
                                videoView.pause();

                            }
                        }
                        return super.dispatchKeyEvent(event);
                        case KeyEvent.KEYCODE_ENTER: {
                            if (mediaController.isShowing()) {
                                if (!videoView.isPlaying()) {
                                    videoView.start();
                                } else {
                                    videoView.pause();
                                }
                            } else {
                                mediaController.show();
                            }
                        }
                        return super.dispatchKeyEvent(event);
                    }

                    return super.dispatchKeyEvent(event);
                }
            };
            mediaController.setAnchorView(videoView);
            mediaController.setMediaPlayer(videoView);
            mediaController.setEnabled(true);
            mediaController.setFocusable(false);
            // Each startPlayback replaces the previous controller on the view with a new one.
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(Uri.parse(link));
            videoView.setOnErrorListener(this);
            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
        } else {
            showError();
        }
    }

    private void stopPlayback() {
        if (handler != null) {
            handler.removeCallbacks(subtitleUpdater);
        }
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
    }

    private void showVideo() {
        errorView.setVisibility(View.GONE);
        hiderView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
    }

    private void showError() {
        errorView.setVisibility(View.VISIBLE);
        hiderView.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        showError();
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Runs after each preparation, so every setup downloads and parses the subtitle file again
        // before playback starts.
        showVideo();
        if (subtitleLink != null) downloadSubtitles(subtitleLink);
        mediaPlayer.start();
    }

    @Override
    public void onBackPressed() {
        // A first Back press hides a showing controller; the next Back press leaves the activity.
        if (videoView != null && mediaController.isShowing()) {
            mediaController.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Finishing right after stopping leaves videoView null, so the onPause that follows saves
        // nothing.
        stopPlayback();
        finish();
    }

    /*** Subtitles conf ***/

    public SubtitleTrack subtitles;

    /**
     * Created with the constructing thread's looper, the activity's main thread. Runnables posted
     * here therefore touch views on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Posts itself again every 100 ms, paused or not, until stopPlayback removes it. Cues are
     * scanned in the order cues.values() returns them. Each cue already ended hides the text, and
     * the first cue containing the time is shown and ends the scan. Take cues 1000–3000 and
     * 5000–7000. At 4000 the first hides and the second matches neither branch, so the text stays
     * hidden. At 6000 the first hides, then the second shows. A time before every cue changes
     * nothing.
     */
    private Runnable subtitleUpdater = new Runnable() {
        public void run() {
            if (videoView != null && videoView.isPlaying()) {
                int currentTime = videoView.getCurrentPosition();
                for (SubtitleCue cue : subtitles.cues.values()) {
                    if (currentTime >= cue.start.millis && currentTime <= cue.end.millis) {
                        showSubtitle(cue);
                        break;
                    } else if (currentTime > cue.end.millis) {
                        showSubtitle(null);
                    }
                }
            }
            handler.postDelayed(this, 100);
        }
    };


    /**
     * Null or empty content hides the view. Otherwise the cue text is rendered through
     * Html.fromHtml, so HTML tags in a cue become styling.
     */
    public void showSubtitle(SubtitleCue currentCue) {
        if (currentCue == null || currentCue.content.equals("")) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(Html.fromHtml(currentCue.content));
        }
    }

    /**
     * Runs off the UI thread. The URL is opened once for its content length and again through
     * openStream for the bytes.
     */
    private void downloadSubtitles(final String subtitleUrl) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(subtitleUrl);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    int fileLength = connection.getContentLength();
                    InputStream input = url.openStream();
                    DataInputStream dis = new DataInputStream(input);

                    byte[] buffer = new byte[1024];
                    int length;
                    long total = 0;
                    FileOutputStream output = new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS), "subtitle.srt"));
                    try {
                        // Copies in 1024-byte chunks to subtitle.srt in the public Downloads
                        // directory, overwriting any file with that name. A read error ends the
                        // copy, and the partial file is not parsed.
                        while ((length = dis.read(buffer)) > 0) {
                            total += length;
                            long percentage = (total * 100) / fileLength;
                            output.write(buffer, 0, length);
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                    // Reopens the copy by its path for SubtitleParser, which receives the file
                    // name and the stream.
                    File file = new File(downloadDir, "subtitle.srt");
                    InputStream is = new FileInputStream(file);


                    SubtitleParser parser = new SubtitleParser();
                    subtitles = parser.parseFile("subtitle.srt", is);
                    output.flush();
                    output.close();
                    dis.close();
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Polling starts only when a track was parsed and a player is still up. It is posted
                // through the UI thread onto the handler's looper, replacing a running poll.
                if (subtitles != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            handler.removeCallbacks(subtitleUpdater);
                            if (videoView != null) handler.post(subtitleUpdater);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reads "subtitles_config" from Paper's default book on a worker thread and applies it on the
     * UI thread. With no stored config the layout's style stays. Only the position "Top" changes
     * placement, by aligning the view to the parent's top.
     */
    private void loadSubtitleConfig() {
        new Thread(new Runnable() {
            public void run() {
                subtitleConfig = Paper.book().read("subtitles_config");
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (subtitleConfig != null) {
                            subtitleView.setTextColor(subtitleConfig.getTextColor());
                            subtitleView.setTextSize(subtitleConfig.getTextSize());
                            if (subtitleConfig.getPosition().equals("Top")) {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subtitleView.getLayoutParams();
                                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                subtitleView.setLayoutParams(params);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * An Otto subscriber. Every key containing "exit" whose value is "true" shows the shutdown
     * banner and starts its own five-second timer, so two such keys start two timers. Each tick
     * shows whole seconds left by integer division, so 4980 ms shows 4. On finish, the app's
     * activities are finished and the process exits with status 1.
     */
    @Subscribe
    public void onNotification(NotificationEvent event) {
        Map<String, String> data = event.getData();
        for (String key : data.keySet()) {
            if (key.contains("exit") && data.get(key).equals("true")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shutdownContainer.setVisibility(View.VISIBLE);
                        new CountDownTimer(5000, 1000) {
                            public void onTick(long millisUntilFinished) {
                                shutdownMessage.setText(getString(R.string.close) + millisUntilFinished / 1000 + getString(R.string.sec));
                            }

                            public void onFinish() {
                                // Both branches end the same way. Jelly Bean and later call
                                // Activity.finishAffinity directly, while older releases go
                                // through ActivityCompat.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                    finishAffinity();
                                    System.exit(1);
                                } else {
                                    ActivityCompat.finishAffinity(NativePlayer.this);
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
