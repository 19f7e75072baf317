/*
 * Plays the intent's "link" through a PlayerController that draws into a TextureView, and puts
 * back a saved position once the player reports event 0. Playback is set up in onCreate. onStart
 * and onResume set it up again only when mediaPlayer is null. onPause records the position, saves
 * it to MovieProgressStore or EpisodeHistory, then releases the player. onStop and onDestroy also
 * release it. PlayerController events reach the activity through playerListener, and surface
 * callbacks hand a new Surface to any player that exists at that moment.
 */
package com.valvafen.orcatv.presentation.movies.players.ijkplayer;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.presentation.base.BaseActivity;
import com.valvafen.orcatv.presentation.videos.model.EpisodeHistory;
import com.valvafen.orcatv.presentation.videos.model.MovieProgressStore;

public class IjkMoviePlayer extends BaseActivity implements TextureView.SurfaceTextureListener {

    private ProgressBar loadingBar;
    private TextureView textureView;
    private TextView errorView;
    private View hiderView;
    private String link;
    private String title;
    private String subtitle;
    /**
     * Null means no player is running. startPlayback assigns it, releasePlayer clears it, and the
     * lifecycle methods test it to decide whether to set playback up again.
     */
    private PlayerController mediaPlayer;
    private Surface surface;

    private MovieProgressStore.MovieProgress movieProgress;
    /**
     * The "empty" default is overwritten in onCreate by the "movieId" extra, which can be null;
     * onPause checks for null before saving under it.
     */
    private String movieId = "empty";

    private EpisodeHistory.EpisodeProgress episode;
    private boolean isEpisode = false;

    /**
     * Where the last player stopped, read in onPause. While it is 0, event 0 seeks to the intent's
     * record.
     */
    private long resumePosition;

    /**
     * A 4:3 start value, overwritten with the two ints carried by event 0.
     */
    private int videoWidth = 4;
    private int videoHeight = 3;

    private TextView subtitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        link = getIntent().getStringExtra("link");
        title = getIntent().getStringExtra("title");
        subtitle = getIntent().getStringExtra("subtitle");
        movieProgress = (MovieProgressStore.MovieProgress) getIntent().getSerializableExtra("movieProgress");
        movieId = getIntent().getStringExtra("movieId");
        episode = (EpisodeHistory.EpisodeProgress) getIntent().getSerializableExtra("episode");
        // The presence of the "episode" extra alone selects episode mode. That decides which store
        // onPause writes to and which record event 0 seeks to.
        if (episode != null) isEpisode = true;
        setContentView(R.layout.activity_ijk_movie_player);
        loadingBar = findViewById(R.id.ijk_movie_player_loading);
        errorView = findViewById(R.id.ijk_movie_error);
        hiderView = findViewById(R.id.ijk_movie_hider);
        textureView = findViewById(R.id.ijk_movie_surface);
        subtitleView = findViewById(R.id.ijk_movie_subtitle);
        // onSurfaceTextureAvailable passes the surface only to a player that exists when the
        // callback fires.
        textureView.setSurfaceTextureListener(this);
        textureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    mediaPlayer.showController();
                }
            }
        });
        // Since this call assigns mediaPlayer, the later onStart and onResume find it non-null and
        // do not set up a second player.
        startPlayback(link);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A new Surface is wrapped each time the texture becomes available, and released when it is
        // destroyed. It is handed only to a player that already exists.
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        surface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }


    @Override
    protected void onStart() {
        super.onStart();
        // After onStop has released the player, a returning activity builds a new one here.
        // resumePosition, saved by onPause, makes its event 0 seek back to where the old player
        // stopped.
        if (mediaPlayer == null) {
            startPlayback(link);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers a return from onPause without onStop, where onPause has already released the
        // player.
        if (mediaPlayer == null) {
            startPlayback(link);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mediaPlayer != null) {
            long currentPosition = mediaPlayer.getCurrentPosition();
            resumePosition = currentPosition;
            // Positions of 9751 or less are not stored but are still kept in resumePosition. For
            // example, 5000 stores nothing, and the next player still seeks to 5000.
            if (currentPosition > 9751) {
                if (!isEpisode) {
                    // A movie without an intent record is saved under movieId, and only if that is
                    // non-null. With a record, the record's own id is reused. An episode is saved
                    // with the intent episode's series, season and episode ids.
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
        }
        // The position is read before this release; releasing first would leave no player to read
        // it from.
        releasePlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // releasePlayer does nothing once mediaPlayer is null, so the calls from onPause, onStop
        // and onDestroy can follow one another.
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    private void startPlayback(String link) {
        // A null or empty link shows the error overlay and leaves mediaPlayer null. Every onStart
        // and onResume then comes back here and shows it again.
        if (link != null && !link.equals("")) {
            mediaPlayer = new PlayerController(playerListener, textureView, IjkMoviePlayer.this, subtitleView);
            try {
                mediaPlayer.play(link);
            } catch (Exception e) {
                // A failing play() shows the error overlay. mediaPlayer stays assigned, so onStart
                // and onResume do not retry.
                e.printStackTrace();
                showError();
            }
        } else {
            showError();
        }
    }

    /**
     * Sets the TextureView to the display's full width and height in pixels, as reported by
     * Display.getSize.
     */
    private void updateVideoLayout() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        textureView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
    }

    private PlayerController.PlayerListener playerListener = new PlayerController.PlayerListener() {
        @Override
        public int onEvent(int what, Object... args) {
            // Event 0 carries two ints in args[0] and args[1] and triggers the seek. Event 5 shows
            // the error overlay, 6 hides the spinner, and any other code is ignored.
            switch (what) {
                case 0: {
                    // Hides the error and hider overlays left by an earlier showError.
                    resetViews();
                    videoWidth = (int) args[0];
                    videoHeight = (int) args[1];
                    updateVideoLayout();
                    // The seek target is where the last player stopped, else the record passed in
                    // the intent.
                    if (resumePosition > 0) {
                        mediaPlayer.seekTo(resumePosition);
                    } else if (!isEpisode) {
                        if (movieProgress != null) {
                            mediaPlayer.seekTo(movieProgress.getPosition());
                        }
                    } else {
                        if (episode != null) {
                            mediaPlayer.seekTo(episode.getPosition());
                        }
                    }
                    loadingBar.setVisibility(View.GONE);
                }
                break;
                case 5: {
                    showError();
                }
                break;
                case 6: {
                    loadingBar.setVisibility(View.GONE);
                }
                break;
            }
            // Every event code, handled or not, returns 0 to the controller.
            return 0;
        }
    };

    public void showError() {
        errorView.setVisibility(View.VISIBLE);
        hiderView.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
    }

    public void resetViews() {
        errorView.setVisibility(View.GONE);
        hiderView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // Stops, then releases, then clears the field so lifecycle methods will set playback
            // up again; invalidate asks the TextureView to redraw.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            textureView.invalidate();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no player, every key goes to the default handling.
        if (mediaPlayer == null) {
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
            // Center and Enter act the same: the first press shows the controller, and a press
            // while it is showing toggles play and pause. Both return true, so the default
            // handling never sees these keys.
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                if (!mediaPlayer.isControllerShowing()) {
                    mediaPlayer.showController();
                } else {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    } else {
                        mediaPlayer.start();
                    }
                }
            }
            return true;
            case KeyEvent.KEYCODE_ENTER: {
                if (!mediaPlayer.isControllerShowing()) {
                    mediaPlayer.showController();
                } else {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    } else {
                        mediaPlayer.start();
                    }
                }
            }
            return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
