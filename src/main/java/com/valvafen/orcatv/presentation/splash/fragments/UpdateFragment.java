/*
 * Shows an update download's progress and then its outcome, inside either SplashActivity or
 * SettingsActivity. The download URL comes from the "UPDATE_URL" argument. setProgress and
 * showResult may be called before the fragment has an activity; in that case the value is kept and
 * replayed in onCreateView. In onClick, the install button's current label picks the action: if it
 * reads as install, SplashActivity is launched. Otherwise it acts as a retry, through
 * SplashActivity.onRetry or by SettingsActivity showing the update again from the stored URL.
 */
package com.valvafen.orcatv.presentation.splash.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.presentation.base.BaseActivity;
import com.valvafen.orcatv.presentation.settings.SettingsActivity;
import com.valvafen.orcatv.presentation.splash.SplashActivity;

public class UpdateFragment extends Fragment implements View.OnClickListener{

    private ProgressBar progressBar;
    private TextView percentText;

    private RelativeLayout infoContainer;
    private ImageView appLogo;
    private ImageView checkLogo;
    private Button cancelButton;
    private Button installButton;
    private TextView errorMessageText;
    private TextView errorDetailText;

    /**
     * -1 means no progress value is waiting.
     */
    private int pendingProgress = -1;

    /**
     * A result that came before the fragment had an activity; null when none is pending.
     */
    private String[] pendingResult;

    /**
     * Becomes null if the arguments lack the key, and onClick checks for that before reusing it.
     */
    private String updateUrl = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update, container, false);

        // The fragment must be given an arguments Bundle before it is shown, since getArguments()
        // is dereferenced here.
        updateUrl = getArguments().getString("UPDATE_URL");
        progressBar = view.findViewById(R.id.updateProgressBar);
        percentText = view.findViewById(R.id.progressPercent);

        infoContainer = view.findViewById(R.id.update_info_container);
        cancelButton = view.findViewById(R.id.update_info_btn_cancel);
        installButton = view.findViewById(R.id.update_info_btn_install);
        errorMessageText = view.findViewById(R.id.update_info_error_message);
        errorDetailText= view.findViewById(R.id.update_info_error_specif_message);

        appLogo = view.findViewById(R.id.app_logo);
        checkLogo = view.findViewById(R.id.check_logo);

        cancelButton.setOnClickListener(this);
        installButton.setOnClickListener(this);

        // Under settings, the check logo replaces the app logo; a splash host keeps the layout's
        // defaults.
        if(getActivity() instanceof SettingsActivity) {
            checkLogo.setVisibility(View.VISIBLE);
            appLogo.setVisibility(View.GONE);
        }
        // Replays a value that arrived before the fragment had an activity.
        if (pendingProgress != -1) {
            setProgress(pendingProgress);
        }
        // Both status and detail are replayed together; showResult clears the pending array again.
        if (pendingResult != null) {
            showResult(pendingResult[0], pendingResult[1]);
        }
        return view;
    }

    public void setProgress(final int progress) {

        if(getActivity()==null) {
            pendingProgress = progress;
            return;
        }

        pendingProgress = -1;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    progressBar.setProgress(progress, true);
                    // The label shows the raw value followed by " %", for example 42 becomes "42
                    // %".
                    percentText.setText(progress+" %");
                } else {
                    progressBar.setProgress(progress);
                    percentText.setText(progress+" %");
                }
            }
        });
    }

    /**
     * Status "FAILED" shows the failure text, and only the exact detail "Check internet
     * Connection" turns the install button into a retry button. Any other status shows the install
     * button with its current label. A result that arrives while the fragment has no activity is
     * kept for onCreateView, so one that comes after the fragment left its activity is dropped.
     */
    public void showResult(final String status, final String detail) {

        // Only the latest early result is kept; each call overwrites the array.
        if (getActivity() == null) {
            pendingResult = new String[] {status, detail};
            return;
        }

        pendingResult = null;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only the settings host gets the gradient background behind the result panel.
                if(getActivity() instanceof  SettingsActivity){
                    infoContainer.setBackground(getResources().getDrawable(R.drawable.gradient));
                }

                infoContainer.setVisibility(View.VISIBLE);

                if(status.equals("FAILED")) {

                    errorMessageText.setText(getResources().getString(R.string.download_failed));
                    errorDetailText.setText(detail);

                    // The match is exact and case-sensitive, so "check internet connection" hides
                    // the button instead of offering a retry.
                    if(detail.equals("Check internet Connection")) {
                        installButton.setText(getResources().getString(R.string.retry));
                        installButton.setVisibility(View.VISIBLE);
                    } else {
                        installButton.setVisibility(View.GONE);
                    }
                }
                else {
                        installButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity)getActivity()).trackScreen("sc_splash_update");
    }

    @Override
    public void onClick(View v) {
        // Cancel closes the hosting activity whichever activity it is.
        switch (v.getId()){
            case R.id.update_info_btn_cancel:
                    getActivity().finish();
                break;
            case R.id.update_info_btn_install:

                // Compares the label with the install string, so a label changed to retry in
                // showResult takes the else branch.
                if(((Button)v).getText().toString().equals(getResources().getString(R.string.install_btn))) {
                    SplashActivity.launch(getActivity());
                }
                else {
                    // Any host that is not SplashActivity is cast to SettingsActivity, which
                    // throws for other activities.
                    if(getActivity() instanceof SplashActivity){
                        ((SplashActivity)getActivity()).onRetry();
                    } else {

                        // With a null URL the retry press does nothing.
                        if(updateUrl!=null){
                            ((SettingsActivity)getActivity()).showUpdate(updateUrl);
                        }

                    }
                }
                break;
        }
    }
}
