/*
 * Builds the video-on-demand screen from a list of sources fetched off the UI thread. loadSources
 * parses the backend's JSON into sources with their filter groups. Back on the UI thread,
 * showSources creates for each source a hidden TabFragment, a FilterView and a tab button, kept at
 * the same index in three parallel lists. selectTab swaps which fragment is shown and which
 * FilterView sits in the filter container, tracking the shown index in current, and the search
 * field reloads only the tab at current.
 */
package com.valvafen.orcatv.presentation.videos.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.core.net.ServiceHandler;
import com.valvafen.orcatv.core.net.Urls;
import com.valvafen.orcatv.data.model.FilterGroup;
import com.valvafen.orcatv.data.model.FilterOption;
import com.valvafen.orcatv.data.model.VodSource;
import com.valvafen.orcatv.presentation.base.BaseActivity;
import com.valvafen.orcatv.presentation.videos.fragments.TabFragment;
import com.valvafen.orcatv.presentation.videos.views.FilterView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video on demand: one tab per source from the backend, each a grid with its filters, and a search
 * field that reloads the current tab with the query.
 */
public class TabActivity extends BaseActivity {

    /** Kept across the grids: TabFragment stores the scroll count under "scroll". */
    public static Bundle state = new Bundle();

    /**
     * tabs, filterViews and tabButtons are parallel: index i of each belongs to the i-th source.
     */
    private final List<TabFragment> tabs = new ArrayList<>();
    private final List<FilterView> filterViews = new ArrayList<>();
    private final List<View> tabButtons = new ArrayList<>();
    private FrameLayout filterContainer;
    /**
     * -1 until the first tab is selected; search input is ignored until then.
     */
    private int current = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        filterContainer = findViewById(R.id.filter_container);
        final EditText search = findViewById(R.id.search);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (current >= 0)
                    tabs.get(current).reload(search.getText().toString());
                // Returning true consumes the editor action even when no tab exists yet.
                return true;
            }
        });
        new Thread(new Runnable() {
            public void run() {
                final List<VodSource> sources = loadSources();
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The activity may have closed while the sources loaded; then no fragments
                        // are added.
                        if (!isFinishing())
                            showSources(sources);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreen("sc_vod");
    }

    /** The sources from the backend, or null when they cannot be read. */
    private List<VodSource> loadSources() {
        String json = new ServiceHandler().get(Urls.getVodSourcesUrl());
        // No answer yields null, the same as unparseable JSON, so showSources handles both cases
        // alike.
        if (json == null)
            return null;
        try {
            JSONArray array = new JSONArray(json);
            List<VodSource> sources = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject src = array.getJSONObject(i);
                // A source without "filters" gets an empty filter list, but a missing "options",
                // "label", "value", "key", "title" or "id" throws and drops the whole list.
                JSONArray groups = src.optJSONArray("filters");
                List<FilterGroup> filters = new ArrayList<>();
                for (int j = 0; groups != null && j < groups.length(); j++) {
                    JSONObject group = groups.getJSONObject(j);
                    JSONArray opts = group.getJSONArray("options");
                    List<FilterOption> options = new ArrayList<>();
                    for (int k = 0; k < opts.length(); k++)
                        options.add(new FilterOption(opts.getJSONObject(k).getString("label"),
                                opts.getJSONObject(k).getString("value")));
                    filters.add(new FilterGroup(group.getString("key"), group.getString("title"), options));
                }
                // For example, [{"id":"m","title":"Movies"}] gives one source titled "Movies" with
                // no filters.
                sources.add(new VodSource(src.getString("id"), src.getString("title"), filters));
            }
            return sources;
        } catch (JSONException e) {
            return null;
        }
    }

    private void showSources(List<VodSource> sources) {
        if (sources == null) {
            // On failure only a message is shown: no tabs are built and current stays -1.
            Toast.makeText(this, R.string.vod_sources_error, Toast.LENGTH_LONG).show();
            return;
        }
        LinearLayout tabBar = findViewById(R.id.tab_bar);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (final VodSource source : sources) {
            // Taken before the add, so it equals this source's index in all three lists and the
            // button selects the right tab.
            final int index = tabs.size();
            TabFragment tab = new TabFragment();
            tab.setSource(source);
            tabs.add(tab);
            filterViews.add(new FilterView(this, source.getFilters()));
            // Every tab starts hidden; selectTab shows one at a time.
            transaction.add(R.id.tab_content, tab).hide(tab);

            Button button = (Button) getLayoutInflater().inflate(R.layout.item_tab, tabBar, false);
            button.setText(source.getTitle());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            tabBar.addView(button);
            tabButtons.add(button);
        }
        // Runs the transaction at once, so every fragment is added before the loop below hands it
        // its filters and first page.
        transaction.commitNowAllowingStateLoss();
        // With filters, the first page loads when the tab is first shown: each spinner's first
        // selection ("All") loads it. Loading it here too would race those reloads.
        for (int i = 0; i < tabs.size(); i++) {
            // Every tab gets its FilterView before any tab is shown or loaded.
            tabs.get(i).setFilterView(filterViews.get(i));
            if (sources.get(i).getFilters().isEmpty())
                tabs.get(i).loadPage(sources.get(i), 1);
        }
        // With no sources no tab is selected, so search stays inert.
        if (!tabs.isEmpty())
            selectTab(0);
    }

    /** Shows the tab's grid and filters; choosing the shown tab again scrolls its grid to the top. */
    private void selectTab(int index) {
        if (index == current) {
            tabs.get(index).scrollToTop();
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Nothing to hide on the first selection, when current is still -1.
        if (current >= 0) {
            transaction.hide(tabs.get(current));
            tabButtons.get(current).setSelected(false);
        }
        // Hiding the old grid and showing the new one go in one transaction.
        transaction.show(tabs.get(index)).commitAllowingStateLoss();
        tabButtons.get(index).setSelected(true);
        // The container holds only the shown tab's FilterView; the same FilterView object is put
        // back each time its tab is chosen.
        filterContainer.removeAllViews();
        filterContainer.addView(filterViews.get(index));
        // Set after the views are swapped, so search and re-selection target the tab now shown.
        current = index;
    }
}
