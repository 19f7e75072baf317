/*
 * Plays the video URL from the launching intent full screen with ExoPlayer, resumes from a saved
 * movie or episode position, and saves the position again on pause. The lifecycle owns the player.
 * onStart, or onResume after a pause, builds it through initPlayer, and onPause and onStop release
 * it while keeping its play flag and position in fields for the next build. Remote keys step the
 * position back or forward in growing steps and toggle play and pause. An optional subtitle file
 * is downloaded in the background and feeds a 100 ms poll that shows the cue matching the
 * position. A notification with an "exit" key set to "true" shows a five-second countdown, then
 * closes the task and exits the process.
 */
package com.valvafen.orcatv.presentation.movies.players;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.squareup.otto.Subscribe;
import com.valvafen.orcatv.core.events.NotificationEvent;
import com.valvafen.orcatv.data.model.MovieItem;
import com.valvafen.orcatv.presentation.base.BaseActivity;
import com.valvafen.orcatv.presentation.movies.players.nativeplayer.subtitle.SubtitleCue;
import com.valvafen.orcatv.presentation.movies.players.nativeplayer.subtitle.SubtitleParser;
import com.valvafen.orcatv.presentation.movies.players.nativeplayer.subtitle.SubtitleTrack;
import com.valvafen.orcatv.presentation.settings.model.SubtitleConfig;
import com.valvafen.orcatv.presentation.videos.activity.MovieVodActivity;
import com.valvafen.orcatv.presentation.videos.model.EpisodeHistory;
import com.valvafen.orcatv.presentation.videos.model.MovieProgressStore;
import com.valvafen.orcatv.util.view.WatermarkOverlay;

import io.paperdb.Paper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Full-screen player for the "link" extra. It registers itself with the player in initPlayer, so
 * the on...(...) methods below receive its playback callbacks.
 */
public class ExoMoviePlayer extends BaseActivity implements ExoPlayer.EventListener {
  private SimpleExoPlayerView playerView;
  private SimpleExoPlayer player;
  /**
   * Set to true in onCreate. releasePlayer overwrites it with the released player's flag, so the
   * next initPlayer restores play or pause.
   */
  private boolean playWhenReady;
  /**
   * -1 means no player has been released yet. onStart uses that to apply the intent's saved
   * position instead.
   */
  private long resumePosition = -1;
  private DefaultTrackSelector trackSelector;

  private DataSource.Factory dataSourceFactory;
  private BandwidthMeter bandwidthMeter;
  private Timeline.Window window;

  private ProgressBar loadingProgress;
  private TextView errorView;
  private View hider;
  private String link;
  private String title;
  private String subtitleUrl;
  private MovieProgressStore.MovieProgress progress;
  /**
   * onCreate overwrites this with the extra, which may be null. In that case, with no progress
   * extra, onPause saves no movie progress.
   */
  private String movieId = "empty";

  private EpisodeHistory.EpisodeProgress episode;
  /**
   * True only when the "episode" extra was present. It makes both resuming and saving use episode
   * history instead of movie progress.
   */
  private boolean hasEpisode = false;
  private SubtitleConfig subtitleConfig;
  private MovieItem item;
  private FrameLayout watermarkView;
  /**
   * seekCount counts DPAD left and right key-downs since the last reset. seekStartTime holds the
   * clock at the first of them, truncated to int like the key-up time, so their difference stays
   * correct for short gaps.
   */
  private int seekCount = 0;
  private int seekStartTime = 0;

  private RelativeLayout shutdownContainer;
  private TextView shutdownMessage;
  private TextView seekForwardView;
  private TextView seekRewindView;
  private View blurredView;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    link = getIntent().getStringExtra("link");
    title = getIntent().getStringExtra("title");
    subtitleUrl = getIntent().getStringExtra("subtitle");
    progress =
        (MovieProgressStore.MovieProgress) getIntent().getSerializableExtra("movieProgress");
    movieId = getIntent().getStringExtra("movieId");
    episode = (EpisodeHistory.EpisodeProgress) getIntent().getSerializableExtra("episode");
    item = (MovieItem) getIntent().getSerializableExtra("item");
    if (episode != null) {
      hasEpisode = true;
    }

