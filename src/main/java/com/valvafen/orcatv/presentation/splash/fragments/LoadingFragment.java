/*
 * Progress screen whose message and bar can be updated from any thread, because each setter posts
 * its view change to the UI thread. A value set while the fragment has no activity is held in a
 * pending field and applied in onCreateView once the views exist.
 */
package com.valvafen.orcatv.presentation.splash.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.presentation.base.BaseActivity;

public class LoadingFragment extends Fragment {

    private TextView messageView;
    private ProgressBar progressBar;

    /**
     * null means no message is waiting to be applied.
     */
    private String pendingMessage = null;
    /**
     * -1 means no progress is waiting; any other value is replayed in onCreateView.
     */
    private int pendingProgress = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading, container, false);
        bindViews(view);
        // Replays values that arrived before the views existed; each setter clears its pending
        // field once it runs with an activity.
        if (pendingMessage != null) {
            setMessage(pendingMessage);
        }
        if (pendingProgress != -1) {
            setProgress(pendingProgress);
        }
        return view;
    }

    public void bindViews(View view) {
        messageView = view.findViewById(R.id.txt_loading);
        progressBar = view.findViewById(com.google.android.gms.R.id.progressBar);
    }

    /**
     * A null or empty message falls back to the default loading string.
     */
    public void setMessage(final String message) {
        if (getActivity() == null) {
            pendingMessage = message;
            return;
        }
        // Cleared here so a later onCreateView does not replay an older message over this one.
        pendingMessage = null;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message == null || message.length() == 0) {
                    messageView.setText(R.string.loading);
                } else {
                    messageView.setText(message);
                }
            }
        });
    }

    public void setProgress(final int progress) {
        if (getActivity() == null) {
            pendingProgress = progress;
            return;
        }

        pendingProgress = -1;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The animated setProgress(int, boolean) overload exists only from API level 24
                // (N), so older devices jump to the value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    progressBar.setProgress(progress, true);
                } else {
                    progressBar.setProgress(progress);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity)getActivity()).trackScreen("sc_splash_loading");
    }
}
