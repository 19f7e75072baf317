/*
 * Holds a growing, id-deduplicated list of one source's items for a RecyclerView grid. updateItems
 * appends only ids not seen before and notifies just the inserted range. Each cell binds name and
 * poster. A tap on a movie loads its details on a worker thread and opens MovieVodActivity with
 * them, while a tap on a series opens SerieVodActivity with the item and the source id as its
 * route.
 */
package com.valvafen.orcatv.presentation.videos.adapters;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.catalog.MovieDetailsListener;
import com.valvafen.orcatv.catalog.MovieDetailsLoader;
import com.valvafen.orcatv.data.model.MovieDetails;
import com.valvafen.orcatv.data.model.MovieItem;
import com.valvafen.orcatv.data.model.VodSource;
import com.valvafen.orcatv.presentation.videos.activity.MovieVodActivity;
import com.valvafen.orcatv.presentation.videos.activity.SerieVodActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Grid cells of one source: poster and name. A movie opens its details, a series its seasons.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.Holder> {

    /**
     * Used for inflating cells, for Glide, for starting activities and for posting back to the UI
     * thread.
     */
    private final FragmentActivity context;
    private final VodSource source;
    private final List<MovieItem> items = new ArrayList<>();
    /**
     * Ids of every item in items; an item joins items only when its id is new here, so the two
     * stay in step.
     */
    private final Set<String> ids = new HashSet<>();

    public VideoAdapter(FragmentActivity context, List<MovieItem> items, VodSource source) {
        this.context = context;
        this.source = source;
        // The first list goes through the same dedup path as later pages.
        updateItems(items);
    }

    /**
     * Adds the next page's items. A page can arrive twice (each filter spinner's first selection
     * reloads page 1, and the fragment shows its last page again on resume): shown items are skipped.
     */
    public void updateItems(List<MovieItem> more) {
        // Example: with 20 items shown, a page of 20 with 5 repeats adds 15, notified as positions
        // 20 to 34; a page of only repeats notifies a range of 0.
        int start = items.size();
        for (MovieItem item : more) {
            if (ids.add(item.getId()))
                items.add(item);
        }
        notifyItemRangeInserted(start, items.size() - start);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Holders are reused across positions, so the click listener is set again on every bind.
        final MovieItem item = items.get(position);
        holder.name.setText(item.getName());
        // The poster drawable shows while the image loads and also when it fails.
        Glide.with(context).load(item.getImage()).placeholder(R.drawable.vod_poster)
                .error(R.drawable.vod_poster).into(holder.poster);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.isMovie())
                    openMovie(item);
                else
                    context.startActivity(new Intent(context, SerieVodActivity.class)
                            .putExtra("item", item).putExtra("route", source.getId()));
            }
        });
    }

    /** Loads the movie's details on a worker thread, then opens them. */
    private void openMovie(final MovieItem item) {
        // The details request runs off the UI thread; both callbacks post back through
        // runOnUiThread before starting an activity or showing a toast.
        new Thread(new Runnable() {
            public void run() {
                new MovieDetailsLoader(new MovieDetailsListener() {
                    @Override
                    public void onDetailsLoaded(final MovieDetails details) {
                        context.runOnUiThread(new Runnable() {
                            public void run() {
                                // The item is passed along with its details and with its id under
                                // "movieID".
                                context.startActivity(new Intent(context, MovieVodActivity.class)
                                        .putExtra("details", details).putExtra("movieID", item.getId())
                                        .putExtra("item", item));
                            }
                        });
                    }

                    @Override
                    public void onError(final String message) {
                        context.runOnUiThread(new Runnable() {
                            public void run() {
                                // A failed load only shows the loader's message; nothing opens.
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).loadMovieDetails(source.getId(), item.getId());
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the cell's poster and name views so binding doesn't look them up again.
     */
    static class Holder extends RecyclerView.ViewHolder {

        final ImageView poster;
        final TextView name;

        Holder(View view) {
            super(view);
            poster = view.findViewById(R.id.video_poster);
            name = view.findViewById(R.id.video_name);
        }
    }
}