    setContentView(R.layout.exo_movie_player);
    loadingProgress = findViewById(R.id.player_loading);
    errorView = findViewById(R.id.player_error);
    hider = findViewById(R.id.exo_hider);
    seekForwardView = findViewById(R.id.exo_seek_forward);
    seekRewindView = findViewById(R.id.exo_seek_rewind);
    shutdownContainer = findViewById(R.id.exo_shutdown_message_container);
    shutdownMessage = findViewById(R.id.exo_shutdown_message);

    playWhenReady = true;
    bandwidthMeter = new DefaultBandwidthMeter();
    // The bandwidth meter doubles as the transfer listener, so downloaded bytes feed the estimate
    // that the adaptive track selection in initPlayer uses.
    dataSourceFactory =
        new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
    window = new Timeline.Window();


    watermarkView = findViewById(R.id.view_hide_water_mark);
    blurredView = findViewById(R.id.mBlurredView);
    // The watermark's position and size come from the static config on MovieVodActivity. It is
    // applied once here and made visible on the first ready state.
    if (shouldShowWatermark()) {
      WatermarkOverlay.apply(
          getApplicationContext(),
          watermarkView,
          MovieVodActivity.watermarkConfig.getX(),
          MovieVodActivity.watermarkConfig.getY(),
          MovieVodActivity.watermarkConfig.getWidth(),
          MovieVodActivity.watermarkConfig.getHeight());
    }
  }

  /**
   * Only an enabled value of 1 turns the watermark on. A NullPointerException, for example from a
   * missing config, counts as disabled.
   */
  private boolean shouldShowWatermark() {
    try {

      return MovieVodActivity.watermarkConfig.getEnabled() == 1;
    } catch (NullPointerException ex) {
      return false;
    }
  }

  private TextView subtitleView;
  public SubtitleTrack subtitles;
  /**
   * The public Downloads directory. loadSubtitle writes subtitle.srt there and reads it back
   * through this path.
   */
  private String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
  /**
   * Created while the activity is constructed on the main thread, so subtitleUpdater runs on the
   * UI thread.
   */
  private Handler handler = new Handler();

  /**
   * Needs the fields set in onCreate: link, bandwidthMeter and dataSourceFactory. Each call builds
   * a new player and track selector, so the previous player must already be released. Each call
   * also restarts the subtitle style load and the subtitle download on background threads.
   */
  private void initPlayer() {
    playerView = findViewById(R.id.player_view);
    playerView.requestFocus();
    subtitleView = findViewById(R.id.exo_subtitle);
    // Runs asynchronously. Color, size and position reach subtitleView later on the UI thread.
    loadSubtitleConfig();
    AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
        new AdaptiveTrackSelection.Factory(bandwidthMeter);
    trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
    player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
    playerView.setPlayer(player);
    player.setPlayWhenReady(playWhenReady);
    DefaultExtractorsFactory extractorsFactory =
        new DefaultExtractorsFactory();

    ExtractorMediaSource mediaSource =
        new ExtractorMediaSource(Uri.parse(link), dataSourceFactory, extractorsFactory, null, null);
    player.prepare(mediaSource);
    // Routes state changes to onPlayerStateChanged and failures to onPlayerError.
    player.addListener(this);

    // Every rebuilt player downloads the subtitle again, and that download restarts the poll for
    // the new player.
    if (subtitleUrl != null) {
      loadSubtitle(subtitleUrl);
    }

  }

  /**
   * A second call finds player null and only clears the poll, so onPause followed by onStop
   * releases the player once.
   */
  private void releasePlayer() {
    if (handler != null) {
      // subtitleUpdater reposts itself every 100 ms, so it has to be removed here or it keeps
      // running without a player.
      handler.removeCallbacks(subtitleUpdater);
    }
    if (player != null) {
      // Keeps the play flag and the position, so a rebuilt player starts in the same play/pause
      // state and where this one stopped.
      playWhenReady = player.getPlayWhenReady();
      resumePosition = player.getCurrentPosition();
      player.release();
      player = null;
      trackSelector = null;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    initPlayer();
    // A player rebuilt after onStop seeks to where the released one stopped. The first start
    // applies the saved position from the intent extra; without either extra, playback starts
    // from the beginning.
    if (resumePosition >= 0) {
      // Example: a player released at 125000 ms seeks back to 125000, even if the intent carried
      // an older saved position.
      player.seekTo(resumePosition);
    } else if (!hasEpisode) {
      if (progress != null) {

        player.seekTo(progress.getPosition());
      }
    } else {

      if (episode != null) {

        player.seekTo(episode.getPosition());
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // onStart already built a player. This only rebuilds after onPause released it without a new
    // onStart, and seeks to where the released player stopped.
    if (player == null) {
      initPlayer();
      player.seekTo(resumePosition);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // getCurrentPosition() must be read before releasePlayer below, which nulls the player.
    long position = player.getCurrentPosition();
    // Only remember the position once playback got past the first seconds
    if (position > 9751) {
      // hasEpisode chooses the store. Movies go to MovieProgressStore and episodes go to
      // EpisodeHistory.
      if (!hasEpisode) {
        if (progress == null) {
          if (movieId != null) {
            // A movie with no stored progress is saved under the movieId extra, for example with
            // position 30000.
            MovieProgressStore.save(new MovieProgressStore.MovieProgress(movieId, position));
          }
        } else {
          // Existing progress keeps its own movie id rather than the movieId extra.
          MovieProgressStore.save(new MovieProgressStore.MovieProgress(progress.getMovieId(), position));
        }
      } else {
        // The series, season and episode ids are copied from the intent's episode, with only the
        // position replaced.
        EpisodeHistory.save(new EpisodeHistory.EpisodeProgress(episode.getSeriesId(), episode.getSeasonId(), episode.getEpisodeId(), position));
      }
    }

    releasePlayer();
  }

  @Override
  public void onStop() {
    super.onStop();
    // After onPause has already released the player, this call only clears the subtitle poll.
    releasePlayer();
  }

  /**
   * Called from onPlayerError. Hides the spinner and the player view, and shows the error text and
   * hider.
   */
  private void showError() {

    loadingProgress.setVisibility(View.GONE);
    errorView.setVisibility(View.VISIBLE);
    hider.setVisibility(View.VISIBLE);
    playerView.setVisibility(View.GONE);
  }

  @Override
  public void onPositionDiscontinuity() {
  }

  @Override
  public void onTimelineChanged(Timeline timeline, Object manifest) {

  }

  @Override
  public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

  }

  @Override
  public void onLoadingChanged(boolean isLoading) {
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    // Ready hides every overlay, buffering shows only the spinner, and ended closes the activity.
    // Any other state leaves the views as they are.
    switch (playbackState) {
      case ExoPlayer.STATE_READY:
        errorView.setVisibility(View.GONE);
        hider.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
        // The watermark shows only when enabled. Buffering does not hide it again.
        if (shouldShowWatermark()) {
          watermarkView.setVisibility(View.VISIBLE);
        }
        break;
      case ExoPlayer.STATE_BUFFERING:
        errorView.setVisibility(View.GONE);
        hider.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);

        break;
      case ExoPlayer.STATE_ENDED:
        // Finishing triggers onPause, which saves the end position as progress.
        finish();
        break;

    }
  }

  @Override
  public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
  }

  @Override
  public void onPlayerError(ExoPlaybackException error) {
    showError();
  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_LEFT:
        playerView.showController();
        // Seeks only when the position is more than 24 s in, so even the largest step stays above
        // zero. At 20000 ms nothing moves and seekCount is not incremented.
        if (player.getCurrentPosition() - 24000 > 0) {

          // Seek step grows the longer the key is held
          if (seekCount == 0) {
            seekStartTime = (int) System.currentTimeMillis();
          }
          seekCount++;
          // Counts 1 to 9 step 6 s and counts 11 to 39 step 12 s. Every other count, 10 included
          // and 40 upward, steps 24 s. For example, the 15th press at 300000 ms seeks to 288000.
          if (seekCount < 10) {
            seekRewindView.setText(" X1");
            seekRewindView.setVisibility(View.VISIBLE);
            player.seekTo(player.getCurrentPosition() - 6000);
            // Returning here gives the same result as the shared return below. The other branches
            // fall through to it.
            return true;
          } else if (seekCount > 10 && seekCount < 40) {
            player.seekTo(player.getCurrentPosition() - 12000);
            seekRewindView.setText(" X2");
            seekRewindView.setVisibility(View.VISIBLE);
          } else {
            player.seekTo(player.getCurrentPosition() - 24000);
            seekRewindView.setText(" X4");
            seekRewindView.setVisibility(View.VISIBLE);
          }
        }

        return true;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        playerView.showController();
        if (seekCount == 0) {
          seekStartTime = (int) System.currentTimeMillis();
        }
        seekCount++;
        // Mirrors the rewind guard: the largest 24 s step must still land before the end. Unlike
        // rewind, the counter here grows even when the guard blocks the seek.
        if (player.getCurrentPosition() < player.getDuration() - 24000) {
          if (seekCount < 10) {
            seekForwardView.setText("X1 ");
            seekForwardView.setVisibility(View.VISIBLE);
            player.seekTo(player.getCurrentPosition() + 6000);
            return true;

          } else if (seekCount > 10 && seekCount < 40) {
            player.seekTo(player.getCurrentPosition() + 12000);
            seekForwardView.setText("X2 ");
            seekForwardView.setVisibility(View.VISIBLE);
          } else {
            player.seekTo(player.getCurrentPosition() + 24000);
            seekForwardView.setText("X4 ");
            seekForwardView.setVisibility(View.VISIBLE);
          }
        }
        return true;
      case KeyEvent.KEYCODE_DPAD_CENTER:

        // DPAD_CENTER and ENTER both flip the play flag read from getPlayWhenReady().
        if (!player.getPlayWhenReady()) {
          player.setPlayWhenReady(true);
        } else {
          player.setPlayWhenReady(false);
        }
        return true;
      case KeyEvent.KEYCODE_ENTER:
        if (!player.getPlayWhenReady()) {
          player.setPlayWhenReady(true);
        } else {
          player.setPlayWhenReady(false);
        }
        return true;

      default:
        // Other keys, such as back, get the base activity's handling.
        return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {

    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_LEFT:
        // Hides both step labels. The counter resets only if this key-up comes more than 3000 ms
        // after the first press. For example, twelve quick taps within 3 s keep counting and reach
        // the 12 s step.
        int rewindEndTime = (int) System.currentTimeMillis();
        seekForwardView.setVisibility(View.GONE);
        seekRewindView.setVisibility(View.GONE);
        if (rewindEndTime - seekStartTime > 3000) {
          seekCount = 0;
        }
        return true;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        // Same reset rule as rewind. The counter and start time are shared by both directions.
        int endTime = (int) System.currentTimeMillis();
        seekForwardView.setVisibility(View.GONE);
        seekRewindView.setVisibility(View.GONE);
        if (endTime - seekStartTime > 3000) {
          seekCount = 0;
        }

        return true;
      default:
        return super.onKeyUp(keyCode, event);
    }
  }


  /**
   * Called on the UI thread by the poll. A null or empty cue hides the view. Cue content is
   * rendered as HTML, so markup such as italics is kept.
   */
  public void showSubtitle(SubtitleCue cue) {

    if (cue != null && !cue.content.equals("")) {
      subtitleView.setVisibility(View.VISIBLE);
      subtitleView.setText(Html.fromHtml(cue.content));
    } else {
      subtitleView.setVisibility(View.GONE);
    }
  }



  /**
   * Runs on a new thread. It downloads the URL into Downloads/subtitle.srt, parses that file into
   * subtitles, then returns to the UI thread to start the poll. Any exception is printed and stops
   * the remaining steps.
   */
  private void loadSubtitle(final String url) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          URL sub = new URL(url);
          // This connection is used only for the content length. openStream below opens a separate
          // connection to read the data.
          URLConnection ucon = sub.openConnection();

          ucon.connect();

          int lenghtOfFile = ucon.getContentLength();
          InputStream is = sub.openStream();
          DataInputStream dis = new DataInputStream(is);

          byte[] buffer = new byte[1024];
          int length;
          long total = 0;

          FileOutputStream fos = new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(
              Environment.DIRECTORY_DOWNLOADS), "subtitle.srt"));

          try {
            while ((length = dis.read(buffer)) > 0) {
              total += length;
              final long percentage = total * 100 / lenghtOfFile;
              fos.write(buffer, 0, length);
            }

          } catch (Exception e) {
            // A copy cut short is not parsed.
            throw e;
          }
          File file = new File(downloadPath, "subtitle.srt");
          InputStream inputStream = new FileInputStream(file);
          SubtitleParser parser = new SubtitleParser();
          // The parsed track is kept in a field that the poll reads on the UI thread.
          subtitles = parser.parseFile("subtitle.srt", inputStream);
          fos.flush();
          fos.close();

          dis.close();
          inputStream.close();
        } catch (Exception e) {
          e.printStackTrace();
        }

        // Any failure above leaves subtitles null, and polling never starts. A released player
        // starts none, and a running poll is replaced, not doubled.
        if (subtitles != null) {

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Removing before posting keeps at most one poll chain, even when several downloads
              // finish.
              handler.removeCallbacks(subtitleUpdater);
              if (player != null) {
                handler.post(subtitleUpdater);
              }
            }
          });
        }
      }

    }).start();
  }

  // Polls the playback position and shows the matching subtitle cue
  private Runnable subtitleUpdater = new Runnable() {
    @Override
    public void run() {
      // While paused, the current cue stays on screen and no lookup is done, but the poll still
      // reschedules.
      if (player != null && player.getPlayWhenReady()) {
        int position = (int) player.getCurrentPosition();
        // Walks cues in the map's iteration order and shows the first cue that contains the
        // position. For example, at 65000 a cue that ended at 64000 hides the view, and a
        // following cue from 64500 to 68000 is then shown and stops the walk.
        Collection<SubtitleCue> subs = subtitles.cues.values();
        for (SubtitleCue cue : subs) {
          if (position >= cue.start.millis && position <= cue.end.millis) {
            showSubtitle(cue);
            break;
          } else if (position > cue.end.millis) {
            showSubtitle(null);
          }
        }
      }
      // Reposts unconditionally, so only releasePlayer or loadSubtitle's removal stops it.
      handler.postDelayed(this, 100);
    }
  };

  private void loadSubtitleConfig() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Paper returns null when nothing is stored under this key, which leaves the layout's
        // default style.
        subtitleConfig = Paper.book().read("subtitles_config");

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (subtitleConfig != null) {
              subtitleView.setTextColor(subtitleConfig.getTextColor());
              subtitleView.setTextSize(subtitleConfig.getTextSize());
              // Only "Top" moves the view to the parent's top. Any other value keeps the layout's
              // position.
              if (subtitleConfig.getPosition().equals("Top")) {
                RelativeLayout.LayoutParams paramsSubtitle =
                    (RelativeLayout.LayoutParams) subtitleView.getLayoutParams();
                paramsSubtitle.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                subtitleView.setLayoutParams(paramsSubtitle);
              }
            }
          }
        });
      }
    }).start();
  }

  /**
   * Receives NotificationEvent posts on the Otto bus. UI work is moved to the main thread with
   * runOnUiThread. Every key containing "exit" whose value is "true" starts its own countdown.
   */
  @Subscribe
  public void onNotification(NotificationEvent event) {

    Map<String, String> notification = event.getData();

    Set keySet = notification.keySet();
    for (Iterator it = keySet.iterator(); it.hasNext();) {
      String key = (String) it.next();
      if (key.contains("exit")) {
        if (notification.get(key).equals("true")) {
          this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

              shutdownContainer.setVisibility(View.VISIBLE);
              // Runs for 5000 ms with 1000 ms ticks. onTick shows the remaining whole seconds, so
              // 4999 ms left shows 4.
              new CountDownTimer(5000, 1000) {

                public void onTick(long millisUntilFinished) {
                  shutdownMessage.setText(
                      getString(R.string.close) + millisUntilFinished / 1000 + getString(R.string.sec));
                }

                public void onFinish() {
                  // API 16 and above use the activity's finishAffinity, and older versions use the
                  // compat helper. Both then end the process with System.exit(1).
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ExoMoviePlayer.this.finishAffinity();
                    System.exit(1);
                  } else {
                    ActivityCompat.finishAffinity(ExoMoviePlayer.this);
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
