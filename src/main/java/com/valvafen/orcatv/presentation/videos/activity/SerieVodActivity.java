/*
 * Shows a series' seasons and episodes and starts playback of a chosen episode. onCreate reads the
 * series item and its source route from the intent, loads the details on a worker thread and posts
 * the result back to the UI thread. There showSeasons fills the season list and opens the first
 * season. showEpisodes records the chosen season in the season field, which the episode click and
 * play then read, so the tapped row and the episode played come from the same list. play looks up
 * saved progress by series id, season name and episode and sends it to a player picked by device.
 */
package com.valvafen.orcatv.presentation.videos.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.catalog.SerieDetailsListener;
import com.valvafen.orcatv.catalog.SerieDetailsLoader;
import com.valvafen.orcatv.data.model.Episode;
import com.valvafen.orcatv.data.model.MovieItem;
import com.valvafen.orcatv.data.model.Season;
import com.valvafen.orcatv.data.model.SeasonList;
import com.valvafen.orcatv.presentation.base.BaseActivity;
import com.valvafen.orcatv.presentation.movies.players.ExoMoviePlayer;
import com.valvafen.orcatv.presentation.movies.players.nativeplayer.NativePlayer;
import com.valvafen.orcatv.presentation.videos.model.EpisodeHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * A series ("item", from the source "route"): its seasons, the chosen season's episodes, and an
 * episode played from the position saved for it.
 */
public class SerieVodActivity extends BaseActivity {

    /**
     * The series from the "item" extra; its id keys both the details request and the saved
     * progress.
     */
    private MovieItem serie;
    private ListView episodeList;
    private List<Season> seasons;
    /**
     * Set only by showEpisodes. It stays null until a season is shown, and until then the episode
     * list has no adapter, so no row can be clicked.
     */
    private Season season;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serie);
        serie = (MovieItem) getIntent().getSerializableExtra("item");
        final String route = getIntent().getStringExtra("route");
        ((TextView) findViewById(R.id.serie_title)).setText(serie.getName());
        ((TextView) findViewById(R.id.serie_description)).setText(serie.getDescription());
        episodeList = findViewById(R.id.episode_list);
        episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes the season's episodes directly, since showEpisodes
                // built the row names from that same list in the same order.
                play(season.getEpisodes().get(position));
            }
        });
        // Loading runs off the UI thread; each callback switches back with runOnUiThread before
        // touching views.
        new Thread(new Runnable() {
            public void run() {
                new SerieDetailsLoader(new SerieDetailsListener() {
                    @Override
                    public void onSeasonsLoaded(final SeasonList list) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showSeasons(list.getSeasons());
                            }
                        });
                    }

                    // On failure the error message replaces the series description.
                    @Override
                    public void onError(final String message) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ((TextView) findViewById(R.id.serie_description)).setText(message);
                            }
                        });
                    }
                }).loadSerieDetails(route, serie.getId());
            }
        }).start();
    }

    private void showSeasons(List<Season> list) {
        // Kept so the season click indexes the same list the names were built from.
        seasons = list;
        List<String> names = new ArrayList<>();
        for (Season s : list)
            names.add(getString(R.string.serie_season, s.getName()));
        ListView seasonList = findViewById(R.id.season_list);
        seasonList.setAdapter(new ArrayAdapter<>(this, R.layout.item_serie_row, names));
        seasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showEpisodes(seasons.get(position));
            }
        });
        // An empty season list leaves the episode list without rows and season null.
        if (!list.isEmpty())
            showEpisodes(list.get(0));
    }

    private void showEpisodes(Season chosen) {
        season = chosen;
        List<String> names = new ArrayList<>();
        for (Episode e : chosen.getEpisodes())
            names.add(e.getEpisode() + ". " + e.getName());
        episodeList.setAdapter(new ArrayAdapter<>(this, R.layout.item_serie_row, names));
    }

    /** Plays in the player MovieVodActivity picks for this device, from the saved position. */
    private void play(Episode episode) {
        // The season's name serves as its id in the history key.
        EpisodeHistory.EpisodeProgress saved =
                EpisodeHistory.find(serie.getId(), season.getName(), episode.getEpisode());
        // Amlogic devices and Android 4.2 or older get NativePlayer; every other device gets
        // ExoMoviePlayer.
        Class<?> player = Build.MANUFACTURER.equals("amlogic") || Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? NativePlayer.class : ExoMoviePlayer.class;
        Intent intent = new Intent(this, player);
        intent.putExtra("link", episode.getUrl());
        intent.putExtra("title", episode.getName());
        // The record carries the saved position, or 0 when nothing was saved for this episode.
        intent.putExtra("episode", new EpisodeHistory.EpisodeProgress(serie.getId(), season.getName(),
                episode.getEpisode(), saved == null ? 0 : saved.getPosition()));
        startActivity(intent);
    }
}
