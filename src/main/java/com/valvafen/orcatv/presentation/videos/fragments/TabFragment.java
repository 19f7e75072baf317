/*
 * Shows one video source's catalog as a grid of movies, fetched a page at a time on a new thread
 * per request through PagedListLoader. Each request gets a number from the requests counter, and
 * its answer is dropped unless it is still the latest; kept answers are put on screen on the UI
 * thread. Scrolling to the last item asks for the next page, and the retry button asks for the
 * current page again. reload starts over with a search word, and setFilter starts over with the
 * filter map, which a FilterView drives through setFilterView. setSource has to be called before
 * any page is asked for.
 */
package com.valvafen.orcatv.presentation.videos.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.data.model.MovieItem;
import com.valvafen.orcatv.data.model.VideoPage;
import com.valvafen.orcatv.data.model.VodSource;
import com.valvafen.orcatv.catalog.LoadListener;
import com.valvafen.orcatv.catalog.PagedListLoader;
import com.valvafen.orcatv.presentation.videos.adapters.VideoAdapter;
import com.valvafen.orcatv.presentation.videos.activity.TabActivity;
import com.valvafen.orcatv.presentation.videos.views.FilterListener;
import com.valvafen.orcatv.presentation.videos.views.FilterView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabFragment extends Fragment {

    /**
     * Counts the next-page requests made by scrolling and mirrors the count into TabActivity.state
     * under "scroll". scrollToTop writes 0 to that key but leaves this field as it is.
     */
    int scrollPosition = 0;
    private VideoAdapter adapter;
    private VodSource source;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private Button retryButton;
    private List<MovieItem> videos;
    private View rootView;
    private View loadingLayout;
    private FilterView filterView;
    /**
     * The page number the server last reported in a VideoPage, or 1 after a reload or filter
     * change; scrolling asks for this plus one.
     */
    private int page =1;
    /**
     * Set when the end of the list asks for a page, and on the worker thread before a request;
     * cleared by either callback. While it is true, scrolling asks for no further page.
     */
    private boolean loading = false;
    /**
     * The search word of the last reload, sent instead of the filters for the next pages; a filter
     * change clears it.
     */
    private String query;
    /**
     * Counts the requests made; an answer to any but the latest is dropped.
     */
    private volatile int requests = 0;
    /**
     * Maps each filter key to its chosen value and is sent with every loadPage request that has no
     * search word. A new value for the same key replaces the old one.
     */
    private Map<String, String> filters = new HashMap<String,String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.tab_fragment, container, false);
        loadingLayout = rootView.findViewById(R.id.loading_layout);
        retryButton = rootView.findViewById(R.id.retry);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        // The number of grid columns comes from the integer resource vod_rows.
        int columns = getActivity().getResources().getInteger(R.integer.vod_rows);
        layoutManager = new GridLayoutManager(getActivity(), columns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setFocusable(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (loading)
                    return; // se esta cargando, salir

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                // Example: with 10 child views, the first visible at position 40 and 50 items in
                // total, 10 + 40 >= 50, so page + 1 is asked for. loading is set first so further
                // scroll events stop at the check above until a callback clears it.
                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                    // realizar la carga de la siguiente pagina
                    loading = true;
                    loadPage(source, page + 1);

                    TabFragment.this.scrollPosition++;
                    TabActivity.state.putInt("scroll", TabFragment.this.scrollPosition);
                }
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // Hides the error and shows progress, then asks for the same page again, which
                // sends the current search word or filters.
                rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.retry).setVisibility(View.GONE);
                rootView.findViewById(R.id.error_message).setVisibility(View.GONE);

                // async load


                loadPage(source, page);

            }
        });

        return rootView;
    }


    /**
     * Does nothing until the view exists; resets the saved "scroll" value and scrolls the grid
     * back to the first item.
     */
    public void scrollToTop(){

        if (recyclerView != null){
            TabActivity.state.putInt("scroll", 0);
            recyclerView.smoothScrollToPosition(0 );
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Draws the list last kept in videos, so coming back to the fragment shows it without a
        // new request.
        if (source == null)
            return;

        if (videos != null)
            displayVideos(videos);


    }


    /**
     * Can be called from a loader thread because the view work is posted to the UI thread; the
     * callers check first that getActivity() is not null.
     */
    public void showError(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                ((TextView)rootView.findViewById(R.id.error_message)).setText(message);
                rootView.findViewById(R.id.error_message).setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.progress).setVisibility(View.GONE);
                rootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
            }
        });
    }

    public void setSource(VodSource source) {
        this.source = source;
    }

    private void onVideosLoaded(List<MovieItem> movies) {

        // The list is stored before the UI work is posted so that onResume can draw it again
        // later.
        videos = movies;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                displayVideos(movies);
            }
        });
    }

    /**
     * Must run on the UI thread. The first result creates the adapter; later results go to
     * updateItems. reload and the filter listener set adapter to null, so the next result builds a
     * new adapter.
     */
    private void displayVideos(List<MovieItem> movies) {

        loadingLayout.setVisibility(View.GONE);


        if (adapter == null) {
            adapter = new VideoAdapter(getActivity(), movies, source);
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            adapter.updateItems(movies);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
    }


    public void loadPage(final VodSource source, final int page) {

        // The request number and the search word are taken on the calling thread, before the
        // worker starts. A later call raises requests, and a reload changes this.query, but
        // neither alters what this request sends or which number it checks against.
        final int request = ++requests;
        final String query = this.query;
        Thread t = new Thread(new Runnable() {
            public void run() {

                PagedListLoader loader = new PagedListLoader(new LoadListener() {

                    @Override
                    public void onError(String message) {

                        // Example: request 3 is still in flight when request 4 starts; when 3
                        // answers, 3 != 4, so it returns without touching loading or the screen.
                        if (request != requests)
                            return;

                        loading = false;

                        if (getActivity() == null)
                            return;

                        if (!getActivity().isFinishing())
                            showError(message);
                    }

                    @Override
                    public void onPageLoaded(VideoPage page) {

                        if (request != requests)
                            return;

                        loading = false;

                        if (getActivity() == null)
                            return;

                        if (!getActivity().isFinishing()) {

                            // An empty page shows an error and does not change page, so the next
                            // scroll asks for the same page number again.
                            if (page.getItems().size() == 0) {
                                showError("No items found!");
                                return;
                            }

                            onVideosLoaded(page.getItems());

                            // The page number comes from the server's answer, not from the number
                            // that was asked for.
                            TabFragment.this.page = page.getPage();
                        }
                    }
                });

                loading = true;

                if (source == null)
                    return;

                // A search word takes priority over the filters; the filters are sent only when
                // there is no search word.
                if (query != null)
                    loader.loadPageFiltered(source.getId(), page, query);
                else
                    loader.loadPageWithParams(source.getId(), page, filters);
            }
        });

        t.start();

    }

    /**
     * Starts over from page 1 with the given search word. It drops the adapter and the cached
     * list, and keeps the word so that later scroll pages are searched with it too.
     */
    public void reload(String query){

        adapter = null;
        videos = null;
        page = 1;
        this.query = query;

        loadPageWithQuery(source, page, query);

    }

    /**
     * Works like loadPage, but always sends the given search word through loadPageFiltered instead
     * of choosing between the search word and the filters.
     */
    private void loadPageWithQuery(final VodSource source, final int page, final String query) {

        final int request = ++requests;
        Thread t = new Thread(new Runnable() {
            public void run() {

                PagedListLoader loader = new PagedListLoader(new LoadListener() {

                    @Override
                    public void onError(String message) {

                        if (request != requests)
                            return;

                        loading = false;

                        if (getActivity() == null)
                            return;

                        if (!getActivity().isFinishing())
                            showError(message);
                    }

                    @Override
                    public void onPageLoaded(VideoPage videoPage) {

                        if (request != requests)
                            return;

                        loading = false;

                        if (getActivity() == null)
                            return;

                        if (!getActivity().isFinishing()) {

                            if (videoPage.getItems().size() == 0) {
                                showError("No items found!");
                                return;
                            }

                            onVideosLoaded(videoPage.getItems());

                            TabFragment.this.page = videoPage.getPage();
                        }
                    }
                });

                loading = true;


                loader.loadPageFiltered(source.getId(), page, query);
            }
        });

        t.start();

    }

    /**
     * Adds to or replaces one entry in filters, drops any search word and asks for page 1 with all
     * the filters. The FilterView listener sets adapter to null after this call returns.
     */
    public void setFilter(final String key, final String value) {

        filters.put(key, value);
        page = 1;
        query = null;
        videos = null;


        // reload
        loadPage(source, page);
    }


    /**
     * Clears the child views of any earlier filter view. The listener is attached in a posted
     * runnable, so it runs after work already queued on the view; FilterView builds its spinners
     * when that listener is set.
     */
    public void setFilterView(final FilterView view) {

        if (filterView != null){
            filterView.removeAllViews();
            filterView = null;
        }

        this.filterView = view;
        this.filterView.post(new Runnable() {
            @Override
            public void run() {

                view.setListener(new FilterListener() {
                    @Override
                    public void onFilterChanged(String field, String value) {
                        setFilter(field, value);
                        adapter = null;

                    }
                });

            }
        });
    }
}
