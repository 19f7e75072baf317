/*
 * Starts an update check on a background thread as soon as its view is created and takes the
 * result through the UpdateListener callbacks, which may arrive on that worker thread. Each
 * callback hands its view changes to showOnUi, which posts them to the main thread only while the
 * fragment still has an activity. When a newer version is reported, the download button appears
 * and takes focus, and a press passes the update URL to SettingsActivity.showUpdate.
 */
package com.valvafen.orcatv.presentation.settings.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.presentation.settings.SettingsActivity;
import com.valvafen.orcatv.update.UpdateChecker;
import com.valvafen.orcatv.update.UpdateInfo;
import com.valvafen.orcatv.update.UpdateListener;

/**
 * Asks the backend whether a newer version exists and offers its download.
 */
public class CheckUpdateFragment extends Fragment implements UpdateListener {

    private TextView status;
    private Button updateButton;

    public static CheckUpdateFragment newInstance() {
        return new CheckUpdateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_update, container, false);
        status = view.findViewById(R.id.update_status);
        updateButton = view.findViewById(R.id.update_button);
        // The network check runs off the main thread; every view change it causes goes through
        // showOnUi.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new UpdateChecker(CheckUpdateFragment.this).checkForUpdate();
            }
        }).start();
        return view;
    }

    @Override
    public void onUpdateChecked(final UpdateInfo update) {
        showOnUi(new Runnable() {
            @Override
            public void run() {
                // isUpdated true means the installed version is current, so only the status text
                // changes and the button stays in its layout state.
                if (update.isUpdated()) {
                    status.setText(R.string.update_up_to_date);
                    return;
                }
                status.setText(update.getMessage());
                // This is the only place the button is made visible.
                updateButton.setVisibility(View.VISIBLE);
                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SettingsActivity) getActivity()).showUpdate(update.getUrl());
                    }
                });
                // Focus moves to the button so a single remote press starts the download.
                updateButton.requestFocus();
            }
        });
    }

    @Override
    public void onError(final String message) {
        showOnUi(new Runnable() {
            @Override
            public void run() {
                status.setText(message);
            }
        });
    }

    /** The answer is dropped when the section was left meanwhile. */
    private void showOnUi(Runnable show) {
        // Read on the calling thread; null means the fragment is no longer attached, and the
        // change is skipped.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(show);
        }
    }
}
