/*
 * Shows one movie's detail screen from the MovieDetails, MovieItem and id passed in the starting
 * Intent, and launches a player for it. The Play button checks MovieProgressStore for saved
 * progress. If there is none, it starts NativePlayer or ExoMoviePlayer directly; otherwise it
 * reveals a resume/restart choice whose buttons pass a MovieProgress to the player. Every launch
 * also carries the stream link and the URL of the subtitle picked in the spinner, or an empty
 * string. Otto notification events carrying an "exit" flag start a five-second countdown that
 * closes the app, and the static WatermarkConfig computed here is kept for other screens to read.
 */
package com.valvafen.orcatv.presentation.videos.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.esp.solusion.serviplay.play.R;
import com.squareup.otto.Subscribe;
import com.valvafen.orcatv.data.model.MovieDetails;
import com.valvafen.orcatv.data.model.MovieItem;
import com.valvafen.orcatv.data.model.Subtitle;
import com.valvafen.orcatv.core.events.NotificationEvent;
import com.valvafen.orcatv.presentation.base.BaseActivity;
import com.valvafen.orcatv.presentation.movies.players.ExoMoviePlayer;
import com.valvafen.orcatv.presentation.movies.players.nativeplayer.NativePlayer;
import com.valvafen.orcatv.presentation.videos.model.MovieProgressStore;
import com.valvafen.orcatv.presentation.videos.model.MovieProgressStore.MovieProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MovieVodActivity extends BaseActivity {

    /**
     * Index into details.getSubtitles() of the chosen subtitle, or -1 for none; written by the
     * spinner listener and read by all three launch buttons.
     */
    int subtitleIndex = 0;
    private RelativeLayout shutdownContainer;
    private TextView shutdownMessage;
    private RelativeLayout resumeContainer;
    /**
     * The list just loaded from MovieProgressStore when Play was clicked; it is searched for this
     * movie's entry.
     */
    private List<MovieProgress> resumeList;
    /**
     * Saved progress found by the last Play click. The resume button reads its position, and that
     * button is only shown after this has been set to a non-null value, so Play must run before
     * resume.
     */
    private MovieProgress resumeProgress;
    private Button restartButton, resumeButton;
    /**
     * The item from the last opened detail screen, kept statically so it is reachable without an
     * instance of this activity.
     */
    public static MovieItem selectedItem;
    /**
     * The box hiding the stream's watermark for the movie opened last, read by the players; null = none.
     */
    public static WatermarkConfig watermarkConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_details);

        Intent i = getIntent();
        final MovieDetails details = (MovieDetails) i.getSerializableExtra("details");
        final String movieId = i.getStringExtra("movieID");
        selectedItem = (MovieItem) i.getSerializableExtra("item");
        // Built before the null check below, so it is refreshed even when the screen closes at
        // once; a missing item clears any box left from an earlier movie.
        watermarkConfig = selectedItem == null ? null : new WatermarkConfig(selectedItem, getResources().getDisplayMetrics());
        // Without details there is nothing to show or play, so the activity closes before touching
        // any view.
        if (details == null) {
            this.finish();
            return;
        }

        ImageView movieCover = findViewById(R.id.movie_cover);
        ImageButton close = findViewById(R.id.close);
        TextView movieName = findViewById(R.id.movie_title);
        TextView movieYear = findViewById(R.id.movie_year);
        TextView movieDuration = findViewById(R.id.movie_time);
        TextView movieCat = findViewById(R.id.movie_categories);
        RatingBar ratingBar = findViewById(R.id.rating_star);
        TextView movieDesc = findViewById(R.id.movie_description);
        resumeContainer = findViewById(R.id.resumeMovie_container);
        restartButton = findViewById(R.id.btn_restart);
        resumeButton = findViewById(R.id.btn_resume);
        shutdownContainer = findViewById(R.id.movie_details_shutdown_message_container);
        shutdownMessage = findViewById(R.id.movie_details_shutdown_message);

        Button btnPlay = findViewById(R.id.btn_play);
        Button btnTrailer = findViewById(R.id.btn_trailer);

        // The cover is skipped when there is no URL, which leaves whatever image the layout
        // defines in place.
        if (details.getCoverUrl() != null) {
            Glide.with(this).load(details.getCoverUrl()).placeholder(R.drawable.logo_big)
                    .error(R.drawable.logo_big).into(movieCover);
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MovieVodActivity.this.finish();
            }
        });
        movieName.setText(details.getTitle());
        movieDesc.setText(details.getDescription());
        movieYear.setText(details.getYear());
        movieDuration.setText(details.getDuration() + getString(R.string.minutes));

        // Joins the names with ", ", e.g. ["Action", "Drama"] gives "Action, Drama, " and then
        // "Action, Drama" after the trailing separator is cut; with no categories the view is
        // hidden.
        if (details.getCategories().size() > 0) {
            String categories = "";
            for (String cat : details.getCategories()) {
                categories = categories + cat + ", ";
            }
            // strip the trailing separator
            if  (categories.length() > 3) {
                categories = categories.endsWith(", ") ? categories.substring(0, categories.length() - 2) : categories;
            }

            movieCat.setText(categories);
        } else {
            movieCat.setVisibility(View.GONE);
        }

        // The rating text is parsed and halved, e.g. "8.4" becomes 4.2 stars; any exception from
        // parsing or from casting the progress drawable leaves the bar as it was.
        try {
            double stars = Double.parseDouble(details.getRating());
            ratingBar.setRating((float) (stars / 2));
            LayerDrawable layers = (LayerDrawable) ratingBar.getProgressDrawable();
            // Tints the layer at index 2 of the bar's drawable yellow.
            layers.getDrawable(2).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
        }

        btnTrailer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MovieVodActivity.this, LoadingActivity.class);
                // Loading code 2 together with the trailer code asks LoadingActivity to open the
                // trailer.
                intent.putExtra("LOADING_CODE", 2);
                intent.putExtra("CODE_YOUTUBE", details.getTrailerCode());
                startActivity(intent);
            }
        });
        // Puts initial focus on Play so that key navigation starts there.
        btnPlay.setFocusable(true);
        btnPlay.setFocusableInTouchMode(true);
        btnPlay.requestFocus();
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Progress is reloaded on every click, so a position saved by a player session
                // that has just ended is seen the next time Play is pressed.
                resumeList = MovieProgressStore.getAll();
                resumeProgress = MovieProgressStore.find(movieId, resumeList);
                if (resumeProgress == null) {
                    // Amlogic devices and API 17 (JELLY_BEAN_MR1) or older use NativePlayer;
                    // everything else uses ExoMoviePlayer. The same test is repeated in the resume
                    // and restart handlers.
                    if (Build.MANUFACTURER.equals("amlogic")
                            || Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    {
                        Intent intent = new Intent(MovieVodActivity.this, NativePlayer.class);
                        intent.putExtra("link", details.getLink());
                        intent.putExtra("movieId", movieId);
                        // An empty subtitle extra tells the player there is no subtitle; otherwise
                        // the selected subtitle's URL is sent.
                        if (subtitleIndex == -1) {
                            intent.putExtra("subtitle", "");
                        } else {
                            intent.putExtra("subtitle", details.getSubtitles().get(subtitleIndex).getUrl());

                        }
                        startActivity(intent);
                    } else {
                            Intent intent = new Intent(MovieVodActivity.this, ExoMoviePlayer.class);
                            intent.putExtra("link", details.getLink());

                            intent.putExtra("movieId", movieId);
                            if (subtitleIndex == -1) {
                                intent.putExtra("subtitle", "");
                            } else {
                                intent.putExtra("subtitle", details.getSubtitles().get(subtitleIndex).getUrl());

                            }
                            startActivity(intent);
                        }
                } else {
                    // saved progress exists: let the user pick resume or restart
                    resumeContainer.setVisibility(View.VISIBLE);
                    resumeButton.setFocusable(true);
                    resumeButton.setFocusableInTouchMode(true);
                    resumeButton.requestFocus();

                }


            }
        });

        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resumes from the saved position. Here the movie id travels inside the
                // MovieProgress instead of as a separate "movieId" extra.
                MovieProgress progress=new MovieProgress(movieId,resumeProgress.getPosition());
                if (Build.MANUFACTURER.equals("amlogic")
                        || Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    Intent intent = new Intent(MovieVodActivity.this, NativePlayer.class);
                    intent.putExtra("link", details.getLink());
                    if (subtitleIndex == -1) {
                        intent.putExtra("subtitle", "");
                    } else {
                        intent.putExtra("subtitle", details.getSubtitles().get(subtitleIndex).getUrl());

                    }
                    intent.putExtra("movieProgress",progress);
                    // The choice box is hidden before launching, so it is gone when the user
                    // returns to this screen.
                    resumeContainer.setVisibility(View.GONE);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MovieVodActivity.this, ExoMoviePlayer.class);
                    intent.putExtra("link", details.getLink());

                    if (subtitleIndex == -1) {
                        intent.putExtra("subtitle", "");
                    } else {
                        intent.putExtra("subtitle", details.getSubtitles().get(subtitleIndex).getUrl());

                    }
                    intent.putExtra("movieProgress",progress);
                    resumeContainer.setVisibility(View.GONE);
                    startActivity(intent);
                }
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restart sends a progress of 0L for the same movie instead of omitting the extra.
                MovieProgress progress=new MovieProgress(movieId,0L);
                if (Build.MANUFACTURER.equals("amlogic")
                        || Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    Intent intent = new Intent(MovieVodActivity.this, NativePlayer.class);
                    intent.putExtra("link", details.getLink());
                    if (subtitleIndex == -1) {
                        intent.putExtra("subtitle", "");
                    } else {
                        intent.putExtra("subtitle", details.getSubtitles().get(subtitleIndex).getUrl());

                    }
                    intent.putExtra("movieProgress",progress);
                    resumeContainer.setVisibility(View.GONE);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MovieVodActivity.this, ExoMoviePlayer.class);
                    intent.putExtra("link", details.getLink());

                    if (subtitleIndex == -1) {
                        intent.putExtra("subtitle", "");
                    } else {
                        intent.putExtra("subtitle", details.getSubtitles().get(subtitleIndex).getUrl());

                    }
                    intent.putExtra("movieProgress",progress);
                    resumeContainer.setVisibility(View.GONE);
                    startActivity(intent);
                }
            }
        });

        final Spinner subtitleSpinner = findViewById(R.id.subtitle_spinner);
        final ImageView arrowView = findViewById(R.id.subtitle_spinner_arrow);
        // Swaps the arrow beside the spinner to yellow while the spinner has focus and back to
        // white when it loses focus.
        subtitleSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (view.hasFocus()) {
                    arrowView.setImageResource(R.drawable.down_arrow_yellow);
                } else {
                    arrowView.setImageResource(R.drawable.down_arrow_white);
                }
            }
        });

        List<String> subtitles = new ArrayList<>();
        // "None" occupies position 0, so every subtitle name sits one position after its index in
        // details.getSubtitles().
        subtitles.add("None");
        for (Subtitle subtitle : details.getSubtitles()) {
            subtitles.add(subtitle.getName());
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                R.layout.layout_subtitles_spinner, subtitles);
        subtitleSpinner.setAdapter(dataAdapter);
        subtitleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is "None", so -1 means no subtitle
                subtitleIndex = position - 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Subscribe
    public void onNotification(NotificationEvent event) {
        // Only keys are examined: any key containing "exit" whose value is "true" triggers
        // shutdown, and each such key starts its own countdown.
        Map<String, String> data = event.getData();

        for (String key : data.keySet()) {
            if (key.contains("exit") && data.get(key).equals("true")) {
                // Otto delivers the event on the thread that posted it, so the view changes and
                // the timer are moved onto the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shutdownContainer.setVisibility(View.VISIBLE);
                        // Ticks once per second over five seconds; integer division turns the
                        // remaining milliseconds into whole seconds, e.g. 4000 ms shows 4, placed
                        // between the "close" and "sec" strings.
                        new CountDownTimer(5000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                shutdownMessage.setText(getString(R.string.close) + millisUntilFinished / 1000 + getString(R.string.sec));
                            }

                            @Override
                            public void onFinish() {
                                // Both branches close every activity in the task and then end the
                                // process with status 1; the framework method is used from
                                // JELLY_BEAN onward, and the ActivityCompat helper below that.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    finishAffinity();
                                    System.exit(1);
                                } else {
                                    ActivityCompat.finishAffinity(MovieVodActivity.this);
                                    System.exit(1);
                                }
                            }
                        }.start();
                    }
                });
            }
        }
    }

    /**
     * The item's box in screen pixels: "box-location" names the corner (top/bottom, left/right),
     * "box-margin" its distance from both edges.
     */
    public static class WatermarkConfig {
        /**
         * All values are computed once in the constructor and never change afterwards.
         */
        private final int enabled, x, y, width, height;

        WatermarkConfig(MovieItem item, DisplayMetrics screen) {
            // String.valueOf turns a null location into "null", which contains neither "right" nor
            // "bottom", so the box falls back to the top-left corner.
            String location = String.valueOf(item.getBoxLocation());
            enabled = item.getHideWatermark();
            width = item.getBoxWidth();
            height = item.getBoxHeight();
            // On a 1920x1080 screen with a 200x100 box, margin 20 and location "bottom-right", x =
            // 1920 - 200 - 20 = 1700 and y = 1080 - 100 - 20 = 960; for "top-left", both are 20.
            x = location.contains("right") ? screen.widthPixels - width - item.getBoxMargin() : item.getBoxMargin();
            y = location.contains("bottom") ? screen.heightPixels - height - item.getBoxMargin() : item.getBoxMargin();
        }

        /**
         * 1 shows the box.
         */
        public int getEnabled() {
            return enabled;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
